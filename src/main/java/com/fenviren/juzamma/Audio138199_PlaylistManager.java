package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@code PlaylistManager} is responsible for loading, expanding and saving a {@code Playlist}.
 */
public class Audio138199_PlaylistManager extends IntentService {
    /**
     * Each manager class keeps its status under its own preferences file name, so readStatus only
     * sees this class's status.
     */
    private static final String PREF_NAME = "com.fenviren.juzamma.Audio138199.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action and broadcast names carry the class prefix but the extra keys below do not, so both
     * manager classes use the same extra keys.
     */
    private static final String ACTION_LOAD = "com.fenviren.juzamma.Audio138199.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenviren.juzamma.Audio138199.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenviren.juzamma.Audio138199.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenviren.juzamma.Audio138199.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_FILENAME = "com.fenviren.juzamma.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_STATUS = "com.fenviren.juzamma.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MAX_AGE_MS = "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 86400000L;
    private static final String PLAYLIST_FILES_RESID = "com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RESID = "com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RESID =
            "com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RESID =
            "com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING =
            "com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The one and only playlist instance
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread in onHandleIntent, but read and cancelled on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStorage store;
    private volatile PlaylistExpander expander;

    // Current status, also persisted in the shared preferences so other components can read it
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand on the main thread, and polled by the worker thread.
     */
    private volatile boolean cancelled;

    public Audio138199_PlaylistManager() {
        // IntentService gives its worker thread this name, and intents are handled on it one at a
        // time.
        super(Audio138199_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static, so it outlives this service instance. It is null until a load, an expansion or
     * setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Reads the playlist from storage.  Returns null if no playlist was found, if the saved playlist is too old,
     * or if an error occurs while reading.  Read errors are printed to the logs.
     * @param filename The base filename of the playlist.
     * @param maxAgeMs The maximum age, in milliseconds, of the saved playlist.  A value of zero or less accepts a
     *                 saved playlist of any age.
     * @return The loaded playlist, or null if there was no available cached playlist, the playlist was too old or an
     * error occurred while attempting to load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Boolean ready;
        Playlist playlist = null;
        store = new PlaylistStorage();
        if (store != null) {
            try {
                // Taken before the load, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis ();
                store.load(this, filename);
                // On a store cancel or error no playlist is returned: an error sets
                // ERROR_LOADING, a cancel is left to the caller.
                ready = !(store.isCancelled() || store.hasError());
                if (ready) {

                    long age = now - store.savedAt;

                    // A maxAgeMs of zero or less skips the check. A negative age means the save
                    // time is later than now, and it counts as stale. Example: maxAgeMs 86,400,000
                    // and savedAt 90,000,000 ms before now gives STALE and a null result.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        // File is too old
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the presently persisted status of the {@code PlaylistManager} service.  If any preferences are stored
     * at all, with the name defined in {@code PREF_NAME}, the presumption is that the preference
     * will contain the status, as it may contain other values, too, and the status is set every time the
     * service's status changes.
     * @param cw The {@code ContextWrapper} with which we access the preferences for the application.
     * @return The current {@code PlaylistStatus} or {@code PlaylistStatus.UNKNOWN} if the status can't be read.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // The stored string must be the exact name of a PlaylistStatus constant, as
            // updateStatus writes it.
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the playlist that is kept/managed by the intent service.
     * @param p The playlist to place in the service's repository.
     */
    static void setCurrentPlaylist (Playlist p) { currentPlaylist = p; }

    /**
     * Saves the given playlist to storage under the given filename.
     * @param pl The playlist to save.
     * @param filename The base filename of the playlist.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, and no storage is created.
        if (pl == null || filename  == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        store = new PlaylistStorage(pl);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(PLAYLIST_FILENAME, filename);
            sendBroadcast(i);
        } catch (IOException io) {
            io.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the status of the current playlist in both the {@code status} private member
     * and the shared preference file under the name {@code PREF_NAME} and the preference
     * {@code PREF_STATUS}
     * @param status The current {@code PlaylistStatus} to update.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads status.name() right after this call.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the value
                // once this returns.
                ed.commit();
            }
        }
    }

    /**
     * Issues a broadcast to indicate an error occurred during the loading, expansion or saving of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is whatever updateStatus last stored, so callers must update the status
        // before calling this.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            i.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Determines whether the {@code PlaylistManager} service is expanding a track collection.
     * @param cw The {@code ContextWrapper} with which to retrieve the service's state information.
     * @return True if the service is currently expanding a collection of tracks, false otherwise.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the {@code PlaylistManager} service is loading or expanding a playlist.
     * @param cw The {@code ContextWrapper} with which to retrieve the service's state information.
     * @return True if the service is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        // EXPANDING counts here and in isSavingOrExpanding, because an expansion can be followed by a save.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the {@code PlaylistManager} service is saving or expanding a playlist.
     * @param cw The {@code ContextWrapper} with which to retrieve the service's state information.
     * @return True if the service is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // No need to create anything for now
    }

    @Override
    public void onDestroy() {
        // Cancel the store if it is running and the status isn't SAVING (in case
        // we got shut down while saving); cancel the expander if it is running
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        Boolean save, cancel;

        if (i != null) {
            String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = i.getStringExtra(PLAYLIST_FILENAME);
                long maxAge = i.getLongExtra(PLAYLIST_MAX_AGE_MS, DEFAULT_PLAYLIST_MAX_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // This is checked after the load returns, because a CANCEL can arrive on the
                    // main thread while loading runs. A cancelled load never replaces
                    // currentPlaylist.
                    cancel = cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (cancel) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the loaded playlist.
                                currentPlaylist = pl;
                                broadcast.putExtra(PLAYLIST_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            broadcast.putExtra(PLAYLIST_STATUS, status.name());
                            broadcast.putExtra(PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist, so a load or
                // setCurrentPlaylist must come first.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String plname = pl.getId();
                    // A missing resource ID extra reads as 0.
                    int filesId = i.getIntExtra(PLAYLIST_FILES_RESID, 0);
                    int titlesId = i.getIntExtra(PLAYLIST_TITLES_RESID, 0);
                    int descriptionsId = i.getIntExtra(PLAYLIST_DESCRIPTIONS_RESID, 0);
                    int trackTypesId = i.getIntExtra(PLAYLIST_TRACK_TYPES_RESID, 0);
                    Playlist expandedPlaylist = null;
                    String filename = i.getStringExtra(PLAYLIST_FILENAME);
                    // A save needs SAVE_AFTER_EXPANDING set to true and a non-empty filename. A
                    // null filename passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    save = !"".equals(filename) && i.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                    // Only the flag is checked before the build. A cancel during the build is
                    // caught by the expander test below.
                    cancel = cancelled;
                    if (cancel) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                    } else if (pl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new PlaylistExpander(pl.getId(), pl.getTitle());
                            if (expander != null) {
                                String[] filelist = r.getStringArray(filesId);
                                String[] titlelist = r.getStringArray(titlesId);
                                String[] desclist = r.getStringArray(descriptionsId);
                                String[] typelist = r.getStringArray(trackTypesId);
                                expandedPlaylist = expander
                                        .withDescription(pl.getDescription())
                                        .withAuthor(pl.getAuthor())
                                        .withImage(pl.getImage())
                                        .withCreated(pl.getCreated())
                                        .addTracks(filelist, titlelist, desclist, typelist)
                                        .build();
                            }
                        }
                    }
                    // Tested before expandedPlaylist so that a build cancelled from onStartCommand is
                    // reported as cancelled and never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        // Expander was cancelled, so act like we were
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plname);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load branch.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save follows the EXPANDED broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancel) { // a cancel before the build was reported above
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plname);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this with ERROR_SAVING when there is no current playlist
                // or filename.
                updateStatus(PlaylistStatus.SAVING);
                String filename = i.getStringExtra(PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // If for an action we want to cancel, set the cancel tasks
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets it, so later LOAD and EXPAND intents on this
                // instance are reported as cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels any running expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
