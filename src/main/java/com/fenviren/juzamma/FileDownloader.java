/*
 * Handles download requests on IntentService's single worker thread, while cancel requests are
 * noted on the main thread. onStartCommand records the address to cancel in a volatile field, and
 * onHandleIntent copies in 8192-byte chunks and checks that field before every write. Every
 * outcome is reported by a broadcast that carries the request's source, target and autoplay
 * extras, so a receiver can match the reply to its request; an error broadcast also carries a
 * message.
 */
package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one intent at a time. The file is written under a
 * temporary name and renamed when complete, so a cancelled or failed download leaves no file.
 * An answer whose MIME type is in EXTRA_UNACCEPTABLE_MIME_TYPES is refused.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent is read only for its source address extra; its target path is ignored.
     */
    static final String ACTION_CANCEL = "com.fenviren.juzamma.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.fenviren.juzamma.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.fenviren.juzamma.FileDownloader.broadcast.ERROR";

    /**
     * Set by a CANCEL intent on the main thread, polled by the worker thread while it copies.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * The temporary file sits next to the target; for example /x/a.mp3 is written as /x/a.mp3.part
     * and then renamed.
     */
    static String tempPath(String toPath) {
        return toPath + ".part";
    }

    /**
     * Copies the request's extras onto the reply. A null errorMessage means no error extra is
     * added.
     */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches a download that the worker is busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        }
        // The cancel intent is still queued to the worker, which drops it in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or a cancel that reaches the worker, does nothing here; the cancel
        // already took effect in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (from == null || to == null) {
            broadcast(BROADCAST_ERROR, intent, "nothing to download");
            return;
        }
        // Clears a cancel left over from an earlier request before this download starts.
        cancelledUri = null;
        File temp = new File(tempPath(to));
        HttpURLConnection connection = null;
        try {
            // A malformed address throws MalformedURLException, an IOException, and ends in the
            // catch below.
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request. Any status other than 200 is reported as an
            // error before a file is created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, "HTTP " + code + " for " + from);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            // A missing content type compares as the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A null list refuses nothing. contains is case-sensitive and mimeType is lower-cased,
            // so only lower-case entries in the list can match.
            if (refused != null && refused.contains(mimeType)) {
                broadcast(BROADCAST_ERROR, intent, "refused " + mimeType + " from " + from);
                return;
            }
            // DOWNLOADING is sent only after every check has passed, so a refused answer goes
            // straight to ERROR.
            broadcast(BROADCAST_DOWNLOADING, intent, null);
            boolean cancelled = false;
            // try-with-resources closes both streams before the rename below, so the part file is
            // complete on disk when it is renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel stops the copy within one chunk. Only
                    // a cancel for this request's address matches.
                    if (from.equals(cancelledUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else if (temp.renameTo(new File(to))) {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
            } else {
                temp.delete();
                broadcast(BROADCAST_ERROR, intent, "could not write " + to);
            }
        } catch (IOException e) {
            // An IOException from connecting, reading or writing discards the part file, and the
            // exception's toString becomes the message.
            temp.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString());
        } finally {
            // connection is null only if the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
