/*
 * Collects a screen's entries as string quadruples and turns them into AudioItems in build(). The
 * build state runs from PENDING to RUNNING, then to FINISHED or FAILED. cancel() may set CANCELLED
 * at any time from another thread; the volatile state is polled between entries and between feed
 * reads, so a cancel makes build() return null. Feed metadata overwrites the values the setters
 * gave, one feed at a time, so with two feeds the later channel wins.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.content.res.Resources;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types). In
 * AUTOMATIC build mode an expandable entry, a podcast feed, is fetched and replaced by its
 * episodes, and the feed's title, description, author, image and date go to the playlist. A
 * screen builds with the Context constructor on its own thread only when nothing needs fetching;
 * the playlist managers expand on their worker thread, and may cancel from another.
 */
final class PlaylistExpander {
	private String id;
	private String title;
	private String description;
	private String author;
	private String image;
	private long created;
	private String ownerClassName;
	private PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Each entry is {file, title, description, type name}, in the order addTracks added them.
	 */
	private final List<String[]> entries = new ArrayList<String[]>();
	/**
	 * Volatile, so a cancel written on another thread is seen by the building thread.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/** For a screen: it gives the id, modes and owner, and adds its tracks with addTracks. */
	PlaylistExpander(Context context) {
	}

	/** For a manager: the new playlist keeps the id and title of the one it expands. */
	PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	PlaylistExpander setId(String id) {
		this.id = id;
		return this;
	}

	PlaylistExpander setBuildMode(PlaylistBuildMode buildMode) {
		this.buildMode = buildMode;
		return this;
	}

	PlaylistExpander setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander setOwnerClassName(String ownerClassName) {
		this.ownerClassName = ownerClassName;
		return this;
	}

	PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistExpander withAuthor(String author) {
		this.author = author;
		return this;
	}

	PlaylistExpander withImage(String image) {
		this.image = image;
		return this;
	}

	PlaylistExpander withCreated(long created) {
		this.created = created;
		return this;
	}

	/** Adds the tracks of the four string arrays with these resource ids. */
	PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
	}

	/** Adds one track per file; a missing title or description reads as "". */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		// trackTypes has no default: it must be at least as long as files, or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			entries.add(new String[] { files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "", trackTypes[i] });
		}
		return this;
	}

	/**
	 * Makes the playlist, fetching the feeds it expands.
	 * @return the playlist, or null if it was cancelled or a feed could not be fetched or read.
	 */
	Playlist build() {
		// A cancel made before build starts is kept. Any other state, FINISHED included, lets
		// build run again over the same entries.
		if (state == TaskState.CANCELLED) return null;
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			for (String[] entry : entries) {
				// valueOf throws IllegalArgumentException for an unknown type name, which the
				// catch below turns into FAILED.
				TrackType type = TrackType.valueOf(entry[3]);
				if (type.isExpandable() && buildMode == PlaylistBuildMode.AUTOMATIC) {
					expandFeed(entry[0], items);
				} else {
					items.add(new AudioItem(entry[0], entry[1], entry[2], type));
				}
				// Checked after each entry, so a cancel made during an entry stops the build
				// before the next entry.
				if (state == TaskState.CANCELLED) return null;
			}
		} catch (Exception e) {
			// A failure after a cancel counts as a cancel: the state stays CANCELLED and nothing
			// is printed.
			if (state != TaskState.CANCELLED) {
				e.printStackTrace();
				state = TaskState.FAILED;
			}
			return null;
		}
		state = TaskState.FINISHED;
		Playlist playlist = new Playlist(id, title, description, author, image, created, ownerClassName, items);
		// The play order is applied after construction, and SHUFFLE here reorders nothing until
		// the playlist's shuffle() is called.
		playlist.setPlayOrder(playOrder);
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}

	/**
	 * Fetches the RSS feed at url; its channel describes the playlist, its items become tracks. A
	 * cancel stops the fetch between two reads.
	 */
	private void expandFeed(String url, List<AudioItem> items) throws Exception {
		ByteArrayOutputStream feed = new ByteArrayOutputStream();
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 throws, and build treats that as a failed build.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + http.getResponseCode());
			}
			InputStream in = http.getInputStream();
			try {
				byte[] buffer = new byte[256];
				// The state is checked after each 256-byte read, so a cancel ends the download
				// early and the partial feed is never parsed.
				for (int n = in.read(buffer); n != -1 && state != TaskState.CANCELLED; n = in.read(buffer)) {
					feed.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} finally {
			http.disconnect();
		}
		// Returning without items is enough, since build checks the state right after this and
		// returns null.
		if (state == TaskState.CANCELLED) return;
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(feed.toByteArray()));
		// Only the first channel is read. With no channel element, channel is null and the calls
		// below throw, which build reports as FAILED.
		Element channel = (Element) document.getElementsByTagName("channel").item(0);
		String feedTitle = text(channel, "title");
		String feedAuthor = text(channel, "author");
		// A channel field that is missing keeps the earlier value, so the setter values survive a
		// feed that lacks them.
		if (feedTitle != null) title = feedTitle;
		if (text(channel, "description") != null) description = text(channel, "description");
		if (feedAuthor != null) author = feedAuthor;
		Element imageElement = child(channel, "image");
		if (imageElement != null && text(imageElement, "url") != null) image = text(imageElement, "url");
		// A missing or unreadable pubDate gives 0 and keeps the earlier creation time.
		if (date(text(channel, "pubDate")) != 0) created = date(text(channel, "pubDate"));
		// Unlike child(), this matches the tag name exactly, prefix included, and at any depth
		// below the channel.
		NodeList episodes = channel.getElementsByTagName("item");
		for (int i = 0; i < episodes.getLength(); i++) {
			Element episode = (Element) episodes.item(i);
			Element enclosure = child(episode, "enclosure");
			// An episode without an enclosure has no audio and is skipped.
			if (enclosure == null) continue;
			String year = null;
			long published = date(text(episode, "pubDate"));
			// The year is read with the device's default time zone and calendar.
			if (published != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(published);
				year = String.valueOf(calendar.get(Calendar.YEAR));
			}
			String episodeAuthor = text(episode, "author");
			// The episode's author falls back to the channel's. A missing title or description is
			// passed as null.
			items.add(new AudioItem(enclosure.getAttribute("url"), text(episode, "title"), text(episode, "description"),
					TrackType.REMOTE_FILE, episodeAuthor != null ? episodeAuthor : feedAuthor, feedTitle, year));
		}
	}

	/** The first direct child element whose name, without its namespace prefix, is name. */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				String nodeName = node.getNodeName();
				// indexOf gives -1 when there is no colon, so the substring is the whole name;
				// itunes:image and image both match "image".
				if (nodeName.substring(nodeName.indexOf(':') + 1).equals(name)) return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		// The text is trimmed, and an element that is present but empty gives an empty string, not
		// null.
		return element == null ? null : element.getTextContent().trim();
	}

	/** An RFC 822 date as the feeds give it, in milliseconds; 0 if absent or unreadable. */
	private static long date(String text) {
		if (text == null) return 0;
		try {
			// A new formatter on each call means no instance is shared between threads. Locale.US
			// lets the English day and month names parse.
			Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
			return date.getTime();
		} catch (ParseException e) {
			// Only ParseException is caught; a date the pattern does not cover counts as absent.
			return 0;
		}
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/** Stops a build; a feed being fetched is dropped. */
	void cancel() {
		// Only sets the flag. The building thread notices it at its next check, so build may still
		// be reading when this returns.
		state = TaskState.CANCELLED;
	}
}
