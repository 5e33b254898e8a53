/*
 * Shows a track list built from resource arrays and drives playback of it through a bound
 * AudioService, with per-track context actions for ringtones, sharing, track info and caching.
 * Loading, expanding and saving the playlist are requested from Audio138202_PlaylistManager with
 * startService intents. Its answers return as broadcasts to the receiver classes, which reach this
 * activity's private state through the package-level static helpers. Repeat and shuffle modes are
 * kept in a shared preferences file and copied to both the local playlist and the service. onStart
 * binds the service and registers the three receivers; onStop saves the playlist, cancels any info
 * lookup, unbinds and unregisters them.
 */
package com.fenviren.juzamma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio138202 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids for onCreateDialog and onPrepareDialog; the getting-info id is used by the
	 * playlist receiver to rebuild that dialog once the playlist returns.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group while the item id
	 * carries the list row, and onCreateContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int PLAY_TRACK_MENU_GROUP = 14;
	private static final int RESUME_TRACK_MENU_GROUP = 15;
	private static final int PAUSE_TRACK_MENU_GROUP = 16;
	private static final int STOP_TRACK_MENU_GROUP = 17;
	private static final int RESET_TRACK_MENU_GROUP = 18;
	private static final int DOWNLOAD_MENU_GROUP = 11;
	private static final int DOWNLOAD_WITHOUT_PLAY_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, sent as the max-age extra when
	 * loading the saved playlist.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;

	private static boolean sFirstRun = true;

	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	/**
	 * Extra keys under which expandPlaylist passes the ids of the four track resource arrays to
	 * the manager service.
	 */
	private static final String TRACK_FILES_RESOURCE = "com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID";
	private static final String TRACK_TITLES_RESOURCE = "com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID";
	private static final String TRACK_DESCRIPTIONS_RESOURCE = "com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE = "com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_NAME = "Audio138202/playlist_599788_417767_138202";
	private static final String INTENT_EXTRA_AUDIO_ITEM = "com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM";
	private static final String INTENT_EXTRA_AUDIO_FOLDER = "com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER";
	private static final String INTENT_EXTRA_RINGTONE_TYPE = "com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Actions understood by the manager service. JSON_FILENAME names the file for load, save and
	 * expand alike, so all three work on the same stored playlist.
	 */
	private static final String INTENT_ACTION_LOAD_PLAYLIST = "com.fenviren.juzamma.Audio138202.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_SAVE_PLAYLIST = "com.fenviren.juzamma.Audio138202.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_EXPAND_PLAYLIST = "com.fenviren.juzamma.Audio138202.PlaylistManager.action.EXPAND";
	private static final String INTENT_EXTRA_FILENAME = "com.fenviren.juzamma.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String JSON_FILENAME = "Audio138202_playlist.json";

	/**
	 * Keys for the instance state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Item whose info lookup was requested and has not finished. It is set from the track-info
	 * menu, kept across recreation, and cleared once results are applied or the asset cannot be
	 * opened.
	 */
	AudioItem pendingTrackItem;

	private Audio138202$PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * Texts shown in the track info dialog, filled by storeTrackInfo and saved with the instance
	 * state; trackInfoScrollY keeps the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means the theme has not been looked up yet; onCreate resolves it once.
	 */
	int themeIndex = -1;
	Playlist playlist;
	AudioCache loaderTask;
	private PlaybackMode streamingMode = PlaybackMode.STREAM;
	private Toast statusToast = null;


	/**
	 * When set, the next refreshList starts track 0 if the service is idle or active on another
	 * playlist, then clears the flag.
	 */
	boolean pendingSync;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private Parcelable listState;
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * A live-stream lookup is started only for a URI different from this one; an equal URI gets
	 * empty info at once.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to get playlist indexes in the context menu and list click
	 * handlers.
	 */
	private int listOffset;
	/**
	 * Views are looked up lazily and cached; onStop drops seekBar and trackTitleView so they are
	 * found again after the next start.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private ImageView frostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent. It is saved with
	 * the instance state and compared against no_track by the receivers.
	 */
	String statusText;

	/**
	 * Running info lookup, or null. onStop and onDestroy cancel it, and a null value together with
	 * a pending item lets the playlist receiver restart the lookup.
	 */
	TrackInfoTask trackInfoLoader;
	AudioService audioService;
	private Audio138202$AudioServiceReceiver audioServiceReceiver;
	boolean blinkVisible;
	private Audio138202$SetRingtoneReceiver ringtoneReceiver;
	AudioCacheService cacheService;

	/**
	 * Bind bookkeeping: onStart binds only when neither flag is set, and onStop unbinds when
	 * either is, which also covers a bind still in progress.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;

	/**
	 * Switches checked when building the context menu and again when an item is chosen;
	 * shareMenuEnabled governs the options-menu share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean pendingRestore = false;

	/**
	 * Posts lookup results back to the thread that created the activity.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection callbacks for the playback and cache services.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection5(
			this);
	/**
	 * Blinks while playback is paused; showIndicator starts it and hideIndicator stops it.
	 */
	LoadingIndicator progressIndicator = new LoadingIndicator(
			new BlinkTask(this));
	/**
	 * Posted by updatePlaybackUi one second ahead while playing; onStop removes it from the seek
	 * bar's queue.
	 */
	Runnable progressUpdater = new ProgressUpdateTask(this);

	// The broadcast receivers live in their own classes and reach the
	// activity's private members through these static helpers.
	static String formatPosition(int position) {
		// The position broadcast uses this to show the seek position in the current-time view.
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Builds share text for one item, wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String trackTitle = "";
		if (null != item) {
			trackTitle = item.getTitle();
			if (null != trackTitle && trackTitle.length() > 0) {
				// try to include artist, album, and year in the shared text
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean needArtist = (null != artist && artist.length() > 0);
				boolean needAlbum = (null != album && album.length() > 0);
				boolean needYear = (null != year && year.length() > 0);
				// Only non-empty parts are listed, comma-separated in parentheses; for example,
				// title Song, artist A, no album and year 1999 give Song (A, 1999).
				if (needArtist || needAlbum || needYear) {
					String info = trackTitle + " (";
					if (needArtist) {
						info += artist;
						if (needAlbum)
							info += ", " + album;
						if (needYear)
							info += ", " + year;
					} else if (needAlbum) {
						info += album;
						if (needYear)
							info += ", " + year;
					} else if (needYear) {
						info += year;
					}
					info += ")";
					trackTitle = info;
				}
				// A shareable URI follows after one space, for example Song (A, 1999), a space,
				// then the URI.
				if (item.isUriShareable()) {
					// also include any linked URL
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.getUri();
				}
			} else {
				// An item without a title falls back to its URI, or to an empty string inside the
				// listening_to text.
				String uri = item.getUri();
				if (null != uri && uri.length() > 0) {
					trackTitle = item.getUri();
				} else {
					trackTitle = "";
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live track
	 * and, for ringtones only, a phone radio. Each failure shows a toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and
	 * SetRingtoneReceiver listens for its result broadcasts.
	 */
	private void setRingtone(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// ringtoneTypeName accepts only the three RingtoneManager types the context menu
			// passes; any other type throws.
			Toast.makeText(
					Audio138202.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (null == item) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.getTrackType().isLiveStream()) {
			Toast.makeText(
					Audio138202.this,
					getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Notification and alarm sounds are allowed on devices without telephony; only
		// TYPE_RINGTONE is refused there.
		if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				INTENT_EXTRA_AUDIO_ITEM,
				item);
		intent.putExtra(
				INTENT_EXTRA_AUDIO_FOLDER,
				playlist.getFolder());
		intent.putExtra(
				INTENT_EXTRA_RINGTONE_TYPE,
				type);
		startService(intent);
	}

	/**
	 * Asks the manager service to load the stored JSON playlist with the given max age; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the playlist receiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				INTENT_ACTION_LOAD_PLAYLIST,
				null,
				this,
				Audio138202_PlaylistManager.class);
		intent.putExtra(
				INTENT_EXTRA_FILENAME,
				JSON_FILENAME);
		intent.putExtra(
				INTENT_EXTRA_MAX_AGE_MILLISECS,
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Binds the adapter to the current playlist, creating it the first time and swapping the
	 * playlist into it afterwards. A null list does nothing and leaves pendingSync as it is.
	 */
	private void refreshList(ListView list) {
		if (null != list) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						this,
						playlist,
						R.layout.audio_list_row_audio138202));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the position written by saveListPosition; with nothing saved it goes to
				// row 0 at offset 0.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Starts track 0 when the service is idle, or is busy with a different playlist.
			// pendingSync is cleared whether or not playback starts, but only when both a playlist
			// and a service exist.
			if (pendingSync && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isActive() && !samePlaylist)) {
					playTrackAt(0);
				}
				pendingSync = false;
			}
		}
	}

	static void refreshListFor(Audio138202 activity, ListView list) {
		activity.refreshList(list);
	}

	/**
	 * Fills the track-info fields from a lookup result. item must be non-null, because its title
	 * and description are read in every case.
	 */
	static void storeTrackInfo(Audio138202 activity, AudioItem item, LoadedTrack info) {
		// The empty result is recognised by identity with LoadedTrack.empty() and gets the same
		// handling as null.
		if (info != null && info != LoadedTrack.empty()) {
			String newline = System.getProperty("line.separator");
			// A song title is placed two line breaks below the item title, for example Radio X, a
			// blank line, then Song; without one, the item title stands alone.
			if (info.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + newline + newline
						+ info.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Five lines: online when getStreamStatus() is non-zero and offline at 0, then current
			// and unique listeners, peak, maximum and bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(info.getStreamStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline))
					.append(newline)
					.append(activity.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.getCurrentListeners()),
							Integer.valueOf(info.getUniqueListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.getPeakListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.getMaxListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_bitrate,
							Integer.valueOf(info.getBitrate())))
					.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// These are cleared in every case, so onPrepareDialog hides the artist, album and year
		// rows.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the lookup state first, so the playlist receiver and a later dialog do not see a
	 * running lookup, then posts the display work to the handler instead of doing it inline.
	 */
	private void applyTrackInfo(AudioItem item, LoadedTrack info) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new QueueItemStartTask(this, item, info));
		}
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a play order to the local playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist. It then updates the indicator, stores the order under PLAYLIST_MODE for
	 * getShuffleMode, and shows the message if it is non-empty.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String statusMessage) {
		if (null != playlist) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (null != audioService) {
			serviceList = audioService.getPlaylist();
		}
		if (null != serviceList) {
			serviceList.setPlayOrder(playOrder);
			// The service's list is reshuffled only when its order differs from the local
			// playlist's, or when there is no local playlist; a list that already matches keeps
			// its order.
			if (playOrder == PlayOrder.SHUFFLE
					&& (null != playlist ? !serviceList.hasSameOrder(playlist)
							: true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		SharedPreferences prefs = getSharedPreferences(
				"com.fenviren.juzamma.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the indicator, stores
	 * the mode under REPEAT_MODE for getRepeatMode, and toasts a non-empty message. Unlike the
	 * play order, it goes to the service itself rather than to the service's playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.fenviren.juzamma.AudioActivity",
				MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Shows exactly one of the two buttons. Playing counts only while the service plays this
	 * playlist; for example, a service playing another playlist leaves the play button shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a cache service, a non-empty URI and an existing file at the path that
	 * service gives for it.
	 */
	static boolean isCached(Audio138202 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null value is never new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml))
			return true;
		return false;
	}

	/**
	 * Makes position current, then, when both the adapter's item and the service exist, hands the
	 * whole playlist to the service and sends a play request with the track index. The adapter
	 * must be set, since the item is read from it.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem listItem = (AudioItem) getListAdapter().getItem(position);
		if (listItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reloadPlaylist();
			audioService.setPlayWhenReady(true);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
					"com.fenviren.juzamma.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi take the title from
			// the service again.
			trackTitleView = null;
			// Without a connection, the same play intent also binds the service; with one, the
			// controls are refreshed at once.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(
						intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	static void applyTrackInfoFor(Audio138202 activity, AudioItem item, LoadedTrack info) {
		activity.applyTrackInfo(item, info);
	}

	/**
	 * Hands newPlaylist to the service, first carrying over which track is playing and the
	 * playback state. If the service's playlist differs from the activity's and is not the same
	 * playlist as newPlaylist, it returns without handing anything over. Needs both a bound
	 * service and a non-null newPlaylist; otherwise nothing happens.
	 */
	static void syncServicePlaylist(Audio138202 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// isEqualTo compares with the activity's playlist, not newPlaylist; both receivers
				// pass activity.playlist, so the two are the same object there.
				if (!servicePlaylist.isEqualTo(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; for example, index 3 holding that item sets 3 on newPlaylist without
					// checking what newPlaylist holds there. Otherwise the item is searched in
					// newPlaylist, first as an item and then by URI, and -1 leaves the index
					// untouched.
					int playingIndex = servicePlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.isSameItem(
							servicePlaylist.getItem(playingIndex),
							activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							playingIndex = newPlaylist.indexOf(item);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, even when the
				// index step was skipped.
				newPlaylist.setPlaybackState(activity.audioService.getPlaybackState());
			}
			// A service with no playlist yet goes straight to this hand-over.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.reloadPlaylist();
		}
	}

	static void updatePlayPauseButtonsFor(Audio138202 activity, boolean isPlaying) {
		activity.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * One toast instance is reused, so a new message replaces the text of the last one.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	static boolean isNewBadHtmlFor(Audio138202 activity, String html) {
		return activity.isNewBadHtml(html);
	}

	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Resets the dialog scroll offset and returns the new value, 0; the other clear helpers here
	 * follow the same pattern for their fields.
	 */
	static int clearTrackInfoScroll(Audio138202 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	final void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	static AudioItem clearPendingTrackItem(Audio138202 activity) {
		activity.pendingTrackItem = null;
		return null;
	}

	/**
	 * Installs a playlist built with this activity's id and modes, and no tracks added, as the
	 * manager's current playlist. It then asks the manager to fill it from the four resource
	 * arrays and save it to the JSON file. The answer arrives as PLAYLIST_EXPANDED, or as an ERROR
	 * with ERROR_EXPANDING, and both hide the progress shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				INTENT_ACTION_EXPAND_PLAYLIST,
				null,
				getApplicationContext(),
				Audio138202_PlaylistManager.class);
		Playlist expandingPlaylist = new PlaylistExpander(this)
				.setId(PLAYLIST_NAME)
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();
		if (expandingPlaylist != null) {
			Audio138202_PlaylistManager
					.setCurrentPlaylist(expandingPlaylist);

			intent.putExtra(TRACK_FILES_RESOURCE, R.array.Audio138202_track_files);
			intent.putExtra(TRACK_TITLES_RESOURCE, R.array.Audio138202_track_titles);
			intent.putExtra(TRACK_DESCRIPTIONS_RESOURCE, R.array.Audio138202_track_descriptions);
			intent.putExtra(TRACK_TYPES_RESOURCE, R.array.Audio138202_track_types);
			intent.putExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, true);
			intent.putExtra(INTENT_EXTRA_FILENAME, JSON_FILENAME);
			startService(intent);

			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * statusText is set even when the view is missing, so saved state and the receivers' no_track
	 * checks see the latest title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	static TrackInfoTask clearTrackInfoLoader(Audio138202 activity) {
		activity.trackInfoLoader = null;
		return null;
	}

	/**
	 * The stored REPEAT_MODE wins, and an unknown stored name makes valueOf throw. The playlist,
	 * service and OFF fallbacks are used only when no preferences object is returned, because
	 * getString supplies OFF otherwise.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenviren.juzamma.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (null != playlist) {
				repeatMode = playlist.getRepeatMode();
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenviren.juzamma.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (null != playlist) {
				shuffleMode = playlist.getPlayOrder();
			} else if (null != audioService) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first visible row and its pixel offset from the top, which refreshList restores,
	 * plus the playback state and current index when a playlist exists.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		// An empty list has no child, so the offset stays 0.
		View innerView = getListView().getChildAt(0);
		if (innerView != null) {
			listTop = innerView.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Equivalence is decided by Playlist.isSamePlaylist, not identity. The result is false without a
	 * service or a local playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		return (null != audioService && null != playlist && playlist
				.isSamePlaylist(playingPlaylist));
	}

	/**
	 * Acts only once timeCurrent has been looked up; it then stops the blink and leaves the
	 * current time visible.
	 */
	static void hideIndicator(Audio138202 activity) {
		if (activity.progressIndicator != null && activity.timeCurrent != null) {
			activity.progressIndicator.stopBlinking();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneRadio() {
		boolean isPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}
		return isPhone;
	}

	/**
	 * Share text comes, in order, from the service's now-playing text (unless it is the no_track
	 * string) plus a shareable URI, from the local current item, or from the app name.
	 */
	private Intent buildShareIntent() {
		String info = "";
		if (null != audioService && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				info = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable()) {
				// also include any linked URL
				if (info.length() > 0) {
					info += " ";
				}
				info += item.getUri();
			}
		} else if (null != playlist && playlist.getCurrentIndex() != -1) {
			info = buildListeningText(playlist.getCurrentItem());
		}

		if (info.length() == 0) {
			info = getString(
					R.string.listening_to,
					ActivityIntents.getAppName(this, themeIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
		return shareIntent;
	}

	/**
	 * Before the options menu exists, the request is remembered in progressPending, and
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	static void resetSeekBar(Audio138202 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * on every call because onStop clears it, and it is enabled only while the service plays this
	 * playlist.
	 */
	final void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when the cached title view is
					// gone, as after playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					// -1 means no position is known, and 0:00 is shown instead; the duration check
					// below works the same way.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter
								.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTimeMillis = audioService.getDuration();
					if (totalTimeMillis != -1) {
						setTotalTime(TimeFormatter.formatTime(totalTimeMillis));
					} else {
						setTotalTime("0:00");
					}
					// Each call made while playing posts another update one second later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
								progressUpdater,
								1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every refresh.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(
						this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the playlist on the manager first, because the SAVE intent carries only the filename.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				INTENT_ACTION_SAVE_PLAYLIST,
				null,
				this,
				Audio138202_PlaylistManager.class);
		intent.putExtra(
				INTENT_EXTRA_FILENAME,
				JSON_FILENAME);
		Audio138202_PlaylistManager
				.setCurrentPlaylist(playlist);

		startService(intent);
	}

	static void showIndicator(Audio138202 activity) {
		if (activity.progressIndicator != null) {
			activity.progressIndicator.startBlinking();
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist's own modes.
	 */
	static void updateIndicators(Audio138202 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio138202 activity) {
		activity.playTrackAt(0);
	}

	static boolean clearPendingSync(Audio138202 activity) {
		activity.pendingSync = false;
		return false;
	}

	static AudioCache clearLoaderTask(Audio138202 activity) {
		activity.loaderTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.notifyBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts its current index; pause and stop
	 * forward to the service. Prev and next move the service when it plays this playlist, and
	 * otherwise only move the local cursor and redraw the rows. The shuffle box toggles the order,
	 * and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a service,
	 * play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reloadPlaylist();
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// 0 is used only when there is no playlist; otherwise the current index is
					// sent as it is.
					int position = 0;
					if (null != playlist) {
						position = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"com.fenviren.juzamma.extra.TRACK_INDEX",
							position);
					intent.putExtra(
							"com.fenviren.juzamma.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (view.getId() == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (null != playlist) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (null != playlist) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL switches to SEQUENTIAL.
				PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					shuffleMode = PlayOrder.SHUFFLE;
					setPlaylistMode(
							shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = PlayOrder.SEQUENTIAL;
					setPlaylistMode(
							shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (view.getId() == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(
							repeatMode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(
							repeatMode,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(
							repeatMode,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Menu items carry the list row as their id, so the playlist index is listOffset plus that id.
	 * A known group is handled and returns true even when its checks stop it. An unknown group
	 * returns the superclass result, and id -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		if (id != -1) {
			int position = listOffset + id;
			switch (item.getGroupId()) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_MENU_GROUP:
				if (shareEnabled) {
					Intent intent = null;
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							String info = buildListeningText(audioItem);
							if (info.length() == 0) {
								info = getString(
										R.string.listening_to,
										ActivityIntents.getAppName(
												this,
												themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									info);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (null != intent)
						startActivity(intent);
				}
				break;
			case TRACK_INFO_MENU_GROUP:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case DOWNLOAD_MENU_GROUP:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded; the last startDownload
					// argument and the AUTOPLAY extra say whether playback follows.
					if (null != audioItem && audioItem.isCacheable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (null != cacheService) {
							cacheService.startDownload(
									audioItem.getUri(),
									false,
									true);
							// With a bound cache service the call is direct, and this break leaves
							// the switch, skipping the intent path used when no service is bound.
							break;
						}
						Intent intent1 = new Intent(
								"com.fenviren.juzamma.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent1.putExtra(
								"com.fenviren.juzamma.extra.FROM_URI",
								audioItem.getUri());
						intent1.putExtra(
								"com.fenviren.juzamma.extra.AUTOPLAY",
								true);
						startService(intent1);
					}
				}
				break;
			case DOWNLOAD_WITHOUT_PLAY_MENU_GROUP:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem && audioItem.isCacheable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (null != cacheService) {
							cacheService.startDownload(
									audioItem.getUri(),
									false,
									false);
							break;
						}
						Intent intent1 = new Intent(
								"com.fenviren.juzamma.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent1.putExtra(
								"com.fenviren.juzamma.extra.FROM_URI",
								audioItem.getUri());
						intent1.putExtra(
								"com.fenviren.juzamma.extra.AUTOPLAY",
								false);
						startService(intent1);
					}
				}
				break;
			case CANCEL_DOWNLOAD_MENU_GROUP:
				if (null != playlist && null != cacheService) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case PLAY_TRACK_MENU_GROUP:
				playTrackAt(position);
				break;
			case RESUME_TRACK_MENU_GROUP:
				playTrackAt(position);
				break;
			case PAUSE_TRACK_MENU_GROUP:
				// Pause, stop and reset act on the service only when the row is the current item
				// of the playlist the service holds.
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService
							.getPlaylist();
					boolean isThisPlaylist = (playlist
							.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position));
					if (isThisPlaylist) {
						audioService.reloadPlaylist();
						audioService.setPlayWhenReady(true);
						Intent intent1 = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent1);
					}
				}
				break;
			case STOP_TRACK_MENU_GROUP:
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService
							.getPlaylist();
					boolean isThisPlaylist = (playlist
							.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position));
					if (isThisPlaylist) {
						audioService.reloadPlaylist();
						audioService.setPlayWhenReady(true);
						Intent intent1 = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent1);
					}
				}
				break;
			// Resets the saved position. A current row is also sought to 0 in the service, while
			// another row only gets its cached position set to 0. Rows are redrawn only when
			// something changed.
			case RESET_TRACK_MENU_GROUP:
				if (audioService != null && playlist != null) {
					boolean changed;
					Playlist servicePlaylist = audioService
							.getPlaylist();
					boolean isThisPlaylist = (playlist
							.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position));
					if (isThisPlaylist) {
						audioService.reloadPlaylist();
						audioService.setPlayWhenReady(true);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setPosition(
									playlist.getUri(position),
									0);
						}
						changed = true;
					} else if (null != cacheService) {
						cacheService.setPosition(
								playlist.getUri(position),
								0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly or, with no bound cache service, through a DELETE
			// intent.
			case DELETE_FROM_CACHE_MENU_GROUP:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						if (null != cacheService) {
							cacheService.deleteCached(audioItem.getUri());
							break;
						}
						Intent intent1 = new Intent(
								"com.fenviren.juzamma.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent1.putExtra(
								"com.fenviren.juzamma.extra.FROM_URI",
								audioItem.getUri());
						startService(intent1);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the controls, restores saved state and starts getting the playlist. If the manager is
	 * idle, an expandable playlist is loaded from its saved file and a plain one is built here
	 * from the resource arrays. If the manager is busy, only the flags and the progress display
	 * are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated
						.findViewById(R.id.track_title);
				if (null != trackTitle) {
					// A colour string that fails to parse leaves the layout's colour.
					try {
						trackTitle.setTextColor(ColorParser
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleIndicatorView = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setOnClickListener(this);
		}
		View repeatIndicatorView = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = ActivityIntents.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityIntents.setupActionBar(actionBar, false,
					actionBarHelper.shouldUseHomeAsUp(this, "list"));
			ActivityIntents.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		// pendingInfo is true when the info dialog was showing or a lookup was pending, and it
		// makes the load ask for max age 0.
		boolean pendingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_KEY);
			pendingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				pendingInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y_KEY,
					0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState
					.getBoolean(START_PROGRESS_ON_READY_KEY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		// start loading the playlist in the background
		pendingSync = false;
		// The results of the load arrive at the playlist receiver, which onStart registers.
		if (!Audio138202_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio138202_track_types,
							R.array.Audio138202_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, after recreation with the info dialog open the max age is 0;
				// otherwise it is one day.
				loadPlaylist(showingTrackInfo || pendingInfo ? 0
						: DEFAULT_MAX_AGE);
			} else {
				playlist = new PlaylistExpander(this)
						.setId(PLAYLIST_NAME)
						.addTracks(
								this,
								R.array.Audio138202_track_files,
								R.array.Audio138202_track_titles,
								R.array.Audio138202_track_descriptions,
								R.array.Audio138202_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(
								getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// Saved state already holds these flags; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio138202_track_types,
								R.array.Audio138202_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio138202_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.notifyCreate(
				this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.applyTheme(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Items are added with the row position as their id, and onContextItemSelected adds listOffset
	 * again. Nothing is added when the index is not valid for the playlist.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(
						TRACK_INFO_MENU_GROUP,
						adapterMenuInfo.position,
						ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs a phone radio; the others do not.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(
						RINGTONE_MENU_GROUP,
						adapterMenuInfo.position,
						ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
						NOTIFICATION_MENU_GROUP,
						adapterMenuInfo.position,
						ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
						ALARM_MENU_GROUP,
						adapterMenuInfo.position,
						ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						SHARE_MENU_GROUP,
						adapterMenuInfo.position,
						ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The track info dialog keeps its view in trackInfoView for onPrepareDialog to fill;
	 * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog with its own cancel listener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogs
					.createDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater
					.from(this).inflate(
							R.layout.audio_track_info,
							null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
							android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(
							new DialogCancelListener(this))
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pdialog = new ProgressDialog(
					this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(
					new LoadCancelListener(this));
			dialog = pdialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, from the state at menu creation. The refresh
	 * item is kept only when needRefreshAction is set, and progress deferred by
	 * showRefreshProgress is shown here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = null;
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item
						.getActionProvider();
				if (null != shareProvider) {
					shareProvider
							.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running lookup and drops the service reference and the frosting drawables.
	 */
	@Override
	protected void onDestroy() {

		ActivityLifecycleHelper.notifyDestroy(this);

		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	/**
	 * Negative indexes are skipped; the superclass is called either way.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		int trackPosition = position + listOffset;
		if (trackPosition >= 0) {
			playTrackAt(trackPosition);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Shuffle items stay unhandled, so they also reach ActivityIntents.handleOptionsItem. Repeat
	 * items count as handled only with a playlist. status is null, so no toast is shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String status = null;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so refreshList can restore it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, status);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, status);
			break;
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(RepeatMode.OFF, status);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ONE_TRACK, status);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ALL_TRACKS, status);
				handled = true;
			}
			break;
		// Answers with the no-current-track toast in every case.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			handled = ActivityIntents.handleOptionsItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The list position is stored on every pause.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.notifyPause(this);
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the title and five optional sections, hiding a section's heading,
	 * line and text when its value is empty. For the progress dialog, starts the lookup for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(
			int id,
			Dialog dialog) {

		super.onPrepareDialog(
				id,
				dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView
						.findViewById(R.id.album_heading);
				lineView = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView
						.findViewById(R.id.year_heading);
				lineView = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroller gets a ScrollRunnable posted to its queue once the
						// description is set.
						ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new ScrollRunnable(
									this, scroller));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams read stream metadata, and a URI equal to lastBadHtml gets empty info at
			// once. Assets are opened from the APK, and other tracks go to RemoteTrackTask.
			// Without a pending item, ShowTrackInfoErrorTaskCopy is posted.
			if (null != pendingTrackItem) {
				final AudioItem item = pendingTrackItem;
				if (item.getTrackType().isLiveStream()) {
					if (isNewBadHtml(item.getUri())) {
						pendingTrackItem = item;
						ItemLoadListenerCopy callback = new ItemLoadListenerCopy(
								this,
								item);
						MetadataLoader metadataLoader = new MetadataLoader(
								callback);
						// The loader is stored before it runs, so onStop and onDestroy can cancel
						// it.
						trackInfoLoader = metadataLoader;
						metadataLoader.execute(new String[] { item.getUri() });
					} else {
						applyTrackInfo(
								item,
								LoadedTrack.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallbackCopy callback = new TrackInfoCallbackCopy(
							this,
							item);
					if (item.isAsset()) {
						// A dialog restored before the playlist is back waits for the playlist receiver.
						if (playlist == null) {
							// This leaves pendingTrackItem set and trackInfoLoader null, which is
							// the state the playlist receiver checks before recreating this
							// dialog.
							return;
						}
						AssetDescriptorLoader assetLoader = new AssetDescriptorLoader(
								callback);
						trackInfoLoader = assetLoader;
						try {
							String filename = item.getUri();
							String folder = playlist.getFolder();
							// A non-empty folder is prefixed; for example, folder audio and URI
							// a.mp3 open audio/a.mp3.
							if (null != folder && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(filename);
							assetLoader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// An asset that cannot be opened clears the lookup state and shows the
							// item without its info through the handler.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ResetTrackInfoTaskCopy(
										this, item));
							}
						}
					} else {
						RemoteTrackTask task = new RemoteTrackTask(callback);
						trackInfoLoader = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new ShowTrackInfoErrorTaskCopy(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlayOrder shuffleMode = getShuffleMode();
				int checkId = shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(checkId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					checkId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(checkId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: an EXPANDED status expands again, and a SAVED one reloads
	 * with the one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.notifyRestart();
			PlaylistStatus status = Audio138202_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE);
			}
		}
	}

	/**
	 * The list state is kept until onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(
			Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState
				.getParcelable("listState");
	}

	/**
	 * Applies the restored list state once, then drops it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.notifyResume(this);
	}

	/**
	 * Marks that the instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the pending lookup item, the info dialog texts and scroll offset, the
	 * progress and refresh flags, and the title.
	 */
	@Override
	public void onSaveInstanceState(
			Bundle outState) {

		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Without a pending item the key is absent, so onCreate reads null.
		if (null != pendingTrackItem) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise onCreate falls
		// back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView
					.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_ON_READY_KEY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the service with a START intent when no bind is live or pending, and registers each of
	 * the three receivers once. It then refreshes the controls, which leaves the seek bar disabled
	 * while no service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.notifyStart(this);
		ActivityIntents.applyActionBarTheme(
				getSupportActionBar(),
				themeIndex);
		// streamingMode is refreshed from the podcast preferences on every start.
		streamingMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.fenviren.juzamma.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.fenviren.juzamma.extra.PLAYER_TYPE",
					0);
			bindService(
					intent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenviren.juzamma.broadcast.STATE_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio138202$AudioServiceReceiver(this);
			if (null != audioServiceReceiver) {
				registerReceiver(
						audioServiceReceiver,
						filter);
			}
		}

		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter(
					"com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenviren.juzamma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio138202$SetRingtoneReceiver(this);
			if (null != ringtoneReceiver) {
				registerReceiver(
						ringtoneReceiver,
						filter);
			}
		}
		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter(
					"com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenviren.juzamma.Audio138202.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio138202$PlaylistManagerReceiver(this);
			if (null != playlistManagerReceiver) {
				registerReceiver(
						playlistManagerReceiver,
						filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels a
	 * running lookup, unbinds, unregisters the receivers and clears the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Audio138202_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		// Unbinds a completed connection or a pending one.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Stopped, so that the updater does not take the title again before the next start.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped, so updatePlaybackUi and setTrackTitle look them up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.notifyStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
