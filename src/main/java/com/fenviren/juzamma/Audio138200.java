/*
 * In onStart it binds AudioService and AudioCacheService and registers three receivers that call
 * back into its package-private fields and methods; onStop unbinds, unregisters and drops cached
 * views. The playlist is either built in place from the Audio138200 resource arrays or, when those
 * arrays mark it expandable, passed to and from the manager through its static current-playlist
 * slot. The track info dialog runs in two steps: a progress dialog starts a loader for
 * pendingTrackItem, and the loader's result is stored by applyTrackInfo and shown in
 * DIALOG_TRACK_INFO. List scroll position, dialog contents and status text survive recreation
 * through the saved instance state.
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

/**
 * List screen for one fixed playlist. It drives AudioService through start intents and keeps the
 * shuffle and repeat modes in the shared "com.fenviren.juzamma.AudioActivity" preferences.
 * Playlist loading, expanding and saving run in Audio138200_PlaylistManager, which reports back
 * through broadcasts.
 */
public class Audio138200 extends SherlockListActivity implements View.OnClickListener
{
	// Menu item groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Group ids tell onContextItemSelected which action an item stands for, while the item id
	 * carries the row position; onCreateContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_PLAY_ON_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_NO_PLAY = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_START_PLAYBACK = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE_CACHED = 19;
	
	// Dialogs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * These are package-private so the playlist receiver can recreate DIALOG_GETTING_TRACK_INFO
	 * once the playlist arrives.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Each key pairs a put in onSaveInstanceState with a get in onCreate or
	 * onRestoreInstanceState; a key missing from the bundle reads back as null, false or 0.
	 */
	private static final String LISTVIEW_STATE = "listState";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/// The theme id, looked up in onCreate() if not yet set
	int themeId = -1;
	
	/**
	 * It is static, so one helper serves every instance of this screen.
	 */
	private static ActionBarHelper sActionBarHelper = new ActionBarHelper();
	/**
	 * Set in onCreate or restored from the bundle; it decides whether onRestart reloads and
	 * whether onStop saves through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until it is built in onCreate or delivered by the playlist receiver; most helpers check
	 * for null before using it.
	 */
	Playlist playlist;
	/**
	 * Read by updateListAdapter, which plays track 0 at most once while it is true and then clears
	 * it; onCreate starts it at false.
	 */
	boolean needsInitialSync;

	/// List position
	private Parcelable listState;
	/// Offset to the start of the list
	private int playlistOffset;
	
	// Audio content type support
	private PlaybackMode streamType = PlaybackMode.STREAM;
	
	/// "Refresh" icon on the ActionBar
	private MenuItem refreshMenuItem;
	/**
	 * Whether to show a progress indicator in the refreshMenuItem when it becomes
	 * active
	 */
	private boolean progressPending;
	/// Whether the Refresh action is even appropriate
	private boolean needRefreshAction;
	
	/// A Toast that is re-used for status messages
	private Toast statusToast = null;
	
	//
	// Resource management
	//
	private CacheSyncTaskAlt cacheSyncTask;
	
	//
	// Services
	//
	AudioService audioService;
	/**
	 * Together with bindingInProgress this keeps onStart and playTrack from binding twice; onStop
	 * unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean bindingInProgress = false;
	
	//
	// Service support
	//
	AudioCacheService audioCacheService;
	
	//
	// Context menu options
	//
	
	/// Whether to integrate with "Set as ringtone" (performed in a Service)
	private boolean ringtoneEnabled = true;
	/// Whether to integrate with "Set as notification"  (performed in a Service)
	private boolean notificationSoundEnabled = true;
	/// Whether to integrate with "Set as alarm"  (performed in a Service)
	private boolean alarmSoundEnabled = true;
	/// Whether to integrate with "Share"
	private boolean shareEnabled = true;
	/// Whether to show a "Share" action on the ActionBar
	private boolean showShareAction = true;
	
	/// The playlist item whose track info is being loaded
	AudioItem pendingTrackItem;
	/// Task for loading the track info
	TrackInfoTask trackInfoTask;
	/// The last stream location whose status page was missing or bad, to avoid redundant queries
	volatile String lastBadHtml;
	
	// Track info dialog controls
	private View trackInfoView;
	/// Contains the currently-selected track name, or another status message
	String statusText;
	/**
	 * Cached by setTrackTitle. onStop and playTrack null it so the next lookup finds the view
	 * again and updateSeekBar takes a fresh title from the service.
	 */
	private TextView trackTitleView;
	private ImageView backgroundView;
	
	//
	// Broadcast listeners
	//
	private Audio138200$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is null while unregistered; onStart creates and registers one only when its
	 * field is null, and onStop unregisters and nulls it.
	 */
	private Audio138200$SetRingtoneReceiver setRingtoneReceiver;
	private Audio138200$PlaylistManagerReceiver playlistManagerReceiver;
	
	//
	// Track info
	//
	String trackInfoTitle;
	/**
	 * The track info strings are filled by applyTrackInfo, saved and restored across recreation,
	 * and read by onPrepareDialog; an empty or null value hides that section of the dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState only while the dialog shows;
	 * when restored it defaults to 0.
	 */
	int trackInfoScrollY;
	/// Whether the track info dialog is currently being displayed
	boolean showingTrackInfo;
	
	//
	// Media controls
	// 
	SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime, so stopProgressIndicator does nothing until a time has
	 * been set once.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;

	/// Progress indicator for the playback time
	LoadingIndicator progressIndicator = new LoadingIndicator(new BlinkRunnable2(this));
	/// Updates the seek bar periodically during playback
	Runnable progressUpdater = new ProgressUpdateRunnable(this);
	
	/**
	 * A no-argument Handler posts to the looper of the thread that constructs the activity, so the
	 * track info runnables run on the main thread.
	 */
	private final Handler mainHandler = new Handler();
	
	boolean blinkVisible = false;
	
	private static boolean keepScreenOnFlag = true;

	/**
	 * Filled from the default display in onCreate; it keeps -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/** Whether we are expecting a configuration change */
	private boolean configChanging;
	
	boolean cacheBound;
	
	AudioCache pendingInfoTask;

	/**
	 * The same connection object is passed to bindService in onStart and playTrack and to
	 * unbindService in onStop, which must match for the unbind to find the binding.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	
	/**
	 * Bound on every onStart without a flag and unbound on every onStop, so the two calls stay
	 * paired.
	 */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
		
	//	
	// Activity overrides
	//
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onBackPressed() {
		// The helper is notified before the superclass handles the key and finishes the activity.
		ActivityLifecycleHelper.notifyBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		// Views are told apart by id; a null view and any unknown id do nothing.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist and reloaded first, so TRACK_INDEX refers
					// to this list; without a playlist, index 0 is sent. Nothing happens until the
					// service is bound.
					audioService.setPlaylist(playlist);
					audioService.reloadPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list it moves tracks itself; otherwise only the
				// local current index moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					// We need to update the icon for the current track
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					// We need to update the icon for the current track
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box) {
				// The toggle starts from the stored preference value, not from the playlist's own
				// order, so it flips whatever the indicator shows.
				PlayOrder playOrder = getPlaylistMode();
				if (playOrder == PlayOrder.SEQUENTIAL)
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Returns true for any handled group. An item id of -1 or an unknown group goes to the
        // superclass instead.
        boolean ret = true;
        int position = item.getItemId();
        if (position != -1) {
        	// The id holds the raw row position, so adding the offset yields the playlist index;
        	// for example, row 3 with an offset of 0 is item 3.
        	position += playlistOffset;
        	int type = item.getGroupId();
        	switch (type) {
        		case CONTEXT_GROUP_RINGTONE:
                    // Each feature flag is checked again here as well as when the menu is built,
                    // so a cleared flag turns the item into a no-op.
                    if (ringtoneEnabled)
                    	startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
    				break;
        		case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled)
                    	startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    				break;
        		case CONTEXT_GROUP_ALARM_SOUND:
        			if (alarmSoundEnabled)
        				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
    				break;
        		case CONTEXT_GROUP_SHARE:
        			if (shareEnabled) {
        				Intent shareIntent = null;
        				if (playlist != null) {
        					AudioItem audioItem = playlist.getItem(position);
        					if (audioItem != null) {
                				String body = buildNowPlayingText(audioItem);
                				// When the built body is empty, falls back to listening_to filled
                				// from ActivityIntents.getAppName(this, themeId).
                				if (body.length() == 0)
                					body = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeId));
                				shareIntent = new Intent(Intent.ACTION_SEND);
                				shareIntent.setType("text/plain");
                				shareIntent.putExtra(Intent.EXTRA_TEXT, body); 
        					}
        					else
        						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        				}
        				else
        					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				if (shareIntent != null)
        					startActivity(shareIntent);        				
        			}
    				break;
        		case CONTEXT_GROUP_SHOW_TRACK_INFO: {
        			if (playlist != null) {
	        			AudioItem playlistItem = playlist.getItem(position);
	        			if (playlistItem != null) {
			    			// pendingTrackItem must be set before showDialog, because
			    			// onPrepareDialog reads it to choose and start the loader.
			    			pendingTrackItem = playlistItem;
			    			showDialog(DIALOG_GETTING_TRACK_INFO);
	        			}
    				}
        			break;
        		}
        		case CONTEXT_GROUP_START_PLAYBACK: {
        			playTrack(position);
        			break;
        		}
        		case CONTEXT_GROUP_PLAY: {
        			playTrack(position);
        			break;
        		}
        		case CONTEXT_GROUP_PAUSE: {
        			if (audioService != null && playlist != null) {
		        		// Pause, stop and reset act only when the service holds this playlist and
		        		// playlist.isCurrentIndex(position) holds; otherwise they do nothing.
		        		boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		        		if (isCurrentTrack) {
		        			audioService.reloadPlaylist();
		        			audioService.setPlayWhenReady(true);
		        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    				startService(intent);
		        		}
        			}
        			break;
        		}
        		case CONTEXT_GROUP_STOP: {
        			if (audioService != null && playlist != null) {
	        			boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		        		if (isCurrentTrack) {
		        			audioService.reloadPlaylist();
		        			audioService.setPlayWhenReady(true);
		        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    				startService(intent);
		        		}
        			}
        			break;
        		}
        		case CONTEXT_GROUP_RESET: {
        			if (audioService != null && playlist != null) {
        				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
    					// Example: for the current track the service seeks to 0 and any cached
    					// position is reset; for another track only the cache entry is reset;
    					// without a cache service and not the current track, nothing changes and
    					// the list is left alone.
    					boolean needUpdate;
    					if (isCurrentTrack) {
    						audioService.reloadPlaylist();
    						audioService.setPlayWhenReady(true);
    						audioService.seekTo(0);
        					if (audioCacheService != null)
        						audioCacheService.setPosition(playlist.getUri(position), 0);
        					needUpdate = true;
    					}
    					else if (audioCacheService != null) {
    						audioCacheService.setPosition(playlist.getUri(position), 0);
    						needUpdate = true;
    					}
    					else
    						needUpdate = false;
    					if (needUpdate) {
    			            BaseAdapter adapter = (BaseAdapter)getListAdapter();
    			            if (adapter != null)
    			            	adapter.notifyDataSetChanged();
    					}
        			}
        			break;
        		}
        		case CONTEXT_GROUP_PLAY_ON_DOWNLOAD: {
        			if (playlist != null) {
        				AudioItem audioItem = playlist.getItem(position);
        				// Downloads only when isCacheable() holds and isLiveStream() does not. The bound cache
        				// service is called directly; otherwise the same request goes out as a
        				// DOWNLOAD start intent with AUTOPLAY true.
        				if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
        	        		// The last startDownload argument matches the AUTOPLAY extra of the
        	        		// fallback intent: true here and false in the download-only case.
        	        		if (audioCacheService != null)
        	        			audioCacheService.startDownload(audioItem.getUri(), false, true);
        	        		else {
	        					Intent intent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        					intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
	        					intent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", true);
	        					startService(intent);
		                	}
        				}
        			}
        			break;
        		}
        		case CONTEXT_GROUP_DOWNLOAD_NO_PLAY: {
        			if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(position);
	        			if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
		                	if (audioCacheService != null)
		                		audioCacheService.startDownload(audioItem.getUri(), false, false);
		                	else {
		                		Intent intent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                		intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
		                		intent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
		                		startService(intent);
		                	}
	        			}
        			}
        			break;
        		}
        		case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
        			// Cancelling needs the bound cache service; unlike download and delete, it has
        			// no start-intent fallback.
        			if (playlist != null && audioCacheService != null) {
	        			AudioItem audioItem = playlist.getItem(position);
	        			if (audioItem != null) {
	        				String location = audioItem.getUri();
	        				audioCacheService.cancelDownload(location);	
	        			}
    				}
        			break;
        		}
        		case CONTEXT_GROUP_DELETE_CACHED: {
        			if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(position);
	        			if (audioItem != null) {
	        				// Like the download cases, deletion falls back to a DELETE start
	        				// intent when the cache service isn't bound.
	        				if (audioCacheService != null)
	        					audioCacheService.deleteCached(audioItem.getUri());
	        				else {
	        					Intent intent = new Intent("com.fenviren.juzamma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        					intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
	        					startService(intent);
	        				}
	        			}
    				}
        			break;
        		}
            	default: {
               		ret = super.onContextItemSelected(item);
           			break;
               	}
        	}        	
        }
        else
        	ret = super.onContextItemSelected(item);
		return ret;
    }
    
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.audio_list);
        
		// The stub is optional in the layout; when present, inflating it replaces it with the
		// music_controls views.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // With View.NO_ID the inflated controls keep the ids from their own layout, which
	        // the findViewById calls below rely on.
	        stub.setInflatedId(View.NO_ID);
	        View inflatedView = stub.inflate();
	        if (inflatedView == null)
	        	stub.setVisibility(View.GONE);
	        else {
	        	TextView textView = (TextView)inflatedView.findViewById(R.id.track_title);
	        	if (textView != null) {
		            try {
		                // ColorParser.parseColor signals a bad string with
		                // IllegalArgumentException, which is caught so the title keeps its layout
		                // color.
		                int textColor = ColorParser.parseColor("#bebebe");
		                textView.setTextColor(textColor);
		            } catch (IllegalArgumentException e) {
		            }
	        	}
	        }
		}
		
		// The buttons are cached in fields so updatePlayPauseButtons can toggle them later without
		// looking them up again.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		
        if (themeId == -1)
            themeId = ActivityIntents.getThemeIndex(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityIntents.setupActionBar(actionBar, false, sActionBarHelper.shouldUseHomeAsUp(this, "list"));
	        ActivityIntents.applyTheme(this, actionBar, themeId);
	    }

        ListView lv = getListView();
        // This makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(lv);
		
        // Semi-transparent frosting over the background
        View backgroundPainter = findViewById(R.id.background_frosting);
        if (backgroundPainter != null) {
            backgroundPainter.setBackgroundColor(0x7f333333);
        }
        
        // This becomes true when a pending track info request was saved, so the playlist load
        // below must not wait for a cached copy.
        boolean showTrackInfo = false;
		// Restored status text is shown again through setTrackTitle, which also stores it back in
		// statusText.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		needsInitialSync = false;
		// When the manager isn't busy, an expandable playlist is loaded from its saved file with a
		// maximum age of 0 while a track info dialog is being restored, or 86400000 ms (24 hours)
		// otherwise. A fixed playlist is built here and shown at once.
		if (!Audio138200_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if the playlist is editable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio138200_track_types, R.array.Audio138200_track_files);
			if (playlistExpandable) {
    			needRefreshAction = true;
    			loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
			}
			else {
	    		// The id string matches the one used in expandPlaylist, and the modes come from
	    		// the stored preferences.
	    		playlist = new PlaylistExpander(this)
	        		.setId("Audio138200/playlist_599788_417767_138200")
	        		.addTracks(this, R.array.Audio138200_track_files, R.array.Audio138200_track_titles, R.array.Audio138200_track_descriptions, R.array.Audio138200_track_types)
					.setBuildMode(PlaylistBuildMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClassName(getClass().getName())
					.build();
        		updateListAdapter(lv);
			}
		}
		else {
			// While the manager is still loading or expanding, the playlist arrives later through
			// the receiver; only a fresh start recomputes the flags, and a restored instance keeps
			// its saved ones.
			if (savedInstanceState == null) {
    			// See if the playlist is editable
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio138200_track_types, R.array.Audio138200_track_files);
    			needRefreshAction = playlistExpandable;	
			}
			if (Audio138200_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// allow volume keys to set music volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityLifecycleHelper.notifyCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        ThemeHelper.applyTheme(this);
        
        // The rotation is read once per creation; a null display leaves it at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items use the raw row position as item id, and onContextItemSelected adds playlistOffset
        // back. Nothing is added unless playlist.isValidIndex holds for the adjusted position.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem playlistItem = playlist.getItem(position);
	        if (playlistItem != null)
	            menu.setHeaderTitle(playlistItem.getTitle());
	        else
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (playlistItem != null) 
				menu.add(CONTEXT_GROUP_SHOW_TRACK_INFO, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
	        // Offered only when hasPhoneRadio() returns true, which is when the device reports a
	        // phone type other than NONE or has no TelephonyManager.
	        if (ringtoneEnabled && hasPhoneRadio()) {
	        	menu.add(CONTEXT_GROUP_RINGTONE, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundEnabled)
	        	menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
	        if (alarmSoundEnabled)
	        	menu.add(CONTEXT_GROUP_ALARM_SOUND, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
	        if (shareEnabled)
	        	menu.add(CONTEXT_GROUP_SHARE, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
        }
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its fields; each creation replaces it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickHandler(this))
					.setOnCancelListener(new PlaybackCancelHandler(this))
					.create();
				
				dialog = alert;
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// An indeterminate progress dialog is shown while onPrepareDialog's loader runs;
				// cancelling it goes to TaskCancelHandler.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TaskCancelHandler(this));
				dialog = progressDialog;
				break;
			}
			case DIALOG_ABOUT: {
				dialog = AboutDialogs.createDialog(this);
				break;
			}
			default:
				// Unknown ids go to the superclass, which can return null.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built when the menu is created, so it names the track
        // that was current at that moment; setShareIntent is called nowhere else in this class.
        if (showShareAction) {
	        MenuItem menuShare = menu.findItem(R.id.share);
	        if (menuShare != null) {
	        	ShareActionProvider actionProvider = (ShareActionProvider)menuShare.getActionProvider();
	        	if (actionProvider != null) {
	        		actionProvider.setShareHistoryFileName("share_history.xml");
	        		actionProvider.setShareIntent(buildShareIntent());
	        	}
	        }
        }
        else
        	menu.removeItem(R.id.share);
        
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // Only with the refresh action is the item kept; a showRefreshProgress call made before
        // the menu existed set progressPending, which is honored here.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); 
		}
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.notifyDestroy(this);
		super.onDestroy();
		
		// Pending track info work is cancelled and its references dropped so no dialog state
		// outlives the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		// With the service reference cleared, any later call into this activity sees no service.
		audioService = null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// A negative adjusted index is ignored, and the superclass still receives the click.
    	int currentOffset = position + playlistOffset; 
    	if (currentOffset >= 0)
    		playTrack(currentOffset);
        super.onListItemClick(l, v, position, id);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// true marks the item as handled here; otherwise ActivityIntents.handleOptionsItem and then the superclass
		// get it. The shuffle items leave it false, so they also pass on.
		boolean handled = false;
		switch (id) {
	        case R.id.stop: {
	        	if (audioService != null) {
	        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	handled = true;
	        	break;
	        }
	        case R.id.refresh: {
    			saveListPosition();
				expandPlaylist();
	            handled = true;
				break;
			}
	        case R.id.share: {
        		startActivity(buildShareIntent());
	            handled = true;
        		break;
        	}
	        case R.id.shuffle_mode_on: {
	        	setShuffleMode(PlayOrder.SHUFFLE, null);
	        	break;
	        }
	        case R.id.shuffle_mode_off: {
	        	setShuffleMode(PlayOrder.SEQUENTIAL, null);
	        	break;
	        }
	        case R.id.repeat_mode_off: {
	        	// The repeat items count as handled only with a playlist; without one they fall
	        	// through to ActivityIntents and the superclass.
	        	if (playlist != null) {
		        	setRepeatMode(RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        	break;
	        }
	        case R.id.repeat_mode_single: {
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        	break;
	        }
	        case R.id.repeat_mode_all: {
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        	break;
	        }
	        case R.id.goto_current_track: {
				// This screen always answers this item with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
	        }
	        default: {
	        	break;
	        }
	    }
	    return handled || ActivityIntents.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.notifyPause(this);
		super.onPause();
		// The scroll position, playback state and current index are saved on every pause;
		// updateListAdapter restores only the scroll values.
		saveListPosition();

		configChanging = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each of the five sections shows its heading, divider line and text together only
			// when its field is non-empty, and hides all three otherwise; an empty title falls
			// back to track_has_no_title.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleView.setText(trackInfoTitle);
						else
							titleView.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							
							// The scroll is posted to the scroll view rather than applied here, so
							// it runs after this preparation returns and the new text is in place.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new ScrollToRunnable(this, scrollView));
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem playlistItem = pendingTrackItem;
				if (playlistItem != null) {
	    			// For live streams (isLiveStream()), the query is skipped when this location's
	    			// status page was the last bad one, and LoadedTrack.empty() is posted instead;
	    			// applyTrackInfo treats that value like null.
	    			boolean isLiveStream = playlistItem.getTrackType().isLiveStream();
	    			if (isLiveStream) {
	    				// Only query again if this location's status page was not the last bad one
	    				String trackUrl = playlistItem.getUri();
	    				if (isNewBadHtml(trackUrl)) {
	    					pendingTrackItem = playlistItem;
	    					AudioErrorListener callback = new AudioErrorListener(this, playlistItem);
	    					MetadataLoader task = new MetadataLoader(callback);
	    					trackInfoTask = task;
	    					// The loader gets the stream URI; its result reaches postTrackInfo
	    					// through the callback.
	    					task.execute(new String[] { playlistItem.getUri() });
	    				}
	    				else {
	    					postTrackInfo(playlistItem, LoadedTrack.empty());
	    				}
	    			}
	    			else {
	    				// Audio is not a live stream
	    				pendingTrackItem = playlistItem;
	    				TrackInfoLoadListener callback = new TrackInfoLoadListener(this, playlistItem);	    				
	    				// Assets are opened through the asset manager, with the playlist folder
	    				// prepended; for example, "song.mp3" in folder "audio" opens
	    				// "audio/song.mp3".
	    				if (playlistItem.isAsset()) {
	    					// A dialog restored before the playlist is back waits for the playlist receiver.
	    					if (playlist == null) {
	    						return;
	    					}
	    					AssetDescriptorLoader task = new AssetDescriptorLoader(callback);	    					
	    					trackInfoTask = task;
	    					try {
	    						String location = playlistItem.getUri();
	    						String baseDir = playlist.getFolder();
	    						if (baseDir != null && !"".equals(baseDir))
	    							location = baseDir + "/" + location;
	    						// If the asset cannot be opened, the task and pending item are
	    						// cleared and a fallback runnable is posted, so the dialog still
	    						// finishes.
	    						task.execute(getAssets().openFd(location));
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    						trackInfoTask = null;
	    						pendingTrackItem = null;
	    						if (mainHandler != null)
	    							mainHandler.post(new FallbackTrackInfoRunnable(this, playlistItem));
	    					}
	    				}
	    				else {
	    					// Other non-stream items are loaded from their URI by a remote task.
	    					RemoteTrackTask streamTask = new RemoteTrackTask(callback);
	    					trackInfoTask = streamTask;
	    					streamTask.execute(playlistItem.getUri());
	    				}
	    			}
				}
				else if (mainHandler != null) {
					mainHandler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (menuShuffleMode != null) {
			SubMenu subMenu = menuShuffleMode.getSubMenu();
			if (subMenu != null) {
				// The checked submenu items follow the stored preferences, the same source as the
				// indicators.
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuRepeatMode != null) {
			SubMenu subMenu = menuRepeatMode.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();				
				int repeatModeId;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					// Any other value checks the Off item.
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(repeatModeId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED one reloads with a one-day maximum age, and any other status leaves the playlist
		// alone.
		if (playlistExpandable) {
			ActivityLifecycleHelper.notifyRestart();
			PlaylistStatus fileStatus = Audio138200_PlaylistManager.readStatus(this);
			if (fileStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (fileStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is kept until onResume applies it and clears it, so a later resume does
		// not jump back to it.
		listState = savedInstanceState.getParcelable(LISTVIEW_STATE);
	}
			
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.notifyResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag marks a configuration change in progress; onPause resets it.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is also kept in the field, so a resume without recreation can still
		// restore it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LISTVIEW_STATE, listState);		
		// The pending item is saved only while a lookup is running, and its presence makes
		// onCreate restart the lookup.
		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the track info dialog shows; otherwise the key is
		// absent and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.notifyStart(this);
        ActivityIntents.applyActionBarTheme(getSupportActionBar(), themeId);
		// The playback mode is read from preferences on every start.
		streamType = PodcastPreferences.getPlaybackMode(this);
		// The service is bound only when neither bound nor binding; BIND_AUTO_CREATE starts it if
		// needed.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.fenviren.juzamma.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, matching the unguarded unbind
		// in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// All three receivers use CATEGORY_DEFAULT and are registered only while the activity is
		// started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.juzamma.broadcast.STATE_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenviren.juzamma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio138200$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenviren.juzamma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio138200$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenviren.juzamma.Audio138200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio138200$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}       
		
		// The seek bar stays disabled until the service is bound and playing this playlist.
		updateSeekBar();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only for expandable playlists, and not while the manager is
		// already saving or expanding.
		if (playlistExpandable && !Audio138200_PlaylistManager.isSavingOrExpanding(this)) { 		
			savePlaylist();
		}
		// A running cache sync task is cancelled and dropped when the activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A completed or a pending bind is unbound, and the flags reset.
		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		// The cache service is unbound unconditionally, mirroring the bind in every onStart, and
		// its reference is dropped.
		unbindService(cacheServiceConnection);
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so updateSeekBar and setTrackTitle look them up again after
		// the next start. updateSeekBar takes the title from the service only while trackTitleView
		// is null.
		// Stopped, so that the updater does not take the title again before the next start.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.notifyStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	//
	// Helpers
	//
	
	private String buildNowPlayingText(AudioItem playlistItem) {
		// Builds e.g. "Title (Artist, Album, Year)", omitting empty parts and dropping the
		// parentheses when all three are empty, then appends the location when isUriShareable() holds. Without
		// a title, only the location is used. The result is always wrapped in
		// R.string.listening_to, even when empty.
		String body = "";
		if (playlistItem != null) {
			String trackTitle = playlistItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				body = trackTitle;
				String trackArtist = playlistItem.getArtist();
				String trackAlbum = playlistItem.getAlbum();
				String trackYear = playlistItem.getYear();
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Example: title "Song", no artist, album "LP", year "1999" and a URI that can't
				// be shared gives "Song (LP, 1999)" before it is wrapped.
				if (hasArtist || hasAlbum || hasYear) {
					body += " (";
					if (hasArtist) {
						body += trackArtist;
						if (hasAlbum)
							body += ", " + trackAlbum;
						if (hasYear)
							body += ", " + trackYear;
					}
					else if (hasAlbum) {
						body += trackAlbum;
						if (hasYear)
							body += ", " + trackYear;
					}
					else if (hasYear)
						body += trackYear;
					body += ")";
				}
				if (playlistItem.isUriShareable()) {
					if (body.length() > 0)
						body += " ";
					body += playlistItem.getUri();
				}
			}
			else {
				String trackLoc = playlistItem.getUri();
				if (trackLoc != null && trackLoc.length() > 0)
					body = playlistItem.getUri();
			}
		}
		body = getString(R.string.listening_to, body);
		return body;
	}
	
	// Asks SetRingtoneService to set the given playlist item as a ringtone, notification or alarm sound
	private void startSetRingtone(int position, int type) {
		// External storage must be mounted; otherwise the toast names the requested type through
		// getRingtoneTypeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range index yields null here and ends in the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					// Live streams get the live-stream message. The ringtone type is
					// also refused when hasPhoneRadio() returns false.
					if (audioItem.getTrackType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type, and reports back through the actions
						// SetRingtoneReceiver filters.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		// LOAD names the playlist file and maximum age; the outcome arrives at the playlist
		// receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.fenviren.juzamma.Audio138200.PlaylistManager.action.LOAD", null, this, Audio138200_PlaylistManager.class);
		intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138200_playlist.json");	
		intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Sets or resets the playlist adapter
	 * 
	 * @param lv The current ListView; nothing is done if it is null
	 */
	void updateListAdapter(ListView lv) {    	
		if (lv != null) {
			// The first call creates the adapter; later calls only swap its playlist, so the list
			// view keeps its adapter.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio138200));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}
			// These activity-private preferences hold the values saveListPosition wrote,
			// defaulting to row 0 at offset 0.
			SharedPreferences savedPlaylist = getPreferences(MODE_PRIVATE);
			if (savedPlaylist != null) {
				int listIndex = savedPlaylist.getInt("listIndex", 0);
				int listTop = savedPlaylist.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);	
			}
			// Restore playback state if necessary
			if (needsInitialSync && playlist != null && audioService != null) {
				// Starts track 0 when isIdle() holds, or when isActive() holds and the service is not on this
				// list. This runs once, and then the flag is cleared.
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()) {
					playTrack(0);
				}
				else if (audioService.isActive()) {
					if (!playingThisList)
						playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}
	
	//
	// Track info
	//
	
	// Stores the loaded track info for the track info dialog
	void applyTrackInfo(AudioItem playlistItem, LoadedTrack loadedTrack) {
		// LoadedTrack.empty() counts as no stream data, like null. With a non-empty getSongTitle(), the title
		// becomes the item title, a blank line, then getSongTitle(); e.g. "Title\n\nNow" with "\n"
		// separators.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			// The platform line separator joins the title and every status line.
			String lineSeparator = System.getProperty("line.separator");
			if (loadedTrack.getSongTitle().length() > 0)
				trackInfoTitle = playlistItem.getTitle() + lineSeparator + lineSeparator + loadedTrack.getSongTitle();
			else
				trackInfoTitle = playlistItem.getTitle();
			// A non-zero stream status reads online and zero reads offline, followed by listener
			// counts and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
				.append(loadedTrack.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, loadedTrack.getCurrentListeners(), loadedTrack.getUniqueListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, loadedTrack.getPeakListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, loadedTrack.getMaxListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, loadedTrack.getBitrate()))
				.toString();
		}
		else {
			trackInfoTitle = playlistItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so the dialog hides those sections for
		// every loaded track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = playlistItem.getDescription();
	}
	
	// Posts the loaded track info to the main thread
	void postTrackInfo(final AudioItem playlistItem, final LoadedTrack loadedTrack) {
		// The task and pending item are cleared before posting, so a state save after this point
		// does not restart the lookup.
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (mainHandler != null) {
			QueueItemStartRunnable runnable = new QueueItemStartRunnable(this, playlistItem, loadedTrack);
			mainHandler.post(runnable);
		}
	}	

	//
	// Shuffle mode
	//
	
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (playOrder) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}								
		}
	}
	
	private void setShuffleMode(PlayOrder playOrder, String msg) {
		if (playlist != null) {
			// SHUFFLE also calls shuffle() on the local list. The service list gets shuffle() too, unless hasSameOrder()
			// holds for it against the local list; with no local list, it always does.
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();			
		}
		updateShuffleIndicator(playOrder);
		// The order is stored under PLAYLIST_MODE, which getPlaylistMode reads; commit writes it
		// before returning.
		SharedPreferences savedPlaylist = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
		if (savedPlaylist != null) {
			SharedPreferences.Editor editor = savedPlaylist.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		// The options menu passes null, so only the indicator tap shows a toast.
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	//
	// Repeat mode
	//
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				}								
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		// Unlike shuffle, repeat goes through the service's own setter, which is called even when
		// no local playlist exists.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences savedPlaylist = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
		if (savedPlaylist != null) {
			SharedPreferences.Editor editor = savedPlaylist.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	// Shows the stored shuffle and repeat modes in the indicators
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	// Media controls
	//
		
	/// The play and pause buttons, if we can show them separately
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	void updatePlayPauseButtons(boolean playing) {		
		// Example: playing true while the service holds another list counts as not playing, so the
		// play button shows and pause hides.
		boolean serviceIsPlaying = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null) {
			if (serviceIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (serviceIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	// Whether the given track has been downloaded to the audio cache
	boolean isTrackCached(String location) {
		// False without the cache service or with an empty location; otherwise checks on disk for
		// the file path from getFilePath(location).
		return audioCacheService != null && location != null && location.length() > 0 && new File(audioCacheService.getFilePath(location)).exists();
	}
	
	// Whether the given location differs from the last one whose status page was bad
	boolean isNewBadHtml(final String trackLocation) {
		return (trackLocation != null && !trackLocation.equals(lastBadHtml));
	}
	
	void playTrack(int position) {
		// The current index is set before the service reloads, so the reloaded list starts at the
		// chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The position indexes the adapter, which holds the same playlist.
		AudioItem targetItem = (AudioItem)getListAdapter().getItem(position);
		if (targetItem != null) {
			if (audioService != null) {
				// Update the Service with the current playlist
				audioService.setPlaylist(playlist);
				audioService.reloadPlaylist();
				audioService.setPlayWhenReady(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar take the new
				// now-playing text from the service.
				trackTitleView = null;
				// Bind to the Service if not yet bound
				if (!serviceBound) {
					// Without a binding, the play intent itself is used to bind; once bound, the
					// seek bar is refreshed directly.
					bindingInProgress = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	// Hands the given playlist to the Service, carrying over its current track and state
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepareComparison();
				// The index is carried over only when the service list is not the activity's
				// playlist. The early return when oldPlaylist.isSamePlaylist(newPlaylist) is false leaves the
				// service untouched.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// Example: the service list had index 4, but its current item is now at index
					// 6 of the new list, so indexOf returns 6 and the new list continues from
					// there.
					int oldIndex = oldPlaylist.getCurrentIndex();
					// If the old index is -1 or its item differs from the service's current item
					// getCurrentItem(), the item is looked up in the new list, first as an item, then by its
					// getUri() string; -1 means not found.
					if (oldIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = newPlaylist.indexOf(currentItem);
							if (oldIndex == -1)
								oldIndex = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
							oldIndex = -1;
					}
					// Only an index for which newPlaylist.isValidIndex holds is applied.
					if (newPlaylist.isValidIndex(oldIndex))
						newPlaylist.setCurrentIndex(oldIndex);
				}
				// The new list always takes the service's PlaybackState from getPlaybackState() before it is
				// handed over.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			// With no old service playlist, the new list is handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.reloadPlaylist();
		}
	}
		
	//
	// Utility operations
	//
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused so each message replaces the text of the previous one instead of
			// queueing another.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}
	
	private void setTotalTime(String totalTime) {
		// The total time view is found on first use and cached.
		if (totalTimeView == null)
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	private String getRingtoneTypeName(int type) {
		String ret;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ret = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ret = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ret = getString(R.string.alarm_sound);
				break;
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ret;
	}
			
	final void setCurrentTime(String curTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)this.findViewById(R.id.time_current);	
		if (currentTimeView != null)
			currentTimeView.setText(curTime);
	}
	
	// Resets the seek bar and the current time to the start
	void resetSeekBar() {
		// The seek bar may have been dropped in onStop, so it is looked up again here.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	void stopProgressIndicator() {
		// Blinking stops only once the time view is known, and the time is left visible
		// afterwards.
		if (progressIndicator != null && currentTimeView != null) {
			progressIndicator.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startProgressIndicator() {
		if (progressIndicator != null)
			progressIndicator.startBlinking();
	}
	
	final void expandPlaylist() {
        // Read and expand the playlist
		Intent intent = new Intent("com.fenviren.juzamma.Audio138200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio138200_PlaylistManager.class);
		// An empty playlist with this screen's id and the stored modes is placed in the manager's
		// slot; the manager gets the resource array ids and is told to save after expanding.
		Playlist transientPlaylist = new PlaylistExpander(this)
    		.setId("Audio138200/playlist_599788_417767_138200")
    		.setBuildMode(PlaylistBuildMode.AUTOMATIC)
    		.setPlayOrder(getPlaylistMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwnerClassName(getClass().getName())
    		.build();
    	if (transientPlaylist != null) {
			Audio138200_PlaylistManager.setCurrentPlaylist(transientPlaylist);
			intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138200_track_files);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138200_track_titles);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138200_track_descriptions);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138200_track_types);			
			intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138200_playlist.json");
			intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
    		// The spinner is cleared again by the receiver on PLAYLIST_EXPANDED or
    		// ERROR_EXPANDING.
    		showRefreshProgress();
		}
		else {
    		// If nothing was built, the list is redrawn with the current playlist.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		updateListAdapter(getListView());
		}
	}
	
	final void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it can be saved in the instance
		// state and shown again.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		// With preferences present, the stored name or OFF decides; the playlist and the service
		// are consulted only when getSharedPreferences yields null.
		SharedPreferences savedPlaylist = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
		if (savedPlaylist != null)
			repeatMode = RepeatMode.valueOf(savedPlaylist.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
		
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		// Like the repeat mode, the stored name or SEQUENTIAL decides whenever preferences exist.
		SharedPreferences savedPlaylist = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
		if (savedPlaylist != null)
			playOrder = PlayOrder.valueOf(savedPlaylist.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.getPlayOrder();
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = PlayOrder.SEQUENTIAL;
		}
		return playOrder;
	}
		
	private void saveListPosition() {
		// save scroll position
		int   idx = getListView().getFirstVisiblePosition();
		View    v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		SharedPreferences savedPlaylist = getPreferences(MODE_PRIVATE);
		if (savedPlaylist != null) {
			SharedPreferences.Editor editor = savedPlaylist.edit();
			if (editor != null) {
				editor.putInt("listIndex", idx);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The state name and current index are stored under their own keys; this class
					// does not read them back.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		boolean ret;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			// True only when both the service and a local playlist exist and playlist.isSamePlaylist holds for
			// the service's list.
			ret = playlist.isSamePlaylist(serviceList);
		}
		else
			ret = false;
		return ret;
	}
	
	private boolean hasPhoneRadio() {
		boolean hasPhone;
		// Without a TelephonyManager, the device is assumed to have a phone radio.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
			hasPhone = true;
		return hasPhone;
	}
	
	private Intent buildShareIntent() {
		String body = "";
		// While the service reports hasCurrentTrack(), the text is its title (unless that is no_track) plus the
		// item location when isUriShareable() holds. Otherwise the playlist's current item is used when its
		// index is not -1.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				body = getString(R.string.listening_to, trackTitle);
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isUriShareable()) {
				if (body.length() > 0)
					body += " ";
				body += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			body = buildNowPlayingText(playlist.getCurrentItem());
		}
		// Any empty result falls back to listening_to filled from ActivityIntents.getAppName(this,
		// themeId).
		if (body.length() == 0)
			body = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeId));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, body); 
		return shareIntent;
	}
	
	private void showRefreshProgress() {
		// Before the menu exists, the request is remembered in progressPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// The pending flag is cleared too, so a menu created later shows no spinner.
		progressPending = false;
	}
	
	final void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and left unchanged.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int curTime = audioService.getCurrentPosition();
					// A position of -1 shows as 0 and "0:00", and a duration of -1 shows a total
					// of "0:00".
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						setCurrentTime(TimeFormatter.formatTime(curTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.formatTime(totalTime));
					}
					else {
						setTotalTime("0:00");						
					}
					if (audioService.isPlaying()) {
						// Schedules the progress updater 1000 ms out when isPlaying() holds.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener and button states are reset on every call, so each refresh matches
				// the service.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.fenviren.juzamma.Audio138200.PlaylistManager.action.SAVE", null, this, Audio138200_PlaylistManager.class);
		intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138200_playlist.json");
		// The playlist goes into the manager's static slot before SAVE is sent, and the resulting
		// PLAYLIST_SAVED broadcast needs no handling.
		Audio138200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
}
