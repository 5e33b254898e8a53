/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. It also persists a progress status to a private
 * preferences file so other components can query it. Load reads a saved playlist, keeps it only if
 * it is fresh enough for the requested max age, and makes it the process-wide current playlist
 * held in a static field. Expand rebuilds that current playlist with tracks taken from resource
 * string arrays and can chain into a save; save writes the current playlist to a file. Cancel
 * intents skip the queue in onStartCommand on the main thread, where they set a flag and mark any
 * in-flight storage or expander task as cancelled before stopping the service.
 */
package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist task requests in
 * a service on a separate handler thread and including expansion and saving.
 */
public class Audio138213_PlaylistManager extends IntentService {
    /**
     * Request actions for starting the service; LOAD, EXPAND and SAVE are queued for
     * onHandleIntent, while CANCEL is acted on immediately in onStartCommand.
     */
    static final String ACTION_CANCEL = "com.fenviren.juzamma.Audio138213.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.fenviren.juzamma.Audio138213.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fenviren.juzamma.Audio138213.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenviren.juzamma.Audio138213.PlaylistManager.action.SAVE";
    
    // Broadcast intents
    static final String BROADCAST_ERROR = "com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.ERROR";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status name in
     * EXTRA_STATUS so receivers can tell why a request failed.
     */
    static final String BROADCAST_EXPANDED = "com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_LOADED = "com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = "com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Intent extra keys
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Read as input by load, expand and save, and echoed back in the LOADED, NOT_LOADED, SAVED and
     * ERROR broadcasts when known.
     */
    static final String EXTRA_FILENAME = "com.fenviren.juzamma.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist; when the extra is
     * absent, DEFAULT_MAX_AGE_MILLISECS applies.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.fenviren.juzamma.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Default maximum age of a playlist file before it is considered stale.
    // In milliseconds. Default 24 hours.
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
    // PlaylistManager preferences file key
    static final String PREFS_FILE_KEY = "com.fenviren.juzamma.Audio138213.PlaylistManager";
    
    // Status
    static final String PREF_STATUS = "STATUS";
    
    // Current local in-memory playlist.
    private static Playlist currentPlaylist = null;
    
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, so it is
     * volatile to make a cancel visible to the running request.
     */
    private volatile boolean cancelled;
    /**
     * The task objects of the current request, replaced per request; they are volatile because
     * onStartCommand and onDestroy on the main thread cancel them while the worker uses them.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStorage playlistFile;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it for
     * EXTRA_STATUS, so each failure path calls setStatus before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio138213_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio138213_PlaylistManager");
    }
    
    /**
     * Gets the current global playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file loads without cancellation or error and passes the age
     * check; otherwise it returns null and sets the status to ERROR_LOADING, STALE or NOT_FOUND.
     * On cancellation it leaves the status as LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        playlistFile = new PlaylistStorage();
        if (playlistFile != null) {
            // Cache the time now before loading for comparison.
            try {
                // Taken before load so that a slow read does not add to the computed age.
                final long timeNow = System.currentTimeMillis();
                
                // Read when the playlist file was saved.
                playlistFile.load(this, filename);
                // On cancel or truncation null is returned. The caller then reports cancellation,
                // or sends NOT_LOADED with ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    // LOADING cancelled or terminated at file eof prematurely.
                    if (playlistFile.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long fileLastModified = playlistFile.savedAt;
                    
                    // Validate the file freshness.
                    final long age = timeNow - fileLastModified;
                    // Example with maxAge 86,400,000: a file saved two hours ago has an age of
                    // 7,200,000 and is FRESH, while one saved 30 hours ago has an age of
                    // 108,000,000 and is STALE. A savedAt later than now gives a negative age,
                    // which counts as STALE unless maxAge is zero or less.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        // The file is fresh enough.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so any component holding a context can query
     * progress without talking to the service; it returns UNKNOWN when the key is absent. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Sets the current global playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is written, and the result is a SAVED broadcast or, on
     * IOException, ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Persisting SAVING before writing makes isSavingOrExpanding report true during the
            // write, and makes onDestroy leave the storage task running.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile == null) {
                return;
            } else { // Got an PlaylistStorage instance.
                try {
                    // The explicit outer this passes the service as the Context for writing the
                    // file.
                    playlistFile.save(Audio138213_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Specific note that the filename extra key is being used
                    // even though for client it's a return value.
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Updates both the field and the preferences file. Because commit() writes synchronously,
     * readStatus in another component sees the new value once this returns; blocking is acceptable
     * on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds an ERROR broadcast whose status is taken from the current field value; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * This and the next two checks rest only on the last persisted status, not on the state of a
     * live service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // At this moment there's nothing to do here.
    }
    
    @Override
    public void onDestroy() {
        // When not saving, an in-flight load is cancelled by writing its state field directly,
        // while the expander is cancelled through its own cancel() method.
        if (status == PlaylistStatus.SAVING) {
            // We avoid cancelling PlaylistStorage while saving.
        } else {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    // Loading from file, or about to.
                    playlistFile.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Expanding, or about to.
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Handles {@link IntentService} requests. Normally called from a worker thread.
     * Not intended to be called directly.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so a LOAD, EXPAND and SAVE never
        // overlap within this service.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // request, including the early failure on an empty filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the available global playlist file.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // which is reported as an error broadcast rather than NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else { // Loading not cancelled.
                        if (playlist != null) {
                            // There was a fresh enough global playlist file.
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist on LOADED get the new
                                // one.
                                setCurrentPlaylist(playlist);
                                // Specific note that the filename extra key is being used
                                // even though for client it's a return value.
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // The file was stale or nonexistent.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist, which lets the receiver decide whether to fetch a
                            // fresh copy.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current in-memory playlist, so a LOAD or an earlier
                // EXPAND must have set it; otherwise the request ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Parameterize the expander.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfter can still be
                    // true; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Go!
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started is reported without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder copies id, title, description, author, image and created
                            // time from the current playlist, then adds tracks from the four
                            // resource arrays.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Expand the playlist.
                                expandedPlaylist = expander.withDescription(playlist.getDescription()).
                                    withAuthor(playlist.getAuthor()).withImage(playlist.getImage()).withCreated(playlist.getCreated()).
                                    addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the EXPANDED broadcast, so
                            // receivers see the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
                        // first, followed by SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel before the build was reported above
                        // Reached when no playlist was built and no cancel was seen, for example
                        // when getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before validation; savePlaylist replaces it with ERROR_SAVING if
                // the current playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand().
            }
        }
    }
    
    /**
     * This is the main ingress for intents.
     * The default implementation queues them for the worker thread, which calls
     * {@link #onHandleIntent(Intent)}. However, {@link #ACTION_CANCEL} is handled
     * directly: it cancels any currently running PlaylistManager task and then
     * stops the service.
     * 
     * {@inheritDoc} 
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy in onHandleIntent, which is what
        // lets a cancel reach a request that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Mark the storage task as cancelled.
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel the expander.
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop even if other start
                // requests are still waiting in the queue.
                stopSelf(); // Stop the currently running instance.
            }
        }
        // The cancel intent is also passed to super and queued, so it later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
