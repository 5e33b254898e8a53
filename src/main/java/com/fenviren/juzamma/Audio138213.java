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

/**
 * Activity that shows the audio playlist and controls its playback.
 */
public class Audio138213 extends SherlockListActivity 
		implements View.OnClickListener {
	
	/***********************************************************************
	 * static fields
	 ***********************************************************************/
	private static boolean sGuardEnabled = true;
	/**
	 * Shared by every instance. It is only used in onCreate to decide whether the home button acts
	 * as up.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	/***********************************************************************
	 * dynamic fields
	 ***********************************************************************/
	// Saved list position before a configuration change.
	private Parcelable listState;
	
	// Offset added to list positions to get playlist indexes.
	private int listOffset;
	
    // Optional UI elements. These may be null.
	private ImageView backgroundView;
    /**
     * Package-visible so the receivers can reach it. setCurrentTime looks it up lazily, and it
     * stays null if the layout has no such view.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Package-visible for the service receiver. updateSeekBar looks it up again on every call, and
     * onStop sets it to null.
     */
    SeekBar seekBar;
    
    // Whether the next blink shows the current time; each blink flips it.
	boolean blinkVisible;
    /**
     * Set before bindService so that onStart and playTrack do not bind a second time while a
     * connection is pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * playTrack and onStart check this. onStop unbinds only when it is true, then resets it.
     */
    boolean serviceBound = false;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the service receiver
     * compares it with the no_track string.
     */
    String statusText;
	private int lastRotation = -1;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging = false;
	boolean restartPending = false;
    
    // Background loading task.
    TrackInfoTask loadTask;
    
    // Value compared with an item's URI before its metadata is fetched.
	volatile String lastErrorHtml;
	
    // Information about the audio item shown in the track info dialog.
	AudioItem trackInfoItem;
    /**
     * onSaveInstanceState writes this only while the track info dialog is showing. Otherwise the
     * restored value defaults to 0.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    String trackInfoTitle;
    /**
     * Saved and restored across recreation. When it is true in onCreate, the saved playlist is
     * loaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    
    // Signals whether the playlist may be expanded.
    private boolean playlistExpandable;
	/**
	 * Null before the options menu exists, or when the refresh item has been removed.
	 * showRefreshProgress then records refreshPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A progress request made while the menu item was missing. onCreateOptionsMenu replays it, and
	 * hideRefreshProgress drops it.
	 */
	private boolean refreshPending;

    // Status information.
    boolean needsSync;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * One Toast is reused, so a new message replaces the current one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    // Current playlist and services.
	Playlist playlist;
    AudioService audioService;
    AudioCacheService cacheService;
	
    // Pending requests.
	AudioCache pendingLoader;

	// Playback mode read from the preferences.
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	// Which context menu and options menu entries are offered.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
    // Current broadcast listeners.
	private Audio138213$AudioServiceReceiver audioServiceReceiver;
	private Audio138213$SetRingtoneReceiver ringtoneReceiver;
	private Audio138213$PlaylistManagerReceiver playlistManagerReceiver;

	// Handler for executing posted operations on the UI thread.
	private final Handler uiHandler = new Handler();

	// Connection object for binding to the AudioService.
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    
	// Indicator that is started when playback pauses and stopped otherwise.
	LoadingIndicator loadingIndicator = new LoadingIndicator(new BlinkRunnable(this));
	
	// Task that updates the displayed playback position.
	Runnable positionUpdater = new ProgressRunnable(this);
	
	/**
	 * -1 means the theme has not been read yet. onCreate fills it once from ActivityIntents.
	 */
	int defaultTheme = -1;

	/***********************************************************************
	 * methods
	 ***********************************************************************/
	/**
	 * Return a string suitable for displaying in the action message TextView
	 * 
	 * @param item
	 *            The AudioItem this message is about, or null if none.
	 * @return The message to display.
	 */
	private String buildItemTitle(AudioItem item) {
		// Artist, album and year are joined with ", " in that order, and null or
		// empty ones are skipped. Example: title "A", artist "B", year "C" gives "A (B,
		// C)". Without a title only the URI is used, and a null item gives an empty name.
		String title;
		
		if (item != null) {
			title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				/*
				 * Start with the track title.
				 */
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
				boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
				boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
				
				/*
				 * If there is artist, album, or year information, add it
				 * to the title, enclosed in parentheses.
				 */
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				
				/*
				 * Add the item's URI
				 */
				if (item.isUriShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				/* 
				 * There is no track name, so fall back to the item's URI.
				 */
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		
		// Every path, including the empty-name ones, goes through the listening_to format.
		title = getString(R.string.listening_to, title);
		return title;
	}
	
	/**
	 * Sets the specified item as the ringtone for the device
	 * 
	 * @param index The index of the playlist item.
	 * @param type The type of the item, either ringtone, notification,
	 * or alarm
	 */
	private void setAsRingtone(int index, int type) {
		// Checks run in this order, and each failure shows a long toast: storage mounted, playlist
		// present, index valid, item not a live stream, and telephony present when the type is a
		// ringtone. ringtoneTypeName throws IllegalArgumentException for any type other than the
		// three RingtoneManager constants.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} 
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, 
					        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
				        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the folder and the type all travel in the intent; the service
						// does the actual work.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							       Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
	        Toast.makeText(this, 
        		getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 
        		Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeInMilliSecs The maximum age that the playlist can be.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs) {
		// The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The
		// receiver expands the playlist on the latter.
		Intent loadIntent = new Intent(
			"com.fenviren.juzamma.Audio138213.PlaylistManager.action.LOAD", null, this, Audio138213_PlaylistManager.class);
		loadIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", 
			                "Audio138213_playlist.json");
		loadIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Refresh the contents of the list containing the tracks.
	 * 
	 * @param list The list view whose contents are to be refreshed, or null if it is not ready yet.
	 */
	void refreshList(ListView list) {
		// A null list is ignored, so callers may pass getListView() early. The first call creates
		// the adapter; later calls hand the new playlist to the existing adapter.
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio138213));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the previous list position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final ListView listView = getListView();
				// Position written by saveListState: first visible row and its top offset in
				// pixels. Both default to 0.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				listView.setSelectionFromTop(index, top);
			}
			// needsSync is cleared only once both the playlist and the service exist, so a pending
			// sync outlasts calls made before binding.
			if (needsSync) {
				if ((playlist != null) && (audioService != null)) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Playback restarts at track 0 only when the service is waiting, or is
					// suspended on a different playlist.
					if (audioService.isIdle() || (audioService.isActive() && !isSamePlaylist)) {
						// Start playing from the first track.
						playTrack(0);
					}
					needsSync = false;
				}
			}
		}
	}

	/**
	 * Show the info about the specified item. This is called after the necessary
	 * info has been downloaded or read from disk.
	 * 
	 * @param item The item whose info is being displayed.
	 * @param track Information about the item's track.
	 */
	void showTrackInfo(AudioItem item, LoadedTrack track) {
		/*
		 * Prepare loader and dialog.
		 */
		loadTask = null;
		// Clearing these marks the fetch as finished, so onSaveInstanceState stops saving the item
		// and a recreated activity does not fetch it again.
		trackInfoItem = null;
		
		/*
		 * Show the dialog.
		 */
		if (uiHandler != null) {
			// Posting puts the dialog work on the UI thread's queue, whichever thread calls this
			// method.
			uiHandler.post(new ItemInfoPoster(this, item, track));
		}
	}
	
	/**
	 * Store the texts shown in the track info dialog.
	 * 
	 * @param item The item whose info is being displayed.
	 * @param track Information about the item's track, or null if there is none.
	 */
	void setTrackInfo(AudioItem item, LoadedTrack track) {
		// LoadedTrack.empty() is treated like null: only the item title is used and the stream
		// block stays empty, so onPrepareDialog hides that block.
		if ((track != null) && (track != LoadedTrack.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (track.getSongTitle().length() > 0) {
				// The song title goes below the item title, separated by one blank line.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + track.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A status of 0 shows offline; any other value shows online.
			trackInfoShoutcast = new StringBuilder()
				.append((track.getStreamStatus() != 0) ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(track.getCurrentListeners()), Integer.valueOf(track.getUniqueListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(track.getPeakListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(track.getMaxListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(track.getBitrate())))
				.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always reset to empty here, so their rows in the dialog stay
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Return whether the file for the specified URI is in the cache.
	 * 
	 * @param uri The URI of the item.
	 * @return true if the cached file exists.
	 */
	boolean isCached(String uri) {
		// A null service or an empty URI gives false without touching the file system.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Update the display of the shuffle mode indicator.
	 * 
	 * @param mode The shuffle mode to show.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// mode must not be null, because switching on a null enum throws NullPointerException.
			// Any mode other than SHUFFLE shows the off icon.
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Set the shuffle mode. This will be the mode of the current playlist.
	 * 
	 * @param mode The mode to set.
	 * 
	 * @param message The feedback message to show, or null if no message should be shown.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {
		Playlist savedAudioServicePlaylist;
		
		// First set the mode for the UI list.
		if (playlist != null) {
			// The activity's playlist is reshuffled every time SHUFFLE is set, even if it was
			// already shuffled.
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Get the current playlist of the AudioService
		if (audioService != null) {
			savedAudioServicePlaylist = audioService.getPlaylist();
		} else {
			savedAudioServicePlaylist = null;
		}

		// Set the AudioService playlist mode if there is a playlist in the AudioService.
		if (savedAudioServicePlaylist != null) {
			savedAudioServicePlaylist.setPlayOrder(mode);
			// The service's playlist gets its own shuffle only when it holds different tracks from
			// the activity's playlist, or when there is no activity playlist.
			if ((mode == PlayOrder.SHUFFLE) && (
				(playlist == null) || !savedAudioServicePlaylist.hasSameOrder(playlist))) {
				savedAudioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// Save the shuffle mode to the preferences
		SharedPreferences preferences = getSharedPreferences("com.fenviren.juzamma.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show feedback.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Update the display of the repeat mode indicator.
	 * 
	 * @param mode The repeat mode to show.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Set the repeat mode. This will be the mode of the current playlist.
	 * 
	 * @param mode The mode to set.
	 * @param message The feedback message to show, or null if no message should be shown.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Both the service and the activity playlist receive the mode. Either one may be missing.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		// Save the repeat mode to the preferences
		SharedPreferences preferences = getSharedPreferences("com.fenviren.juzamma.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show feedback.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Show either the play or the pause button.
	 * 
	 * @param isPlaying
	 *            Signals whether the player is running now, as opposed to being
	 *            paused or stopped.
	 */
	void updatePlayButtons(boolean isPlaying) {
		// A playing service counts as playing only when it plays this activity's playlist.
		// Otherwise the play button is shown.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Returns a flag signalling whether the specified value differs from
	 * the one stored last.
	 * @param html The value to compare with the stored one.
	 * 
	 * @return true if the value is different, or false if it's the same.
	 */
	private boolean isDifferentHtml(String html) {
		 // A null argument never counts as different. While the stored value is null, any non-null
		 // argument does.
		 return ((html != null) && !html.equals(lastErrorHtml));
	}
	
	/**
	 * Play the track at the specified index
	 * 
	 * @param index
	 *            Index of the track.
	 */
	private void playTrack(int index) {
		// The same index selects the playlist track and the adapter row, so the two must stay
		// aligned.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				// Send an intent to play the item
				audioService.setPlaylist(playlist);
				audioService.reloadPlaylist();
				audioService.setPlayWhenReady(true);
				
				Intent playIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				playIntent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the view makes updateSeekBar reload the title from the service's
				// now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, the activity binds with the same intent.
				// Otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Update the specified Playlist instance with playback parameters from the AudioService's
	 * playlist, namely the current track index and the playing state, and give it to the
	 * AudioService.
	 * 
	 * @param playlist The Playlist instance to be updated.
	 */
	void syncPlaylist(Playlist playlist) {
		// A null service playlist skips the matching step, and the given playlist is still handed
		// over. If the service holds an entirely different playlist, the method returns and
		// nothing is handed over.
		if ((audioService == null) || (playlist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepareComparison();
			// This compares against the field, not the parameter. When they match, only the
			// playback state is copied.
			if (!servicePlaylist.isEqualTo(this.playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// An index of -1, or one that no longer points at the service's current item, is
				// looked up again in the new playlist: first by item, then by URI.
				if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					// Look up the service's current item in the new playlist.
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = playlist.indexOf(item);
						if (index == -1) {
							index = playlist.indexOfUri(item.getUri());
						}
					} else {
						index = -1;
					}
				}
				// If no valid index is found, the new playlist keeps its own current track.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.setPlaybackState(audioService.getPlaybackState());
		}
		audioService.setPlaylist(playlist);
		audioService.reloadPlaylist();
	}
	
	/**
	 * Show the specified text in a toast
	 * 
	 * @param message
	 *            The string to display.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Get the name of the specified ringtone type.
	 *
	 * @param type Ringtone type, of RingtoneManager.TYPE_RINGTONE, 
	 * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 * 
	 * @return The localized string name of the type.
	 */
	private String ringtoneTypeName(int type) {
		final String name;
		
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	/**
	 * Set the total track time.
	 * 
	 * @param time
	 *            The string to show for total track time. It should be
	 *            formatted like "0:00"
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Ask the playlist manager service to expand the playlist.
	 */
	void expandPlaylist() {
		// Expand the playlist. 
		Intent expandIntent = new Intent(
			"com.fenviren.juzamma.Audio138213.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Audio138213_PlaylistManager.class);

		// The id must match the one used in onCreate. The built playlist reaches the manager
		// through a static field, and the resource arrays and file name go in the intent.
		PlaylistExpander expander = new PlaylistExpander(this)
			.setId("Audio138213/playlist_599788_417767_138213")
			.setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode())
			.setOwnerClassName(this.getClass().getName());
		Playlist newPlaylist = expander.build();
		
		// The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both hide the
		// refresh progress. If nothing could be built, the current list is redrawn instead.
		if (newPlaylist != null) {
			// Give the new playlist to the manager.
			Audio138213_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			expandIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID", 
			    R.array.Audio138213_track_files);
			expandIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID", 
			    R.array.Audio138213_track_titles);
			expandIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			    R.array.Audio138213_track_descriptions);
			expandIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			    R.array.Audio138213_track_types);
			expandIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", 
	            "Audio138213_playlist.json");
			expandIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
				           Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Set the current time, for display purposes.
	 * 
	 * @param timeText
	 *            The string to show for current time. It should be formatted
	 *            like "0:00"
	 */
	final void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Set the track title text.
	 * 
	 * @param titleString
	 *            Title of the track.
	 */
	final void setTrackTitle(String titleString) {
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	/**
	 * Return the repeat mode preference.
	 * 
	 * @return The repeat mode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.fenviren.juzamma.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// A missing key gives OFF. valueOf throws if the stored name is not a constant;
			// setRepeatMode only stores mode.name().
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Return the shuffle mode preference.
	 * 
	 * @return The shuffle mode.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;
		SharedPreferences preferences = getSharedPreferences("com.fenviren.juzamma.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// A missing key gives SEQUENTIAL. Stored values come from mode.name() in
			// setShuffleMode.
			mode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Write the current list position to the shared preferences.
	 */
	private void saveListState() {
        // The first visible row and its top offset match the setSelectionFromTop call in
        // refreshList. An empty list stores offset 0.
        int position = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state and current track are stored only when a playlist exists.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}		
	
	/**
	 * Return a flag indicating whether the AudioService is playing this activity's playlist.
	 * 
	 * @return true if the service's playlist is this activity's playlist.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return (
			(audioService != null) && 
			(playlist != null) && 
			playlist.isSamePlaylist(audioService.getPlaylist())
		);
	}
	
	/**
	 * Find out whether this device has telephony capabilities. If the device
	 * doesn't have telephony, it is probably a Wi-Fi-only tablet.
	 * 
	 * @return True if this device has telephony capabilities, false if it does
	 *         not.
	 */
	private boolean hasTelephony() {
		TelephonyManager teleManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return ((teleManager == null) || (teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Returns an intent for sharing data with other applications.
	 *  
	 * @return The intent.
	 */
	private Intent buildShareIntent() {
		// Order of preference: the service's now-playing text (skipping the no_track placeholder)
		// plus the URI when the item includes it; then the title of the playlist's current item;
		// then the default share text.
		String shareText = "";
		
		/* 
		 * If the AudioService has a track, share its now-playing text, plus
		 * the item's URI if it should be included.
		 */
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && (item.isUriShareable())) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			shareText = buildItemTitle(playlist.getCurrentItem());
		}
		
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActivityIntents.getAppName(this, defaultTheme));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return shareIntent;
	}
	
	/**
	 * Show the progress item in the refresh menu, if the menu item is available.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	/**
	 * Turn off the progress item in the refresh menu, if the menu item is available.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	/**
	 * Update the audio progress indicator.
	 */
	final void updateSeekBar() {
		// The view is looked up on every call because onStop sets the field to null. The bar is
		// disabled when the service plays another playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					int maxProgress = audioService.getDuration();
					seekBar.setMax(maxProgress);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.formatTime(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, the next position update is scheduled 1000 ms ahead.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Save the current playlist to disk.
	 */
	final void savePlaylist() {
		/*
		 * Start a service to save the playlist, supplying the playlist to save.
		 */
		Intent saveIntent = new Intent(
			"com.fenviren.juzamma.Audio138213.PlaylistManager.action.SAVE",
			null, 
			this, 
			Audio138213_PlaylistManager.class);
		saveIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", 
		                    "Audio138213_playlist.json");
		// Only the file name travels in the intent; the playlist itself goes through the manager's
		// static field, so it must be set before startService.
		Audio138213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/***********************************************************************
	 * SherlockListActivity method overrides
	 ***********************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.notifyBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int index;
		
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Send an intent to restart the paused item
				audioService.setPlaylist(playlist);
				audioService.reloadPlaylist();
				Intent playIntent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				// Resumes at the playlist's current track, or at 0 when there is no playlist.
				index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), 
					null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// The service receives previous and next only when it plays this playlist. Otherwise
			// only the list's current position moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), 
					null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				// Show the previous item in the list view, without playing it.
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), 
					null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				// Show the next item in the list view, without playing it.
				playlist.moveToNext(AdvanceMode.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle_box: {
				PlayOrder mode = getShuffleMode();
				// Shuffle switches between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
				// then OFF again.
				if (mode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;
		case R.id.indicator_repeat_box: {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// An id of -1 is left to the superclass.
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);	
		}

		boolean handled = true;
        // The item id is the list position stored by onCreateContextMenu. Adding listOffset turns
        // it back into a playlist index, just as it does there.
        int index = item.getItemId() + listOffset;
        // onCreateContextMenu adds only groups 1, 2, 3, 4 and 6.
        switch (item.getGroupId()) {
        case 1:
			// The enable flags are checked again when an entry is chosen.
			if (ringtoneEnabled) {
        		setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			}
        	break;
		case 2:
			if (notificationEnabled) {
        		setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (alarmEnabled) {
        		setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			}
			break;

		case 4:
			if ( shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audio = playlist.getItem(index);
					if (audio != null) {
						/*
						 * Start with the track title.
						 */
	        			String shareText = buildItemTitle(audio);
						if (shareText.length() == 0) {
        					shareText = getString(R.string.listening_to, ActivityIntents.getAppName(this, defaultTheme));
						}
    			        
						shareIntent = new Intent(Intent.ACTION_SEND);
				        
						shareIntent.setType("text/plain");
				        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

        case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					trackInfoItem = audioItem;
				    // Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch
				    // for trackInfoItem, so trackInfoItem must be set first.
				    showDialog(3);
				}
			}
        	break;
        	
        case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Only cacheable items that are not live streams are downloaded. Without a
					// bound cache service the request goes as an intent to AudioCacheService.
					// Group 11 sets autoplay, group 12 does not.
					if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent cacheServiceIntent = new Intent(
								"com.fenviren.juzamma.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							cacheServiceIntent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
							cacheServiceIntent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", true);
							startService(cacheServiceIntent);
						}
					}
				}
			}
			break;
			
        case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent cacheServiceIntent = new Intent(
								"com.fenviren.juzamma.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							cacheServiceIntent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
							cacheServiceIntent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
			}
			break;
			
        case 13:
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
			
        case 14:
    		playTrack(index);
        	break;
        	
        case 15:
    		playTrack(index);
        	break;
        
        case 16:
        	if ((audioService != null) && (playlist != null)) {
        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Pause, stop and rewind act only when the service plays this playlist and the
        		// index is its current track.
        		boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(index);
        		if (isPlayable) {
        			// Pause the item
        			audioService.reloadPlaylist();
        			audioService.setPlayWhenReady(true);
        			Intent pauseIntent = new Intent(audioService.getPauseAction(), 
        				null, this, audioService.getClass());
        			startService(pauseIntent);
				}
        	}
        	break;
        	
        case 17:
        	if ((audioService != null) && (playlist != null)) {
        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(index);
        		if (isPlayable) {
        			// Stop the item
        			audioService.reloadPlaylist();
        			audioService.setPlayWhenReady(true);
        			Intent stopIntent = new Intent(audioService.getStopAction(), 
        				null, this, audioService.getClass());
        			startService(stopIntent);
				}
        	}
        	break;
        	
        case 18:
        	if ((audioService != null) && (playlist != null)) {
        		boolean changed = false;
        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(index);
        		// The playing track is sought to 0 and its cached position reset. For any other
        		// track only the cached position is reset.
        		if (isPlayable) {
        			// Rewind the item being played
        			audioService.reloadPlaylist();
    	        	audioService.setPlayWhenReady(true);
    	        	audioService.seekTo(0);
    	        	if (cacheService != null) {
    	        		cacheService.setPosition(playlist.getUri(index), 0);
    	        	}
        			changed = true;
				} else if (cacheService != null) {
        			cacheService.setPosition(playlist.getUri(index), 0);
        			changed = true;
        		}
        		// The list is redrawn only when something was changed.
        		if (changed) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
        		}
			}
        	break;
        	
        case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.getUri());
					} else {
						Intent deleteAudioIntent = new Intent("com.fenviren.juzamma.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteAudioIntent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
						startService(deleteAudioIntent);
					}
				}
			}
        	break;
        	
        default:
        	return super.onContextItemSelected(item);
        }
        
        return handled;
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set this activity's user interface.
		setContentView(R.layout.audio_list);

		/*
		 * Inflate the music controls from their stub.
		 */
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// With NO_ID the inflated layout keeps its own id, so findViewById still finds the
			// controls.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)controlsView.findViewById(R.id.track_title);
				if (textView != null) {
					// If the colour cannot be parsed, the default text colour stays.
					try {
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException exception) {
						// Do nothing.
					}
				}
			}
		}
		
		// Set the audio control buttons listening to clicks.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null) {
			nextButton.setOnClickListener(this);
	    }
        
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
        	shuffleIndicatorBox.setOnClickListener(this);
        }
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
        	repeatIndicatorBox.setOnClickListener(this);
        }
        
		if (defaultTheme == -1) {
			defaultTheme = ActivityIntents.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityIntents.setupActionBar(actionBar, false, actionBarHelper.shouldUseHomeAsUp(this, "list"));
			ActivityIntents.applyTheme(this, actionBar, defaultTheme);
		}
		
		// Save the list view to configure it.
		final ListView listView = getListView();
		
		// Make the list support a context menu.
		registerForContextMenu(listView);
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB value: alpha 0x7f is 127 of 255, about half opacity.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean reloadPlaylist = false;
	    if (savedInstanceState != null) {
	    	// Restore the track info state.
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    			    	
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			
			// Was item info being fetched?
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An item whose info was still being fetched forces the saved playlist to load with a
			// maximum age of 0.
			if (trackInfoItem != null) {
				reloadPlaylist = true;
			}

			// Get track info that may be restored.
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    
	        // Get the last position of the track info scroll view.
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    
	    	// Set the app last status message.
	        statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	
			// Restore the refresh progress state.
	        refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsSync = false;
		// While the manager is busy loading or expanding, no new request is made; its broadcast
		// will deliver the playlist. On recreation the restored expandable flag is kept.
		if (!Audio138213_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio138213_track_types, 
				R.array.Audio138213_track_files);
			if (playlistExpandable) {
				// Make the refresh button usable.
				needRefreshAction = true;
				
				// Load the saved playlist, with a maximum age that depends on whether track info is shown.
				loadPlaylist((showingTrackInfo || reloadPlaylist) ? 0
					: Audio138213_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			} else {
				// Create the playlist from the built-in arrays of tracks.
		    	playlist = new PlaylistExpander(this)
		    		.setId("Audio138213/playlist_599788_417767_138213")
		    		.addTracks(this, R.array.Audio138213_track_files, R.array.Audio138213_track_titles, 
	    				 R.array.Audio138213_track_descriptions, R.array.Audio138213_track_types)
		    				 .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(getClass().getName())
		    				 .build();
		    	refreshList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio138213_track_types, 
					R.array.Audio138213_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio138213_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.notifyCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.applyTheme(this);
		
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Add the menu items.
		int index = info.position + listOffset;
		// An invalid index gives a menu with no entries.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				// Use the generic context menu title.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony.
			if ((ringtoneEnabled && hasTelephony())) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
	        if (alarmEnabled) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
	        if (shareEnabled) {
	            menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
	        }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		switch (id) {
		// Id 0 is the about dialog, 2 the track info dialog and 3 the progress dialog.
		case 0:
			dialog = AboutDialogs.createDialog(this);
			break;
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Kept so onPrepareDialog and onSaveInstanceState can reach its views. It is null
			// until dialog 2 has been created.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DismissOnClick(this))
				.setOnCancelListener(new DismissOnCancel(this))
				.create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
		    	ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
		    	if (provider != null) {
		    		provider.setShareHistoryFileName("share_history.xml");
		    		// The share intent reflects the state at the time the menu was created.
		    		provider.setShareIntent(buildShareIntent());
		    	}
	    	}
		} else {
			menu.removeItem(R.id.share);
		}
    	inflater.inflate(R.menu.default_options_menu, menu);
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
		    // Replays a progress request made before the menu item existed.
		    if (refreshPending) {
		    	showRefreshProgress();
		    }
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.notifyDestroy(this);
		super.onDestroy();

		// Cancels any track info fetch that is still running.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	
	/**
	 * Called when a track in the list is tapped.
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// Negative indexes are ignored.
		final int i = position + listOffset;
		if (i >= 0) {
			playTrack(i);
		}
		super.onListItemClick(listView, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.refresh:
			// The list position is saved first so refreshList can restore it after the expansion.
			saveListState();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			// Marked unprocessed so ActivityIntents and the superclass still see the item. Repeat
			// items without a playlist fall through the same way.
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			processed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			processed = false;
			break;
		}
		
		if (!processed) {
			processed = ActivityIntents.handleOptionsItem(this, item);
		}
		if (!processed) {
			processed = processed || super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.notifyPause(this);
		super.onPause();
		// The list position is written on every pause.
		saveListState();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view1;
		View view2;
		
		if (id == 2) {
			// Runs only while the dialog is showing. Each section (artist, album, year, stream,
			// description) shows its heading, line and text only when its text is non-empty, and
			// hides all three otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
			    view1 = trackInfoView.findViewById(R.id.artist_heading);
			    view2 = trackInfoView.findViewById(R.id.artist_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if (view1 != null) {
	    				view1.setVisibility(View.VISIBLE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
		    			textView.setText(trackInfoArtist);
		    			textView.setVisibility(View.VISIBLE);
	    			}
	    		} else { // The artist is missing, so don't show it.
	    			if (view1 != null) {
	    				view1.setVisibility(View.GONE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
		    			textView.setVisibility(View.GONE);
	    			}
	    		}
	                
			    view1 = trackInfoView.findViewById(R.id.album_heading);
			    view2 = trackInfoView.findViewById(R.id.album_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if (view1 != null) {
	    				view1.setVisibility(View.VISIBLE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
		    			textView.setText(trackInfoAlbum);
		    			textView.setVisibility(View.VISIBLE);
	    			}
	    		} else { // The album is missing, so don't show it.
	    			if (view1 != null) {
	    				view1.setVisibility(View.GONE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
		    			textView.setVisibility(View.GONE);
	    			}
	    		}
	                
	            view1 = trackInfoView.findViewById(R.id.year_heading);
			    view2 = trackInfoView.findViewById(R.id.year_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if (view1 != null) {
	    				view1.setVisibility(View.VISIBLE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
		    			textView.setText(trackInfoYear);
		    			textView.setVisibility(View.VISIBLE);
	    			}
	    		} else { // The year is missing, so don't show it.
	    			if (view1 != null) {
	    				view1.setVisibility(View.GONE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
		    			textView.setVisibility(View.GONE);
	    			}
	    		}
	                
	            view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
			    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    			if (view1 != null) {
	    				view1.setVisibility(View.VISIBLE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
		    			textView.setText(trackInfoShoutcast);
		    			textView.setVisibility(View.VISIBLE);
	    			}
	    		} else { // The shoutcast info is missing, so don't show it.
	    			if (view1 != null) {
	    				view1.setVisibility(View.GONE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
		    			textView.setVisibility(View.GONE);
	    			}
	    		}
	                
	            view1 = trackInfoView.findViewById(R.id.description_heading);
			    view2 = trackInfoView.findViewById(R.id.description_line);
	            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if (view1 != null) {
	    				view1.setVisibility(View.VISIBLE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
		    			textView.setText(trackInfoDescription);
		    			textView.setVisibility(View.VISIBLE);
		    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		   				  // Posted so the scroll runs after the new text has been laid out.
		   				  scrollView.post(new ScrollToPositionTask2(this, scrollView));
		    			}
	    			}
	    		} else { // The description is missing, so don't show it.
	    			if (view1 != null) {
	    				view1.setVisibility(View.GONE);
	    			}
	    			if (view2 != null) {
	    				view2.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
		    			textView.setVisibility(View.GONE);
	    			}
	    		}
	        }
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A live stream's metadata is fetched only when its URI differs from
					// lastErrorHtml. Otherwise the dialog opens with empty track data.
					if (isDifferentHtml(item.getUri())) {
						// Fetch the stream's metadata.
						trackInfoItem = item;
						final TrackLoadListener metadataCallback = new TrackLoadListener(this, item);
						MetadataLoader metadataTask = 
								new MetadataLoader(metadataCallback);
						loadTask = metadataTask;
						metadataTask.execute(item.getUri());
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					// Read the track info from the asset or from the item's URI.
					trackInfoItem = item;
					final TrackInfoCallback3 trackInfoCallback = new TrackInfoCallback3(this, item);
					if (item.isAsset()) {
						// A dialog restored before the playlist is back waits for the playlist receiver.
						if (playlist == null) {
							return;
						}
						final AssetDescriptorLoader assetTask = new AssetDescriptorLoader(trackInfoCallback);
						loadTask = assetTask;
						AssetFileDescriptor descriptor;
						try {
							String fileName = item.getUri();
							// playlist must not be null here. When a folder is set, the asset path
							// is prefixed with it.
							String folderName = playlist.getFolder();
							if ((folderName != null) && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							descriptor = getAssets().openFd(fileName);
							assetTask.execute(descriptor);
						} catch (IOException exception) {
							exception.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoRunnable(this, item));
							}
						}
					} else {
						final RemoteTrackTask trackTask = new RemoteTrackTask(trackInfoCallback);
						loadTask = trackTask;
						trackTask.execute(item.getUri());
					}
				}
			} else {
				// There is no item to get the info about.
				if (uiHandler != null) {
					uiHandler.post(new TrackFailedRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
		    	PlayOrder mode = getShuffleMode();
		    	// The checked entries follow the stored preferences each time the menu is
		    	// prepared.
		    	int resId = (mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		    	menuItem = subMenu.findItem(resId);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				
				int resId;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
				}
				MenuItem selectedItem = subMenu.findItem(resId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Expand or reload the playlist, depending on the playlist manager's status.
		if (playlistExpandable) {
			ActivityLifecycleHelper.notifyRestart();
			// EXPANDED expands the playlist again and SAVED reloads it with a 24-hour maximum age.
			// Any other status does nothing.
			PlaylistStatus status = Audio138213_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio138213_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore the saved list position.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The saved list state is applied once and then cleared, so later resumes do not jump back
		// to it.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
        
		ActivityLifecycleHelper.notifyResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return (super.onRetainNonConfigurationInstance());
	}
	
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		
		/*
		 * Save the list position.
		 */
		listState = getListView().onSaveInstanceState();
		out.putParcelable("listState", listState);
		 
		/*
		 * Save the item whose info is being fetched, if any.
		 */
		if (trackInfoItem != null) {
			// Saved only while a fetch is in progress. onCreate then forces the playlist to
			// reload.
			out.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		out.putString("LastBad7Html", lastErrorHtml);
		 
		/*
		 * Store whether the track info dialog is showing, and its scroll position.
		 */
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll position is saved only while the track info dialog is showing.
	    if (showingTrackInfo && (trackInfoView != null)) {
	    	View view = trackInfoView.findViewById(R.id.scrollview);
	    	if (view != null) {
	    		trackInfoScrollY = view.getScrollY();
	    		out.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }
		    
	    /*
	     * Save the track information.
	     */
	    out.putString("TrackInfoTitle", trackInfoTitle);
	    out.putString("TrackInfoAlbum", trackInfoAlbum);
	    out.putString("TrackInfoArtist", trackInfoArtist);
	    out.putString("TrackInfoYear", trackInfoYear);
	    out.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    out.putString("TrackInfoDescription", trackInfoDescription);
		 	    
		/*
		 * Store the refresh action state.
		 */
		out.putBoolean("StartProgressWhenActionReady", refreshPending);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		out.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
        
		/*
         * Apply the action bar theme and read the playback mode.
         */
		ActivityLifecycleHelper.notifyStart(this);
		ActivityIntents.applyActionBarTheme(getSupportActionBar(), defaultTheme);
		
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Binds at most once; both flags guard the call. This intent is used only to bind, not to
		// start the service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent(
				"com.fenviren.juzamma.audio.action.START", 
				null, 
				this, 
				AudioService.class);
			bindIntent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		/*
		 * Register the broadcast receivers.
		 */

		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.fenviren.juzamma.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.fenviren.juzamma.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.fenviren.juzamma.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.fenviren.juzamma.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio138213$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter); 
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneSetFilter = new IntentFilter("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET");
			ringtoneSetFilter.addAction("com.fenviren.juzamma.SetRingtoneService.ERROR");
			ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio138213$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneSetFilter); 
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter expandFilter = new IntentFilter("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			expandFilter.addAction("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			expandFilter.addAction("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			expandFilter.addAction("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			expandFilter.addAction("com.fenviren.juzamma.Audio138213.PlaylistManager.broadcast.ERROR");
			expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio138213$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, expandFilter); 
			}
		}
		
		// Runs after the receivers are registered.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		/*
		 * Save the playlist if it is expandable and the manager is not busy with it.
		 */
		if (playlistExpandable && !Audio138213_PlaylistManager.isSavingOrExpanding(this)) {
			// No save is requested while the manager is already saving or expanding.
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		/*
		 * Disconnect the service.
		 */
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
 			serviceBound = false;
			serviceBindRequested = false;
		}
		
		/*
		 * Unregister previously-registered broadcast receivers.
		 */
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

		/* Disassociate activity-specific views. */
		// Stopped, so that the updater does not take the title again before the next start.
		if (seekBar != null) {
			seekBar.removeCallbacks(positionUpdater);
		}
		trackTitleView = null;
		seekBar = null;

		// This also clears refreshPending, so the progress is not replayed later.
		hideRefreshProgress();
		ActivityLifecycleHelper.notifyStop(this);
	}
	
	@Override
	protected void onUserLeaveHint () {
	}
}
