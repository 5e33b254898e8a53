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
public class Audio138200_PlaylistManager extends IntentService {
    /**
     * Each manager class keeps its status under its own preferences file name, so readStatus only
     * reports this class's status.
     */
    private static final String PREF_NAME = "com.fenviren.juzamma.Audio138200.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions and broadcasts carry the class prefix, while the extra keys below are the same ones
     * the other manager class uses.
     */
    private static final String ACTION_LOAD = "com.fenviren.juzamma.Audio138200.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenviren.juzamma.Audio138200.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenviren.juzamma.Audio138200.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenviren.juzamma.Audio138200.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_FILENAME = "com.fenviren.juzamma.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_STATUS = "com.fenviren.juzamma.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MAX_AGE_MS = "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Applied when a LOAD intent has no max-age
     * extra.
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
     * Written by the worker thread, but read and cancelled on the main thread in onStartCommand
     * and onDestroy.
     */
    private volatile PlaylistStorage store;
    private volatile PlaylistExpander expander;

    // Current status, also persisted in the shared preferences so other components can read it
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand on the main thread, and read by the worker thread.
     */
    private volatile boolean cancelled;

    public Audio138200_PlaylistManager() {
        // IntentService gives its worker thread this name. Intents run on it one after another.
        super(Audio138200_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static, so it outlives this service instance. It is null until a load, an expansion or
     * setCurrentPlaylist stores one.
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
                // Read before loading, so the load's own duration does not add to the age.
                long now = System.currentTimeMillis ();
                store.load(this, filename);
                // On a store cancel or error the result is null: an error sets ERROR_LOADING,
                // a cancel is left to the caller.
                ready = !(store.isCancelled() || store.hasError());
                if (ready) {

                    long age = now - store.savedAt;

                    // A maxAgeMs of zero or less disables the check. A negative age, meaning a
                    // save time later than now, counts as stale. Example: a limit of 86,400,000
                    // and a save 90,000,000 ms ago gives STALE and null.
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
            // The stored string must match a PlaylistStatus constant name exactly, as updateStatus
            // writes it.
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
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
        // and no storage is created.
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
        // Set first because broadcastError reads status.name() immediately afterwards.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                // commit() is synchronous, so other components reading the status see it once this
                // returns.
                ed.commit();
            }
        }
    }

    /**
     * Issues a broadcast to indicate an error occurred during the loading, expansion or saving of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is the last value given to updateStatus, so update the status before
        // calling this.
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
        // EXPANDING also counts in isSavingOrExpanding, since an expansion may end in a save.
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
                    // This is checked after loading because a CANCEL can arrive on the main thread
                    // mid-load. A cancelled load never replaces currentPlaylist.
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
                                // Set before sending, so receivers calling getCurrentPlaylist get
                                // this playlist.
                                currentPlaylist = pl;
                                broadcast.putExtra(PLAYLIST_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Lets receivers distinguish STALE, NOT_FOUND and ERROR_LOADING.
                            broadcast.putExtra(PLAYLIST_STATUS, status.name());
                            broadcast.putExtra(PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist, so it needs an earlier load or
                // setCurrentPlaylist.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String plname = pl.getId();
                    // A missing resource ID extra reads as 0.
                    int filesResId = i.getIntExtra(PLAYLIST_FILES_RESID, 0);
                    int titlesResId = i.getIntExtra(PLAYLIST_TITLES_RESID, 0);
                    int descriptionsResId = i.getIntExtra(PLAYLIST_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = i.getIntExtra(PLAYLIST_TRACK_TYPES_RESID, 0);
                    Playlist nwpl = null;
                    String filename = i.getStringExtra(PLAYLIST_FILENAME);
                    // A save requires SAVE_AFTER_EXPANDING set to true and a non-empty filename. A
                    // null filename passes here and ends in ERROR_SAVING in savePlaylist.
                    save = !"".equals(filename) && i.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                    // Only the flag is checked before building. A cancel during the build is
                    // detected by the expander test below.
                    cancel = cancelled;
                    if (cancel) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                    } else if (pl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new PlaylistExpander(pl.getId(), pl.getTitle());
                            if (expander != null) {
                                String[] filelist = r.getStringArray(filesResId);
                                String[] titlelist = r.getStringArray(titlesResId);
                                String[] desclist = r.getStringArray(descriptionsResId);
                                String[] typelist = r.getStringArray(trackTypesResId);
                                nwpl = expander
                                        .withDescription(pl.getDescription())
                                        .withAuthor(pl.getAuthor())
                                        .withImage(pl.getImage())
                                        .withCreated(pl.getCreated())
                                        .addTracks(filelist, titlelist, desclist, typelist)
                                        .build();
                            }
                        }
                    }
                    // Tested before nwpl so that a cancelled build is reported as cancelled and
                    // never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        // Expander was cancelled, so act like we were
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plname);
                    } else if (nwpl != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (nwpl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load branch.
                            currentPlaylist = nwpl;
                            broadcast.putExtra(PLAYLIST_ID, nwpl.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save comes after the EXPANDED broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(nwpl, filename);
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
                // savePlaylist overrides this with ERROR_SAVING when the playlist or filename is
                // missing.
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
        // This runs on the main thread before queuing, so a cancel can reach work already running
        // on the worker thread.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // If for an action we want to cancel, set the cancel tasks
            if (ACTION_CANCEL.equals(action)) {
                // No code here resets it, so later LOAD and EXPAND intents on this instance report
                // as cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        // The CANCEL intent still reaches onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
