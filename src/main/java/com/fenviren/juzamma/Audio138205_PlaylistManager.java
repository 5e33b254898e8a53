/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a broadcast. LOAD reads a file through
 * PlaylistStorage and stores the result as the static current playlist. EXPAND rebuilds that
 * playlist through PlaylistExpander, taking its tracks from four string-array resources, and can
 * then save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a field and in private shared preferences, which the static checks read back. A CANCEL intent
 * acts at once on the main thread and flags the running storage or expander.
 */
package com.fenviren.juzamma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent runs on the worker thread, and both sides read and write them.
 */
public class Audio138205_PlaylistManager extends IntentService {

	/**
	 * The last value set by setStatus. broadcastError and the NOT_LOADED broadcast copy its name,
	 * so the status must be set before either of them runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load and each save creates a new instance here. CANCEL and onDestroy flag whichever
	 * instance is current.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;

	/**
	 * Only a CANCEL intent sets this flag, and nothing in this class clears it, so it stays true
	 * for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance. LOAD and EXPAND store into it, and EXPAND and
	 * SAVE read from it across separate intents.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio138205_PlaylistManager() {
		super("Audio138205_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
	 * load or expand is still running on the worker. The intent is still passed on, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenviren.juzamma.Audio138205.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenviren.juzamma.Audio138205.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, that is 24 × 60 × 60 × 1000, or one day. A
				// value of zero or less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel wins over the load result. Even when a playlist came back, it is
					// dropped and CANCELLED_LOADING is reported with the file name.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {

							final Intent broadcast = new Intent();
							broadcast.setAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// can read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist. That is STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename never reaches PlaylistStorage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on a playlist that an earlier LOAD or EXPAND stored. With none
				// set, it reports ERROR_EXPANDING without a playlist id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Each ID defaults to 0 when the extra is absent. All four go to
					// Resources.getStringArray, which throws NotFoundException for an ID it cannot
					// resolve, so callers must supply all four.
					final int filesId = intent.getIntExtra("com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the flag is still read.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(
							"com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					final Playlist expandedPlaylist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
					// The expander's own cancel state is checked first. A cancel that arrives
					// during the build is therefore reported as cancelled even when build returned
					// a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {

							final Intent broadcast = new Intent();
							broadcast.setAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) { // expandPlaylist reported a cancel before the build
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenviren.juzamma.Audio138205.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE takes the current playlist. With none set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Reads the persisted status rather than the field, so any component with a context sees the
	 * worker's last setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the current status name plus whichever of filename or playlist id is non-null. Load
	 * errors pass a filename and expand errors pass an id, so receivers can tell the two apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously on the worker thread, so the new value is stored before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.fenviren.juzamma.Audio138205.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it rebuilds the enum from the
	 * name that setStatus stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.fenviren.juzamma.Audio138205.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onDestroy() {
		// A running save is not flagged and is left to finish. A load in progress is marked
		// CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING                  
				&& storage != null 
				&& (storage.isRunning() || storage.isPending())) {
			storage.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file loads without cancel or error and is young enough.
	 * Otherwise it returns null, and the status tells why. A cancelled load with no error leaves
	 * the status at LOADING for the caller to overwrite.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before loading, so a slow read does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasError()) {
					final long playlistAge = now - storage.savedAt;
					// Example: with maxAge 86400000 and savedAt one hour ago, age is 3600000, so
					// the playlist is FRESH. Saved two days ago, age is 172800000, so it is STALE.
					// A savedAt later than now gives a negative age, which is also STALE unless
					// maxAge is zero or less.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {

						playlist = storage.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so it has to be caught first to give
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns null when cancelled beforehand, when no Resources are available, or when the builder
	 * returns null. The caller tells these cases apart through the cancelled flag and the expander
	 * state.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {

		Playlist expandedPlaylist = null;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.getId());
		} else if (playlist != null) {

			Resources resources = getResources();
			if (resources != null) {
				// The expander is stored in the field before building, so CANCEL and onDestroy can
				// reach it while build runs.
				expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
				if (expander != null) {

					final String[] files = resources.getStringArray(filesId);
					final String[] titles = resources.getStringArray(titlesId);
					final String[] descriptions = resources.getStringArray(descriptionsId);
					final String[] trackTypes = resources.getStringArray(trackTypesId);

					// The playlist's own details are kept, and the four resource arrays give the tracks.
					expandedPlaylist = expander.withDescription(playlist.getDescription()).withAuthor(playlist.getAuthor())
							.withImage(playlist.getImage()).withCreated(playlist.getCreated()).addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}

		return expandedPlaylist;
	}

	/**
	 * Any path that misses the success return falls through to ERROR_SAVING and an error broadcast
	 * with the filename. That covers a null playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStorage(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
