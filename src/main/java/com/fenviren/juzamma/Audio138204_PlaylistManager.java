package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService contains the main business logic for playlist management.
 *
 */
public class Audio138204_PlaylistManager extends IntentService {

    //region Fields.

    /**
     * The playlist that is currently loaded in memory.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a cancel action is received.
     */
    private volatile boolean cancelled;

    /**
     * Holds objects that handle reading of playlist from and writing
     * to a persistent store.
     */
    private volatile PlaylistStorage playlistStore;
    /**
     * Used to generate {@link Playlist} instances.
     */
    private volatile PlaylistExpander playlistExpander;

    //endregion

    //region Constants.

    /**
     * Action key for loading a playlist into memory.
     */
    public static final String ACTION_LOAD = "com.fenviren.juzamma.Audio138204.PlaylistManager.action.LOAD";
    /**
     * Action key for expanding the current playlist by appending audio tracks
     * read from the specified resources.
     */
    public static final String ACTION_EXPAND = "com.fenviren.juzamma.Audio138204.PlaylistManager.action.EXPAND";
    /**
     * Action key for saving the current playlist to persistent storage.
     */
    public static final String ACTION_SAVE = "com.fenviren.juzamma.Audio138204.PlaylistManager.action.SAVE";

    /**
     * Action key that notifies the service to halt any long-running tasks
     * it is undertaking. It has no effect if no tasks are running.
     */
    public static final String ACTION_CANCEL = "com.fenviren.juzamma.Audio138204.PlaylistManager.action.CANCEL";

    /**
     * Indicates that the playlist has been loaded into memory.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action key indicating that the service failed to
     * load a playlist into memory.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action key indicating that a playlist was successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action key indicating that a playlist was
     * successfully saved to persistent storage.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action key indicating that an error occurred. The actual
     * error type is indicated by the {@link #EXTRA_STATUS} value.
     */
    public static final String BROADCAST_ERROR = "com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.ERROR";

    /**
     * Used to identify the resource that contains the list of data
     * files that can be used to create multimedia tracks.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Used to identify the resource that contains the list of titles
     * that describe multimedia tracks.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Used to identify the resource that contains the list of short
     * descriptions of the multimedia tracks
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Key for the resource id of the array of track types. The expand action reads it as an int
     * that defaults to 0 when absent, like the other resource-id extras.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The name of the file to load or save. A missing or empty name makes
     * loading and saving fail.
     */
    public static final String EXTRA_FILENAME = "com.fenviren.juzamma.PlaylistManager.extra.FILENAME";
    /**
     * The maximum age, in milliseconds, that the playlist file may have in
     * order to be considered valid/usable. 0 means the load operation
     * should not verify age of the file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * After the expansion is complete, this flag indicates whether or not the
     * expanded playlist should be saved to persistent store.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Identifies the playlist that was expanded, or that was being expanded
     * when an error occurred.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Identifies the playlist status when the {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     * or {@link #BROADCAST_ERROR} broadcast is sent.
     */
    public static final String EXTRA_STATUS = "com.fenviren.juzamma.PlaylistManager.extra.STATUS";

    //endregion

    public Audio138204_PlaylistManager() {
        // IntentService runs every intent on one worker thread named here, one at a time, so load,
        // expand and save requests never overlap each other.
        super("Audio138204_PlaylistManager");
    }

    //region Static Helper Methods.

    /**
     * Retrieves the playlist currently in memory.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist is shared by every caller in the process. It stays
        // null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The next ACTION_SAVE or ACTION_EXPAND works on this value. With null, expand reports
        // ERROR_EXPANDING and save reports ERROR_SAVING.
        currentPlaylist = playlist;
    }

    /**
     * Retrieves a {@link PlaylistStatus} object based on the value written in
     * the {@link SharedPreferences} object.
     *
     * @param context the caller's context from which SharedPreferences will be loaded.
     * @return the stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // This reflects the last value written by setStatus, which is kept in preferences after
        // the service stops, not the live status field.
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those in setStatus, or this
        // always returns UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.fenviren.juzamma.Audio138204.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Stored values come from name(), so renaming a constant breaks reading
            // values stored under the old name.
            stat = PlaylistStatus.valueOf(status);
        }
        return stat;
    }

    /**
     * Determines whether the service is currently loading or expanding a
     * playlist.
     *
     * @param context the caller's context from which SharedPreferences will be loaded.
     * @return <code>true</code> if the service is currently loading or
     * expanding a playlist, or <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        // The answer depends on the last persisted status, not on whether the worker thread is
        // busy at this moment.
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the service is currently saving or expanding a
     * playlist.
     *
     * @param context the caller's context from which SharedPreferences will be loaded.
     * @return <code>true</code> if the service is currently saving or
     * expanding a playlist, or <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the service is currently expanding a
     * playlist.
     *
     * @param context the caller's context from which SharedPreferences will be loaded.
     * @return <code>true</code> if the service is currently expanding a
     * playlist, or <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.EXPANDING;
    }

    //endregion

    /**
     * Loads a stored playlist, if it exists and is not too old.
     *
     * @param filePath    the path of the file to load.
     * @param maxAgeMilis the maximum age, in milliseconds, of the playlist file that
     *                    can be considered valid. A value of 0 requests the checking to
     *                    be skipped.
     * @return the stored playlist, or NULL if there is none.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMilis) {
        Playlist playlist = null;

        // Delegate playlist loading to the PlaylistStorage store.
        playlistStore = new PlaylistStorage();

        if (playlistStore != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // load. A file modified after this instant gives a negative age.
                long currentTime = System.currentTimeMillis();

                // Reads the time the file was saved.
                // A FileNotFoundException is handled separately and only marks the
                // playlist as not found.
                playlistStore.load(this, filePath);

                // If the store reports a cancel or an error after load, nothing is read. Null is
                // returned; an error sets ERROR_LOADING, a cancel is left to the caller.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Check if the app needs to discard the loaded value
                    // because it's older than the maximum allowed age.
                    long fileAge = currentTime - playlistStore.savedAt;
                    // With one day (86400000), a file modified 90000000 ms ago is STALE. A
                    // negative age is also STALE. A limit of 0 or below skips the check.
                    if (maxAgeMilis > 0 && (fileAge < 0 || fileAge > maxAgeMilis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reads the persisted playlist.
                        playlist = playlistStore.getPlaylist(this);
                        // FRESH is set even when read returns null. The caller then sends
                        // PLAYLIST_NOT_LOADED with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first. The reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers not found, stale, failure and cancellation; callers tell these apart through
        // the status.
        return playlist;
    }

    /**
     * Saves the supplied playlist to persistent storage using the specified
     * file path.
     *
     * @param playlist the object to be saved to persistent storage.
     * @param filePath the file to write to; a missing or empty path is an error.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // On this path the error broadcast carries the path when there is one, but never a
        // playlist id.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        } else {
            // SAVING stays set during the write, and onDestroy relies on it to let the store
            // finish.
            setStatus(PlaylistStatus.SAVING);
            // Delegate the task of writing the playlist to the store
            playlistStore = new PlaylistStorage(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filePath);
                    // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    // The success broadcast intent informs any receiver that the playlist is
                    // persisted.
                    Intent successIntent = new Intent();
                    successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    successIntent.putExtra(EXTRA_FILENAME, filePath);
                    sendBroadcast(successIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        }
    }

    /**
     * Persists the status object.
     *
     * @param status the status object to persist.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the load failure intent read it to
        // fill EXTRA_STATUS.
        this.status = status;
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.Audio138204.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the caller broadcasts. apply would return before writing.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filePath the path of the file causing the failure.
     * @param playlistId the identifier of the playlist.
     */
    private void broadcastError(String filePath, String playlistId) {
        // The error/failure broadcast intent informs any receiver that
        // the operation failed.
        Intent fallbackIntent = new Intent();
        fallbackIntent.setAction(BROADCAST_ERROR);
        fallbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller sets the matching status with setStatus
        // just before calling here.
        fallbackIntent.putExtra(EXTRA_STATUS, status.name());
        // A null path or id is left out rather than added; receivers get null from getStringExtra
        // either way.
        if (filePath != null)
            fallbackIntent.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null)
            fallbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(fallbackIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * onDestroy runs on the main thread while onHandleIntent may still run on the worker. The
     * volatile fields make these writes visible there.
     */
    @Override
    public void onDestroy() {
        // Saving is left to finish; other running or pending tasks are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, including while saving.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework may deliver a null intent when it restarts the service; such a call does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding is true for the
                // whole request, including one rejected for a missing filename.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    playlist = loadPlaylist(filePath, maxAge);
                    // && binds tighter than ||, so this is three alternatives. cancelled is never
                    // reset on this instance, so once a cancel arrives every later load here is
                    // reported as cancelled, even when a playlist was read.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (playlist != null) {
                            // This is the success scenario.
                            if (playlist != null) {
                                // The success broadcast intent informs any receiver that the playlist
                                // is ready to be accessed.
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only here, so a failed or
                                // cancelled load leaves the previous one in place.
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_FILENAME, filePath);
                                sendBroadcast(successIntent);
                            }
                        } else {
                            // The error/failure broadcast intent informs any receiver that
                            // playlist is unavailable.
                            Intent fallbackIntent = new Intent();
                            fallbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            fallbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or FRESH when read returned null.
                            fallbackIntent.putExtra(EXTRA_STATUS, status.name());
                            fallbackIntent.putExtra(EXTRA_FILENAME, filePath);
                            sendBroadcast(fallbackIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding reports it even when no playlist is
                // loaded and the request fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name. The static is written back
                // explicitly in the success step.
                final Playlist currentPlaylist = Audio138204_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                boolean saveExpandedPlaylist = false;
                String filePath = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.getId();
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracksArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Without a filename extra, filePath is null and "".equals(null) is false, so
                    // the save flag is still read. savePlaylist then rejects the null path with
                    // ERROR_SAVING.
                    if (!"".equals(filePath)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel received earlier stops the expansion before any resource is read or
                    // any expander is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        playlist = null;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title;
                            // addTracks adds the entries from the four arrays.
                            playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] names = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] types = resources.getStringArray(tracksArrayResId);
                                // The expanded playlist keeps the details of the current playlist.
                                playlist = playlistExpander
                                        .withAuthor(currentPlaylist.getAuthor())
                                        .withImage(currentPlaylist.getImage())
                                        .withDescription(currentPlaylist.getDescription())
                                        .withCreated(currentPlaylist.getCreated())
                                        .addTracks(files, names, descriptions, types)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation during the build takes precedence over a non-null result, and
                    // the built playlist is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!cancelled) { // a cancel before the build was reported above
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // The success broadcast intent informs any receiver that the playlist
                                // is ready to be accessed.
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the expanded playlist.
                                Audio138204_PlaylistManager.currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                                sendBroadcast(successIntent);
                            }
                            // If requested, the service will save the expansion to persistent
                            // store based on the write location specified in the intent's extras.
                            if (saveExpandedPlaylist) {
                                // The save runs after EXPANDED was broadcast, so the status moves
                                // on to SAVED or ERROR_SAVING. A failed save keeps the expanded
                                // playlist in memory.
                                savePlaylist(playlist, filePath);
                            }
                        }
                    }
                } else {
                    // With no playlist loaded, the error broadcast carries neither a path nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This branch uses the static playlist directly. savePlaylist sets SAVING again or
                // replaces it with ERROR_SAVING when the playlist or path is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, ahead of queued
        // intents. Handling cancel here lets it reach a task already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = TaskState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf with no start id stops the service; intents still queued behind the running
            // one are not handled.
            stopSelf();
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
