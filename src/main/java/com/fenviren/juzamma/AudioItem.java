/*
 * Holds one playlist track as fixed values and passes it between components as a Parcelable.
 * Identity rests only on the address and the track type: two items match when both are equal and
 * the address is not empty. The track type also decides whether an item can be cached and whether
 * its address goes into shared text.
 */
package com.fenviren.juzamma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset file name or an http address), what it is called
 * and what kind of track it is. Episodes of a feed also carry the feed's author (artist), the
 * feed's title (album) and the year they were published.
 */
final class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		// Items made this way have no artist, album or year; all three are null.
		this(uri, title, description, trackType, null, null, null);
	}

	AudioItem(String uri, String title, String description, TrackType trackType, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** An item that is no track; it is the same as no other item. */
	static AudioItem empty() {
		// Its empty address makes isSameAs false against any item, even another empty one.
		return new AudioItem("", "", "", TrackType.REMOTE_FILE);
	}

	/** True if both are items and name the same track. */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		// A null first argument gives false; isSameAs handles a null second argument.
		return a != null && a.isSameAs(b);
	}

	boolean isSameAs(AudioItem other) {
		// Title and description play no part, so two items with the same address and type but
		// different titles match.
		return other != null && uri.length() > 0 && uri.equals(other.uri) && trackType == other.trackType;
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	TrackType getTrackType() {
		return trackType;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Remote tracks can be kept in the audio cache; bundled ones are already on the device. */
	boolean isCacheable() {
		// Any other type, ASSET among them, is not cached.
		return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM;
	}

	/** A remote track's address means something to others, so shared texts carry it. */
	boolean isUriShareable() {
		return !isAsset();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type is written by name and must not be null. Fields are written in the order
		// CREATOR reads them, so both must change together.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
