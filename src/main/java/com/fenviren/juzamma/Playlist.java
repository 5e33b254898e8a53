/*
 * Keeps the track list fixed after construction and lays a separate play order over it. order
 * holds indexes into items; navigation walks order, while currentIndex stays an index into items.
 * setPlayOrder and shuffle rewrite order. moveToNext and moveToPrevious find the current track's
 * place in order and step from there, and the repeat mode decides what happens at either end.
 * Playback state, repeat mode and play order are only stored here; the callers set them.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its place in them, its play order, repeat mode and the player
 * state it shows. PlaylistExpander builds it, PlaylistStorage saves and loads it. The id names the
 * screen's playlist ("Audio138199/playlist_..."); its folder part is where its assets are.
 */
final class Playlist {
	/**
	 * One generator shared by all playlists, so successive shuffles draw different orders.
	 */
	private static final Random random = new Random();

	private final String id;
	private final String title;
	private final String description;
	private final String author;
	private final String image;
	private final long created;
	private final String ownerClassName;
	private final List<AudioItem> items;
	/** order[k] is the index of the k-th track to play. */
	private int[] order;
	/**
	 * -1 means no current track. Only setCurrentIndex and the move methods change this value.
	 */
	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, String title, String description, String author, String image, long created,
			String ownerClassName, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.author = author;
		this.image = image;
		this.created = created;
		this.ownerClassName = ownerClassName;
		// Copies the caller's list, so later changes to that list cannot put items and order out
		// of step.
		this.items = new ArrayList<AudioItem>(items);
		this.order = new int[this.items.size()];
		// Starts as the identity order 0..n-1, which is the sequential order.
		for (int i = 0; i < order.length; i++) order[i] = i;
	}

	/**
	 * True if the screen's arrays hold an entry that must be expanded (a feed) before the list
	 * can be shown.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter of the two arrays, so a type without a file is ignored.
		// TrackType.valueOf throws for a name it does not know.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.valueOf(types[i]).isExpandable()) return true;
		}
		return false;
	}

	/** Playlists compare by their ids or as objects, so there is nothing to prepare. */
	static void prepareComparison() {
	}

	String getId() {
		return id;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getAuthor() {
		return author;
	}

	String getImage() {
		return image;
	}

	/** When the playlist's source was published, in milliseconds; 0 if unknown. */
	long getCreated() {
		return created;
	}

	String getOwnerClassName() {
		return ownerClassName;
	}

	/** The asset folder of the bundled tracks: the id up to its last '/', or "" without one. */
	String getFolder() {
		// For example "Audio138199/playlist_a" gives "Audio138199".
		int slash = id == null ? -1 : id.lastIndexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The address of the track at index, the key the audio cache keeps it under; null if none. */
	String getUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** Moves to index; an index outside the list is ignored. */
	void setCurrentIndex(int index) {
		// -1 is outside the list too, so this method can never clear the current track.
		if (isValidIndex(index)) currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by isSameAs rather than by reference; the first match wins.
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	int indexOfUri(String uri) {
		// A null uri gives -1 without a scan.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri())) return i;
		}
		return -1;
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	/** SEQUENTIAL restores the list's own order; SHUFFLE keeps the order until shuffle(). */
	void setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		// Rewriting order to the identity discards any earlier shuffle.
		if (playOrder == PlayOrder.SEQUENTIAL) {
			for (int i = 0; i < order.length; i++) order[i] = i;
		}
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	void setPlaybackState(PlaybackState playbackState) {
		this.playbackState = playbackState;
	}

	/** A new random order, starting with the current track so that it plays on. */
	void shuffle() {
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// With no current track (-1), every index goes into rest.
			if (i != currentIndex) rest.add(i);
		}
		Collections.shuffle(rest, random);
		int k = 0;
		// For five tracks with current 2, order becomes 2 followed by 0, 1, 3 and 4 in random
		// order. Without a valid current index, the whole order is random.
		if (isValidIndex(currentIndex)) order[k++] = currentIndex;
		for (Integer i : rest) order[k++] = i;
	}

	/**
	 * Moves to the next track in play order. A track that ends under ONE_TRACK plays again; past
	 * the last track the list starts over unless repeat is OFF.
	 * @return false if there is no next track.
	 */
	boolean moveToNext(AdvanceMode mode) {
		// An empty list has no next track, whatever the repeat mode.
		if (items.isEmpty()) return false;
		// Only an automatic advance repeats one track. A manual next under ONE_TRACK still moves
		// on, and with no current track the move starts normally.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
		// With no current track positionOf gives -1, so the move goes to order[0], the first track
		// to play.
		int position = positionOf(currentIndex);
		if (position + 1 < order.length) {
			currentIndex = order[position + 1];
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order[0];
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first, to the last unless repeat is
	 * OFF.
	 * @return false if there is no previous track.
	 */
	boolean moveToPrevious() {
		if (items.isEmpty()) return false;
		// With no current track the position is -1, which falls to the wrap branch: the last track
		// if repeat is on, otherwise false.
		int position = positionOf(currentIndex);
		if (position > 0) {
			currentIndex = order[position - 1];
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order[order.length - 1];
		} else {
			return false;
		}
		return true;
	}

	/**
	 * A linear scan; it gives -1 when index is not in order, as for -1 itself.
	 */
	private int positionOf(int index) {
		for (int k = 0; k < order.length; k++) {
			if (order[k] == index) return k;
		}
		return -1;
	}

	/** True if both come from the same source playlist (same id). */
	boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True if other is this very playlist. A copy loaded or built again is another one, with a
	 * place of its own that the screens carry over from the service's.
	 */
	boolean isEqualTo(Object other) {
		return other == this;
	}

	/** True if other plays the same tracks in the same order (so it needs no shuffle of its own). */
	boolean hasSameOrder(Playlist other) {
		if (other == this) return true;
		// Different sizes fail at once, which also keeps the index into other.order in range.
		if (other == null || other.size() != size()) return false;
		for (int k = 0; k < order.length; k++) {
			// Compares item by item in play order, so a copy holding the same tracks in another
			// order is not the same.
			if (!items.get(order[k]).isSameAs(other.items.get(other.order[k]))) return false;
		}
		return true;
	}
}
