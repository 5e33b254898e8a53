package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand runs on the
 * main thread. That split is what lets a CANCEL request reach the flags below while another
 * request is still running. Status is also kept in shared preferences so the static queries can
 * read it without a service instance.
 */
public class Audio138210_PlaylistManager extends IntentService {

    /**
     * This preferences file name is unique to this class, so each manager keeps its own persisted
     * status.
     */
    private static final String SHARED_PREFERENCES =
            "com.fenviren.juzamma.Audio138210.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.fenviren.juzamma.Audio138210.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys carry no class-specific segment, unlike the action and broadcast names, so
     * callers use the same extra names for every manager.
     */
    private static final String EXTRA_FILENAME =
            "com.fenviren.juzamma.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.fenviren.juzamma.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Default maximum age of a stored playlist: one day */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /** Last successfully loaded playlist */
    private static Playlist currentPlaylist = null;

    /** Storage used to save/load playlists */
    private volatile PlaylistStorage storage = null;

    /** Playlist expander used to expand the currently loaded playlist */
    private volatile PlaylistExpander expander = null;

    /** Cancelled flag */
    private volatile boolean cancelled = false;

    /** Internal status of the playlist manager service. This value should be
     * communicated by broadcast */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default Constructor
     */
    public Audio138210_PlaylistManager() {
        // This name becomes the name of the worker thread that runs onHandleIntent.
        super("Audio138210_PlaylistManager");
    }

    /**
     * Getter for the last successfully loaded playlist
     *
     * @return Last loaded {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        // This is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called. Being
        // static, it outlives a single service instance.
        return currentPlaylist;
    }

    /**
     * Load an existing playlist from internal storage
     *
     * @param filename      Name of the file used as storage for playlists
     * @param maxAgeMillis  Maximum age (in milliseconds) of the file used to
     *                      store the expanded playlist
     * @return Loaded playlist or <code>null</code> if no playlist has been
     *         expanded, or the last expansion was realized too much time ago
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        // Get timestamp before loading anything
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before the header is read, so slow reads do not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // If the header read failed without throwing, the status is ERROR_LOADING; a
                // cancel is left to the caller.
                if (!storage.isCancelled() && !storage.hasError()) {
                    final long fileDelta = now - storage.savedAt;
                    // A maxAgeMillis of zero or less disables the age check. A timestamp ahead of
                    // the clock counts as stale. With the default of 86,400,000 ms, a file written
                    // 90,000,000 ms ago is stale, and one written 3,600,000 ms ago is read.
                    if (maxAgeMillis > 0 && (fileDelta < 0
                            || fileDelta > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads internal status stored in shared preferences
     *
     * @param context  Reference to the application's context
     * @return Stored playlist status or {@link PlaylistStatus#UNKNOWN} if
     * unable to read preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // PlaylistStatus constant.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Setter for the last successfully loaded playlist
     *
     * @param playlist  Playlist successfully loaded
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file
     *
     * @param playlist  Playlist to be saved
     * @param filename  Name of the file being used to store the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well because the expand path arrives with status EXPANDED.
            // onDestroy relies on SAVING to leave a running save alone.
            setStatus(PlaylistStatus.SAVING);

            storage = new PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(Audio138210_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify the calling entity if one exists
                Intent intentBroadcast;
                intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentBroadcast);
                // This return skips the ERROR_SAVING path below.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores internal status into shared preferences
     *
     * @param status  New status to be set
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences sharedPreferences;
        sharedPreferences =
                getSharedPreferences(Audio138210_PlaylistManager.SHARED_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     * @param filename    <code>String</code> to the name of the file being
     *                    expanded or saved or <code>null</code> if no
     *                    file was involved in the error
     * @param playlistId  Unique ID of the playlist being expanded
     *                    or <code>null</code> if no playlist was involved
     *                    in the error
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intentBroadcast;
        intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reported status is whatever was set last, so callers must call setStatus before
        // broadcasting an error.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentBroadcast);
    }

    /**
     * Checks if this service is currently expanding a playlist
     *
     * @param context  Reference to the application's context
     * @return <code>true</code> if the service is expanding a playlist.
     * Otherwise, <code>false</code> is returned
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted value. A status left at EXPANDING stays that way until the next
        // setStatus, even across service restarts.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if this service is currently loading a playlist
     *
     * @param context  Reference to the application's context
     * @return <code>true</code> if the service is loading a playlist.
     * <code>true</code> is also returned if the service is currently
     * expanding a playlist. Otherwise, <code>false</code> is returned
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if this service is currently saving or expanding a playlist
     *
     * @param context  Reference to the application's context
     * @return <code>true</code> if the service is saving or expanding a
     * playlist. Otherwise, <code>false</code> is returned
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Check if there is something left to clean up
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Check for no intent...
        if (intent != null) {
            final String action = intent.getAction();

            // Check for action intended for playlist management
            if (ACTION_LOAD.equals(action)) {

                // Load the playlist from an existing file
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null && !"".equals(filename)) {

                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);

                    // Notify the calling entity
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Notify the calling entity that no playlist was loaded
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Try to expand the current playlist
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    // The id is taken before expansion, so error broadcasts name the playlist that
                    // was to be expanded.
                    final String oldPlaylistId = playlist.getId();
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is missing. getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, so all four
                    // extras must be supplied.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Check if the expansion must be saved
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the current playlist
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(playlist.getId(),
                                        playlist.getTitle());
                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    expandedPlaylist = expander
                                            .withDescription(playlist.getDescription())
                                            .withAuthor(playlist.getAuthor())
                                            .withImage(playlist.getImage())
                                            .withCreated(playlist.getCreated())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }

                    // Notify the calling entity if one exists
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.getId());
                            sendBroadcast(intentBroadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel before the build was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

                // This intent has no effect here; it is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker is busy. The cancelled flag is never cleared within this instance.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests still queued behind the current one may not be handled once the service
                // stops.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
