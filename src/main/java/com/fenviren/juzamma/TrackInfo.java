/*
 * Holds the artist, album and year tags of a track; read builds it from a retriever, and the
 * getters hand the tags back unchanged.
 */
package com.fenviren.juzamma;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file, as MediaMetadataRetriever reads them. A tag the file lacks is null.
 */
final class TrackInfo {
	private final String artist;
	private final String album;
	private final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// RemoteTrackTask calls this after setDataSource and before release; the year stays the
		// raw tag string.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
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
}
