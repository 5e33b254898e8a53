/*
 * Fetches a stream's status page on a background task thread, reads the page whole as UTF-8 and
 * parses it into a LoadedTrack. doInBackground turns the ways a load can fail into error codes.
 * ERROR_BAD_PAGE is the default and stays when the page arrives but does not parse. Results go out
 * only through LoadCallback2, and the task returns null.
 */
package com.fenviren.juzamma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads a live stream's state from its server's status page, /7.html on the stream's host. The
 * page's body is one comma-separated line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title. The callback is called on the task's thread,
 * unless the task was cancelled.
 */
final class MetadataLoader extends TrackInfoTask<String, Void> {
	/** The server answered, but has no status page. */
	static final int ERROR_NO_PAGE = -1;
	/** The server could not be reached. Asking again later may succeed. */
	static final int ERROR_UNREACHABLE = -2;
	/** The page is not a status line. */
	static final int ERROR_BAD_PAGE = -3;

	private final LoadCallback2 callback;

	MetadataLoader(LoadCallback2 callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... urls) {
		// Only the first url is used.
		String url = urls[0];
		LoadedTrack track = null;
		// Starts as BAD_PAGE. If the status is 200 and no IOException occurs, a null track can
		// only mean that parse failed.
		int errorCode = ERROR_BAD_PAGE;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The server sends the stream itself to a client that does not look like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					track = parse(read(connection.getInputStream()));
				} else {
					errorCode = ERROR_NO_PAGE;
				}
			} finally {
				// disconnect runs even when reading throws, and such an IOException is then
				// reported as ERROR_UNREACHABLE.
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_UNREACHABLE;
		}
		// A cancelled task reports nothing at all, neither data nor error.
		if (!isCancelled()) {
			if (track != null) {
				callback.onDataLoaded(track);
			} else {
				callback.onLoadError(url, errorCode);
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded only once the whole body is in, so a multi-byte character
			// split across two reads stays intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The status line between the page's body tags, or null when there is none. The song title
	 * is the rest of the line, commas and all.
	 */
	private static LoadedTrack parse(String page) {
		// Tags are searched in a lower-cased copy so that <BODY> also matches, while the fields
		// are cut from the original page so that the title keeps its case.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// A page without <body>, or with </body> before it, gives no track.
		if (start < 0 || end < start) {
			return null;
		}
		// A limit of 7 stops splitting after the sixth comma; "3,1,10,100,8,128,Artist, Song"
		// gives the title "Artist, Song".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			// Number fields are trimmed but the title is not, so any spaces around it stay.
			return new LoadedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
