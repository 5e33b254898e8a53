/*
 * Runs an Android service that owns the audio cache map and is the AudioCache front end for the
 * app. Bound clients read and update item records through null-guarded delegates. Started intents
 * and the public methods become intents for three worker services: FileDownloader, AudioCacheSaver
 * and AudioCacheLoader. Each worker reports back by broadcast to a receiver registered in
 * onCreate, which updates the map and re-announces the outcome under this service's own BROADCAST_
 * actions. Loading and saving share the file-name fields, so requestLoad saves the loaded file
 * before starting a load of a different one.
 */
package com.fenviren.juzamma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onCreate, and unregistered and nulled in
     * onDestroy, so a non-null field means that receiver is currently registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public static final String EXTRA_PREFIX = "com.fenviren.juzamma.extra.";
    public static final String SERVICE_PREFIX = "com.fenviren.juzamma.AudioCache.";
    /**
     * The names are built from the prefixes, e.g. ACTION_DOWNLOAD is
     * "com.fenviren.juzamma.AudioCache.action.DOWNLOAD". The receivers match extras such as
     * "com.fenviren.juzamma.extra.FILENAME" as literal strings, so changing EXTRA_PREFIX breaks
     * them.
     */
    public static final String SERVICE_BROADCAST_PREFIX = SERVICE_PREFIX
            + "broadcast.";
    public static final String SERVICE_ACTION_PREFIX = SERVICE_PREFIX
            + "action.";

    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted but do nothing beyond
     * starting the service.
     */
    public static final String ACTION_DOWNLOAD = SERVICE_ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_SET_ITEM = SERVICE_ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_SAVE_CACHE = SERVICE_ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = SERVICE_ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_DELETE = SERVICE_ACTION_PREFIX + "DELETE";
    public static final String ACTION_START = SERVICE_ACTION_PREFIX + "START";

    /**
     * Extra keys shared by the intents sent to the worker services, the broadcasts they return and
     * the broadcasts this service sends.
     */
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX
            + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE = EXTRA_PREFIX + "AUDIO_CACHE";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";

    /**
     * Actions this service broadcasts to the app; every one is sent with CATEGORY_DEFAULT by the
     * send* helpers below.
     */
    public static final String BROADCAST_DOWNLOADED = SERVICE_BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = SERVICE_BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = SERVICE_BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = SERVICE_BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_DELETED = SERVICE_BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_ERROR = SERVICE_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = SERVICE_BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_LOADED = SERVICE_BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_SAVED = SERVICE_BROADCAST_PREFIX + "SAVED";

    /**
     * Used by the SAVE_CACHE and LOAD_CACHE actions when their intent has no FILENAME extra or an
     * empty one.
     */
    static final String defaultCacheFilename = "com.fenviren.juzamma_cache.dat";
    /**
     * Every AudioCache method delegates to this map. It is replaced wholesale when the loader
     * reports LOADED and set to null in onDestroy, which is why each delegate checks it for null.
     */
    AudioCache cache = new AudioCacheMap();
    CacheListener listener;
    String loadedFileName = ""; // name of the file last loaded (the file where the cache data
    // is saved)
    String pendingFileName = ""; // name that was queued, waiting to be loaded after the saving is
    // done
    boolean loading;
    String loadingFileName;
    /**
     * Same protocol as loading, driven by startSaving and the saver receiver; savingFileName is
     * the name a SAVED, CANCELLED or ERROR broadcast must carry to be accepted.
     */
    boolean saving;
    String savingFileName;

    public AudioCacheService() {
    }

    /**
     * On API 33 and above the flagged overload is used so the receivers get broadcasts from this
     * app only; older releases lack that overload and use the plain form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands a copy of the whole map to AudioCacheSaver as a parcelable extra. Nothing happens for
     * a null or empty name, a null cache, or a name equal to the save already in progress.
     */
    private void startSaving(String filePath) {

        if (filePath != null && filePath.length() > 0 && cache != null) {

            if (!filePath.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // The cast requires cache to be an AudioCacheMap; any other AudioCache
                // implementation would throw ClassCastException here.
                saverIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE,
                        (AudioCacheMap) cache);
                saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME,
                        filePath);
                saving = true;
                savingFileName = filePath;

                startService(saverIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * This and the other delegates below forward to cache. While cache is null they return a
     * neutral value: an empty item, an empty string, CacheState.NONE or false.
     */
    @Override
    public final CacheItem getItem(String srcUri) {
        if (cache != null) {
            return cache.getItem(srcUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheFolder() {
        if (cache != null) {
            return cache.getCacheFolder();
        } else {
            return "";
        }
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The setters are silently dropped while cache is null.
     */
    @Override
    public final void setPosition(String srcUri, int position) {
        if (cache != null) {
            cache.setPosition(srcUri, position);
        }
    }

    @Override
    public final void setPositionAndState(String srcUri, int position,
                                             CacheState status) {
        if (cache != null) {
            cache.setPositionAndState(srcUri, position, status);
        }
    }

    @Override
    public final void setState(String srcUri, CacheState status) {
        if (cache != null) {
            cache.setState(srcUri, status);
        }
    }

    @Override
    public final void setFilePath(String srcUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(srcUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String srcUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(srcUri, downloaded);
        }
    }

    /**
     * Returns true when the item is already usable or a download was handed to FileDownloader. It
     * returns false for a null cache, a null or empty URI, or caching disabled in CacheSettings.
     */
    public final boolean startDownload(String srcUri, boolean overwrite,
                                       boolean autoplay) {
        if (cache == null) {
            return false;
        }

        if (srcUri == null || srcUri.length() <= 0) {
            return false;
        }

        // Cache-hit shortcut. With overwrite false and the file still on disk, the item is marked
        // READY and ALREADY_IN_CACHE is broadcast with the same autoplay flag, so listeners can
        // play it at once without any download.
        if (!overwrite) {
            if (cache.isCached(srcUri)) {
                String filePath = cache.getFilePath(srcUri);
                File file = new File(filePath);

                // A record that claims the item is cached but whose file is gone falls through and
                // is downloaded again.
                if (file.exists()) {
                    cache.setState(srcUri, CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,
                            srcUri);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,
                            filePath);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                            autoplay);
                    sendBroadcast(broadcastIntent);

                    return true;
                }
            }
        }

        if (CacheSettings.isCacheEnabled()) {
            // QUEUED lasts until the downloader's DOWNLOADING broadcast moves the item to
            // DOWNLOADING; cancelDownload acts only in that later state.
            cache.setState(srcUri, CacheState.QUEUED);

            File destinationDir = new File(cache.getCacheFolder());
            // mkdirs returns false when the folder already exists, so its result is not checked.
            destinationDir.mkdirs();

            // The destination path is stored in the record before the download starts, so
            // getFilePath already points at the target while the transfer runs.
            String destPath = cache.getDestinationPath(srcUri);
            cache.setFilePath(srcUri, destPath);
            Intent i = new Intent(this, FileDownloader.class);

            i.putExtra(AudioCacheService.EXTRA_FROM_URI, srcUri);
            i.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(srcUri));
            i.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
            i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            // The overwrite argument only controls the cache-hit shortcut above; the downloader is
            // always sent false here.
            i.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptable_mime_types = new ArrayList<>();
            unacceptable_mime_types.add("text/html");
            i.putStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES,
                    unacceptable_mime_types);

            startService(i);
            return true;
        }

        return false;
    }

    /**
     * The send* helpers each build an intent with one BROADCAST_ action and CATEGORY_DEFAULT and
     * pass it to sendBroadcast. This one has no detail and puts an empty string in the FILE extra.
     */
    final void sendErrorBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,
                "");
        sendBroadcast(broadcastIntent);
    }

    final void sendDeletedBroadcast(String srcUri, String destPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
                .putExtra(AudioCacheService.EXTRA_FROM_URI, srcUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, destPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * autoplay is carried through from the ACTION_DOWNLOAD request via the downloader's broadcast,
     * so the receiver of DOWNLOADED decides whether to start playback.
     */
    final void sendDownloadedBroadcast(String srcUri, String destPath,
                                           boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
                .putExtra(AudioCacheService.EXTRA_FROM_URI, srcUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, destPath);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    final void sendDownloadingBroadcast(String srcUri, String destPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
                .putExtra(AudioCacheService.EXTRA_FROM_URI, srcUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, destPath);
        sendBroadcast(broadcastIntent);
    }

    final void sendLoadedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME,
                fileName);
        sendBroadcast(broadcastIntent);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME,
                fileName);
        sendBroadcast(broadcastIntent);
    }

    final void sendSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME,
                fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The only helper that sets both ERROR_MESSAGE and FILE on an error broadcast.
     */
    final void sendErrorMessageBroadcast(String fileName, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                message);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,
                fileName);
        sendBroadcast(broadcastIntent);
    }

    final void sendFileErrorBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,
                fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The state goes out as its enum name string, for example CacheState.READY becomes "READY".
     */
    final void sendStatusBroadcast(String fileName, CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS,
                status.name());
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,
                fileName);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean hasItem(String srcUri) {
        if (cache != null) {
            return cache.hasItem(srcUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String srcUri) {
        if (cache != null) {
            return cache.isCached(srcUri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheState getStatus(String srcUri) {
        if (cache != null) {
            return cache.getStatus(srcUri);
        } else {
            return CacheState.NONE;
        }
    }

    @Override
    public final String getFilePath(String srcUri) {
        if (cache != null) {
            return cache.getFilePath(srcUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getTempPath(String srcUri) {
        if (cache != null) {
            return cache.getTempPath(srcUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getDestinationPath(String srcUri) {
        if (cache != null) {
            return cache.getDestinationPath(srcUri);
        } else {
            return "";
        }
    }

    /**
     * Starts AudioCacheLoader for the named file unless the name is null or empty, cache is null,
     * or that file is already loading. A pending name equal to this one is cleared, since the
     * request it stood for is now running.
     */
    final void startLoading(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cache != null) {

            if (!cacheFilename.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME,
                        cacheFilename);
                loading = true;
                loadingFileName = cacheFilename;

                startService(loaderIntent);

                if (cacheFilename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Switches the service to another cache file, saving the current one first. Example: with
     * "a.dat" loaded, requestLoad("b.dat") sets pendingFileName to "b.dat" and saves "a.dat". When
     * the saver reports on "a.dat", its receiver starts loading "b.dat", and LOADED then makes
     * "b.dat" the loaded file. Requesting "a.dat" again instead just clears any pending name.
     */
    public final void requestLoad(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                // no file loaded, just load the passed filename:
                startLoading(cacheFilename);
            } else {
                if (!cacheFilename.equals(loadedFileName)) {
                    // a name is currently loaded, we need to save the cache (if data is
                    // present) before loading:
                    pendingFileName = cacheFilename;
                    // If a save of loadedFileName is already running, startSaving does nothing;
                    // the pending name is still picked up when that save's broadcast arrives.
                    startSaving(loadedFileName);
                } else {
                    // the passed name is identical to the currently loaded:
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Sends a CANCEL action to FileDownloader only when the item is DOWNLOADING, so QUEUED or
     * finished items are left alone. The item's state changes when the downloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String srcUri) {
        if (cache != null && srcUri != null && srcUri.length() > 0) {

            CacheState state = cache.getStatus(srcUri);

            if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
                Intent i = new Intent("com.fenviren.juzamma.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra(AudioCacheService.EXTRA_FROM_URI, srcUri);
                startService(i);
            }
        }

    }

    /**
     * Returns false for a null cache, a null or empty URI, caching disabled, or an item not
     * cached. Any cached item returns true, even one with an empty path, where nothing is changed.
     */
    public final boolean deleteCached(String srcUri) {
        if (cache == null) {
            return false;
        }

        if (srcUri == null || srcUri.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        if (cache.isCached(srcUri)) {
            String filePath = cache.getFilePath(srcUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);

                // An existing file is checked and removed on a FileCheckTask with DeleteCallback,
                // so the result arrives after this method returns.
                if (file.exists()) {
                    new FileCheckTask(new DeleteCallback(this, srcUri, filePath))
                            .execute(filePath);
                } else {
                    // The file is already gone, so the record is simply marked not downloaded and
                    // READY without any task.
                    cache.setDownloaded(srcUri, false);
                    cache.setState(srcUri, CacheState.READY);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Makes sure a real map with this service's CacheCallback is in place, then registers the
     * three worker receivers. The null checks on the receiver fields keep a receiver from being
     * registered twice.
     */
    @Override
    public void onCreate() {
        // AudioCacheMap.EMPTY is compared by reference; that shared instance is replaced by a
        // fresh map here so it never gets this service's listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new CacheCallback(this));

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenviren.juzamma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenviren.juzamma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.juzamma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenviren.juzamma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenviren.juzamma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A new saver receiver cannot match any earlier save, so the saving state starts
                // clear; the loading state is reset the same way below.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.juzamma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenviren.juzamma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenviren.juzamma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers, clearing the saving and loading state with them, then saves the
     * loaded file and releases the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // This must come before cache is nulled, because startSaving does nothing when cache is
        // null. An empty loadedFileName, meaning nothing was ever loaded, skips the save.
        startSaving(loadedFileName);

        if (cache != null) {
            // The map's listener is detached so the map no longer points back at this destroyed
            // service.
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Dispatches on the intent's action; an unknown action falls through and only returns the
     * start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent
                    .getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty FILENAME extra falls back to defaultCacheFilename; the LOAD_CACHE
            // branch below does the same.
            if (filename == null || filename.length() == 0) {
                startSaving(AudioCacheService.defaultCacheFilename);
            } else {
                startSaving(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent
                    .getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                startLoading(AudioCacheService.defaultCacheFilename);
            } else {
                startLoading(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // OVERWRITE and AUTOPLAY default to false when absent, and startDownload's boolean
            // result is dropped.
            String srcUri = intent
                    .getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_AUTOPLAY, false);

            startDownload(srcUri, overwrite, autoplay);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String srcUri = intent
                    .getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            deleteCached(srcUri);

        }

        // START_NOT_STICKY means the system does not restart this service after killing it unless
        // more start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheLoader results. Broadcasts whose FILENAME is missing or differs from
     * loadingFileName are ignored, so results for a superseded or unknown load change nothing.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviren.juzamma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.loadingFileName)) {
                    this.service.loadedFileName = fileName;
                    // The loaded map replaces the current one outright, and loadedFileName records
                    // the file it came from for the next requestLoad or onDestroy save.
                    this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.fenviren.juzamma.extra.AUDIO_CACHE");
                    if (fileName.equals(this.service.pendingFileName)) {
                        this.service.pendingFileName = "";
                    }

                    // The new map gets a LoadCallback listener, replacing the CacheCallback set on
                    // the earlier map in onCreate.
                    this.service.cache.setListener(new LoadCallback(this));
                    this.service.sendLoadedBroadcast(fileName);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            } else if ("com.fenviren.juzamma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.loadingFileName)) {
                    // Cancel and error leave loadedFileName and cache untouched, so the earlier
                    // map stays in use.
                    this.service.sendCancelledBroadcast(fileName);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            } else if ("com.fenviren.juzamma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.loadingFileName)) {
                    this.service.sendErrorBroadcast();
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFileName. All three outcomes end
     * the save and start any pending load, so a failed or cancelled save does not block the switch
     * to the next file.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviren.juzamma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.savingFileName)) {
                    this.service.sendSavedBroadcast(fileName);
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    // The pending name is read and cleared here in the same step that starts it,
                    // so a second broadcast for this save cannot start the load twice.
                    if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.startLoading(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                    }
                }
            } else if ("com.fenviren.juzamma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.savingFileName)) {
                    this.service.sendCancelledBroadcast(fileName);
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.startLoading(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                    }
                }
            } else if ("com.fenviren.juzamma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.savingFileName)) {
                    this.service.sendErrorBroadcast();
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.startLoading(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Maps FileDownloader results onto item states and re-announces most of them. Broadcasts for a
     * URI the map has no item for are ignored, so downloads of items no longer in the current map
     * leave no trace.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
                // hasItem is checked rather than isCached because items being downloaded are still
                // being added to the cache.
                if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
                    String destPath = intent.getStringExtra("com.fenviren.juzamma.extra.TO_PATH");
                    this.service.cache.setState(srcUri, CacheState.DOWNLOADING);
                    this.service.sendDownloadingBroadcast(srcUri, destPath);
                }
            }

            // DOWNLOADED marks the item downloaded and sets its state to DOWNLOADED. The autoplay
            // flag from the original request is passed on with the TO_PATH the downloader reports.
            if ("com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
                if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
                    String destPath = intent.getStringExtra("com.fenviren.juzamma.extra.TO_PATH");
                    this.service.cache.setDownloaded(srcUri, true);
                    this.service.cache.setState(srcUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
                    this.service.sendDownloadedBroadcast(srcUri, destPath, autoplay);
                }
            } else if ("com.fenviren.juzamma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
                if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
                    // A cancelled download only updates the item's state; no CANCELLED broadcast
                    // is sent for it.
                    this.service.cache.setState(srcUri, CacheState.CANCELLED);
                }
            } else if ("com.fenviren.juzamma.FileDownloader.broadcast.ERROR".equals(action)) {
                String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
                if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
                    // The item is marked ERROR before the broadcast, so listeners that query its
                    // status on receipt already see the new state.
                    this.service.cache.setState(srcUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        this.service.sendFileErrorBroadcast(errorMessage);
                    } else {
                        this.service.sendErrorBroadcast();
                    }
                }
            }

        }
    }
}
