/*
 * Activity that lists a playlist of bundled tracks and drives the bound AudioService by sending it
 * play, pause, stop, previous and next intents. The playlist is either built at once from resource
 * arrays or, when the arrays mark it expandable, loaded or expanded by the
 * Audio138199_PlaylistManager service, which passes it back through a static current playlist and
 * a broadcast handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so each start is paired with a
 * stop. Shuffle and repeat modes live in shared preferences and are pushed into both the local
 * playlist and the service's copy. Track info comes from background tasks whose results are posted
 * to the main thread and shown in a dialog that survives recreation through the saved instance
 * state.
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

public class Audio138199 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means not yet resolved; onCreate looks it up once, and it selects the action bar theme
	 * and the app name used in share text.
	 */
	int themeIndex = -1;
	
	/**
	 * Static, so one helper serves all instances; onCreate asks it whether the home button acts as
	 * up.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	private static boolean useDefaultFlag = true;
	
	private boolean configRetained;
	
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * List scroll state saved in onSaveInstanceState and read back in onRestoreInstanceState, then
	 * applied once in onResume and cleared so later resumes keep the live position.
	 */
	private Parcelable listState;
	
	/**
	 * Id given to the playlist built in onCreate and to the one sent for expansion.
	 */
	private static final String PLAYLIST_NAME = "Audio138199/playlist_599788_417767_138199";
	/**
	 * File the playlist manager loads from and saves to; loadPlaylist, expandPlaylist and
	 * savePlaylist all pass it.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio138199_playlist.json";
	/**
	 * Package-private because PlaylistManagerReceiver replaces it; it may be null until the
	 * manager answers, so the code checks it before use.
	 */
	Playlist playlist;
	/**
	 * True when the track resources mark the playlist as expandable; saved across recreation, and
	 * it gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item while it is in the menu, else null; the spinner is shown as its action
	 * view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu then shows it,
	 * and it is saved across recreation.
	 */
	private boolean progressPending;
	
	/**
	 * Added to a list position to get the playlist index in the click and context menu handlers.
	 */
	private int listOffset;
	
	/**
	 * Read again from PodcastPreferences on each start.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Together with bindRequested decides whether onStart binds and onStop unbinds; both go false
	 * after unbinding.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;
	boolean cacheBound;
	/**
	 * Bound audio service, or null before connecting and after onDestroy; the code checks it
	 * before use.
	 */
	AudioService audioService;
	/**
	 * When set, cache actions call it directly; when null they fall back to intents for
	 * AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	boolean blinkVisible = false;
	
	/**
	 * When true, the next refreshList that has a playlist and a service may start track 0 and then
	 * clears it; onCreate resets it.
	 */
	boolean pendingRefresh;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask pendingTask;
	
	AudioCache playlistLoadTask;
	
    /**
     * Handler for updating UI on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Runs while playback is paused. stopTimeBlinking makes the current time visible again after
     * stopping it.
     */
    LoadingIndicator progressTicker = new LoadingIndicator(new BlinkRunnableAlt(this));
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service plays; onStop
     * removes it.
     */
    Runnable seekUpdater = new ProgressRunnableAlt(this);
    
    /**
     * Last text given to setTrackTitle; saved in the instance state, put back into the title by
     * onCreate, and compared with the no_track text by the receivers.
     */
    String statusText;
    /**
     * Looked up again by updateSeekBar and lazily by resetSeekBar; onStop sets it to null so a
     * later start looks it up afresh.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; stopTimeBlinking needs it to make the time visible again.
     */
    TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cleared by playTrack and onStop so updateSeekBar takes the title from the service again.
	 */
	private TextView trackTitleView;
	private ImageView backgroundView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	/**
	 * One Toast reused by showToast, so each new mode message replaces the text of the same toast.
	 */
	private Toast toast = null;
	
	/**
	 * True while the info dialog is shown; saved and restored with the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved only while the dialog shows and read back in
	 * onCreate with 0 as default.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null while a lookup is pending and saved so a
	 * recreated activity knows about it. postTrackInfo clears it once a result arrives.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated view of the info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Texts shown by the info dialog; setTrackInfo fills them and onPrepareDialog hides each
	 * section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * These switches decide which context menu entries are added and which selections act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * The same connection objects are used for bind and unbind, so unbindService gets the instance
	 * that was bound.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnectionAlt(this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
	private Audio138199$AudioServiceReceiver audioServiceReceiver;
	private Audio138199$SetRingtoneReceiver setRingtoneReceiver;
	private Audio138199$PlaylistManagerReceiver playlistManagerReceiver;
	
    /**
     * Builds the share or now-playing line as title, then the non-empty parts of artist, year and
     * album in parentheses, then the URI when it is shareable. Example: title "T", artist "A", album
     * "B" gives "T (A, B)". With no title the URI stands alone, and with no item the argument is
     * "".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text;
        // With no item the argument to the format is "".
        if (audioItem != null)
        {
            text = audioItem.getTitle();
            if ((text != null) && (text.length() > 0))
            {
                // We have a title and maybe tags as well: if available, add these in
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                String album = audioItem.getAlbum();
                // Null and empty tags count as absent.
                boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
                boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                if (hasArtist || hasYear || hasAlbum)
                {
                    // Parts are joined with ", " in the fixed order artist, year, album; e.g. year
                    // "1999" and album "B" with no artist give "T (1999, B)".
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                    }
                    text += ")";
                }
                
                // Only this titled branch checks isUriShareable; the untitled branch below shows
                // the URI regardless.
                if (audioItem.isUriShareable())
                {
                    // Append the item's URI
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.getUri();
                }
            }
            else
            {
                // We have no title, but maybe we have a filename
                String trackFilename = audioItem.getUri();
                // An empty URI leaves the text empty.
                if ((trackFilename != null) && (trackFilename.length() > 0))
                {
                    text = audioItem.getUri();
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // The result is always wrapped in the listening_to format, even around an empty argument.
        return getString(R.string.listening_to, text);
    }
    
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index and an item, then
	 * refuses live streams and, for the ringtone type only, devices without a phone; each refusal
	 * shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 * which must be one of the three RingtoneManager types, since getRingtoneTypeName throws for
	 * any other value while building the messages.
	 */
	private void setAsRingtone(int idx, int which)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	if (null != playlist)
        	{
        		AudioItem item = null;
        		// An out-of-range index leaves item null and ends in the could-not-get-item toast.
        		if (playlist.isValidIndex(idx))
    			{
        			item = playlist.getItem(idx);
    			}
            	if (null != item)
            	{
	            	if (item.getTrackType().isLiveStream())
	                {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
	                }
	                else if (!hasPhoneService() && (which == RingtoneManager.TYPE_RINGTONE))
	                {
	                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                }
	                else
	                {
	                	// Replies come back as the RINGTONE_SET or ERROR broadcasts registered in
	                	// onStart.
	                	Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM", item);
	                    intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    intent.putExtra("com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE", which);
	                    startService(intent);
	                }
            	}
            	else
            	{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
        	}
        	else
        	{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved file, passing maxAgeMillis along; its answer
     * comes back as a broadcast to PlaylistManagerReceiver, where a not-loaded answer starts an
     * expansion. onCreate passes one day, or 0 when track info is to be shown, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenviren.juzamma.Audio138199.PlaylistManager.action.LOAD", null, this, Audio138199_PlaylistManager.class);
		intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Binds the list to the current playlist, creating a PlaylistAdapter the first time and
	 * swapping its playlist afterwards. Nothing at all happens when listView is null.
	 */
	void refreshList(ListView listView)
    {
    	if (null != listView)
    	{
	    	if (null == getListAdapter())
	    	{
	    		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio138199));
	    	}
	    	else
	    	{
	    		// The cast assumes the adapter is the PlaylistAdapter set above.
	    		PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
	    		if (null != adapter)
		    	{
	    			adapter.setPlaylist(playlist);
	    		}
	    	}
	    	
	    	// Restore the previous list position we saved
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (null != prefs)
	        {
	        	// Values written by saveListPosition; with none stored the list goes to row 0 at
	        	// offset 0.
	        	int listIndex = prefs.getInt("listIndex", 0);
		        int listTop = prefs.getInt("listTop", 0);
		    	getListView().setSelectionFromTop(listIndex, listTop);
	        }
	        
    		// Play the new playlist if the refresh button initiated the current playlist refresh
		    if (pendingRefresh && (null != playlist) && (null != audioService))
		    {
		    	// Starts track 0 when the service is idle, or active on a different playlist; a
		    	// service already on this playlist keeps playing. The flag is cleared either way
		    	// once a service and playlist exist.
		    	boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
        		if (audioService.isIdle() || (audioService.isActive() && !playingNewPlaylist))
        		{
        			playTrack(0);
        		}
        		pendingRefresh = false;
		    }
    	}
    }
	
	/**
	 * Fills the track info fields from the item and the metadata loaded for it.
	 */
	void setTrackInfo(AudioItem item, LoadedTrack loadedTrack)
	{
		// A real metadata result is anything but null or the shared empty instance, which is
		// compared by reference.
		if ((null != loadedTrack) && (loadedTrack != LoadedTrack.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			// A song title adds a blank line; e.g. title "Radio" with song "Song" becomes Radio,
			// an empty line, then Song.
			if (loadedTrack.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + loadedTrack.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline from a nonzero stream status, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append((loadedTrack.getStreamStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(loadedTrack.getCurrentListeners()), Integer.valueOf(loadedTrack.getUniqueListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(loadedTrack.getPeakListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(loadedTrack.getMaxListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(loadedTrack.getBitrate())))
				.toString();
		}
		else
		{
			// Without metadata the stream section is empty, so onPrepareDialog hides it.
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so those dialog sections are hidden for every
		// item shown through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Dialog ids for showDialog; onCreateDialog uses 0 for the about dialog.
	 */
	static final int INFO_DIALOG = 2;
	static final int GET_TRACK_INFO_DIALOG = 3;
	
	void postTrackInfo(final AudioItem item, final LoadedTrack loadedTrack)
	{
		// Clearing both marks the lookup as finished, so PlaylistManagerReceiver no longer
		// rebuilds the progress dialog and onSaveInstanceState no longer saves the item.
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != uiHandler)
		{
			// Posting runs the display on the main thread after the current callback returns.
			uiHandler.post(new PlayRunnable(this, item, loadedTrack));
		}
	}
	
	boolean isCached(String uri)
	{
		// True only with a cache service, a non-empty URI and an existing cache file; the checks
		// short-circuit, so getFilePath never sees null or "".
		return (null != audioCacheService) && (null != uri) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the track it is playing selected.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist.
		if ((null != audioService) && (null != newPlaylist))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (null != audioServicePlaylist)
			{
				Playlist.prepareComparison();
				// Compares with the activity's field, not the argument; when they already match,
				// the index search is skipped and only the playback state is copied.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// A playlist that isn't the same playlist is never handed over, so the service
					// keeps what it plays and is not reloaded.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept only if it is set and still points at the
					// playing item; otherwise the playing item is looked up in the new playlist,
					// first as an item, then by URI. E.g. service index -1 while it plays X, with
					// X at position 2 of the new playlist, gives index 2.
					if ((trackIndex == -1) || !AudioItem.isSameItem(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (null != playingItem)
						{
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(playingItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					
					// Set the index to match the player
					if (newPlaylist.isValidIndex(trackIndex))
					{
						// An index that wasn't found (-1) or is out of range leaves the new
						// playlist's own index untouched.
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state even when the index search was skipped.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			// Reached whenever a service and a playlist exist, except after the return above, and
			// also when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.reloadPlaylist();
		}
	}
	
	private static final String ACTIONBAR_PAGE = "list";
	
    /**
     * Last error text seen for a stream; volatile makes writes from any thread visible.
     * isNewErrorHtml compares against it, and it is saved with the instance state.
     */
    volatile String lastErrorHtml;
	/**
	 * Running lookup for the info dialog, or null; cancelled in onDestroy and cleared by
	 * postTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onBackPressed()
    {
    	// The helper is told before super, which may finish the activity.
    	ActivityLifecycleHelper.notifyBackPressed(this);
        
        super.onBackPressed();
    }
    
    public void onClick(View v)
    {
    	if (null != v)
    	{
	        // Clicks are dispatched on view id; an unknown id does nothing.
	        switch (v.getId())
	        {
	        case R.id.play:
	        	if (null != audioService)
	        	{
	        		// The service is given this playlist before the play intent so the index in
	        		// the intent refers to it; without a playlist the index sent is 0.
	        		audioService.setPlaylist(playlist);
	        		audioService.reloadPlaylist();
	        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
					startService(intent);
	        	}
	        	break;
	        	
	        case R.id.pause:
		        if (null != audioService)
		        {
		        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	startService(intent);
		        }
		        break;
		        
		    case R.id.stop:
		        if (null != audioService)
		        {
		        	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(intent);
		        }
		        break;
	
		    case R.id.prev:
		        // When the service plays this playlist it moves the track; otherwise only the
		        // local selection moves and the rows are redrawn, without starting playback.
		        if (isPlayingPlaylist())
		        {
		            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
		        else if (null != playlist)
		        {
	        		playlist.moveToPrevious();
		    		
	        		BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	        		if (null != listAdapter)
	        		{
	        			listAdapter.notifyDataSetChanged();
	        		}
		        }
		        else
		        {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		        break;
		    
		    case R.id.next:
		        if (isPlayingPlaylist())
		        {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
		        else if (null != playlist)
		        {
	        		playlist.moveToNext(AdvanceMode.MANUAL);
		    		
	        		BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	        		if (null != listAdapter)
	        		{
	        			listAdapter.notifyDataSetChanged();
	        		}
		        }
		        else
		        {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		        break;
		    
		    case R.id.indicator_shuffle_box:
		    	// Shuffle toggles between the two orders; any order other than sequential counts
		    	// as on.
		    	if (getShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
		    	break;
		    	
		    case R.id.indicator_repeat_box:
		    	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
		    	// step.
		    	RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
		    	break;
	        }
    	}
    }
    
	boolean isNewErrorHtml(final String html)
    {
    	// Null is never new, and a text equal to lastErrorHtml is not new.
    	return ((null != html) && !html.equals(lastErrorHtml));
    }
    
	/**
	 * Handles the list's context menu: the item id carries the list position and the group id the
	 * action. A position of -1 and any unknown group go to super; every known group reports
	 * handled even when it did nothing because a switch was off or an item was missing.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item)
    {
		boolean handled = false;
		int index = item.getItemId();
        if (index != -1)
        {	
        	// Turns the list position into a playlist index; onCreateContextMenu stored the raw
        	// position as item id.
        	index += listOffset;
            switch (item.getGroupId())
            {
            // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only while
            // its switch is on.
            case 1:
                if (ringtoneEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                handled = true;
                break;
                
            case 2:
                if (notificationEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                handled = true;
                break;
                
            case 3:
                if (alarmEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                handled = true;
                break;
                
            case 4:
               {
                   	// Share builds the item's now-playing text and starts an ACTION_SEND activity
                   	// with it as plain text.
                   	Intent shareIntent = null;
                   	if (shareEnabled)
                	{
                   		if (null != playlist)
                   		{
                   			AudioItem selectedItem = playlist.getItem(index);
                   			if (null != selectedItem)
                   			{
                				String text = buildNowPlayingText(selectedItem);
		                        if (text.length() == 0)
		                        {
		                        	// Falls back to naming the app when no text came out.
		                        	text = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeIndex));
		                        }
		                        shareIntent = new Intent(Intent.ACTION_SEND);
		                        shareIntent.setType("text/plain");
		                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                   			}
                   			else
                   			{
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                   			}
               			}
               			else
		            	{
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            	}
	                    if (null != shareIntent)
                		{
	                        startActivity(shareIntent);
                		}
	               	}
                	handled = true;
                }
                break;
                
            case 6:
               	if (null != playlist)
            	{
	        		AudioItem selectedItem = playlist.getItem(index);
	        		if (null != selectedItem)
	        		{
	                    // Stored before showDialog because onPrepareDialog reads the item from
	                    // this field.
	                    trackInfoItem = selectedItem;
	                    showDialog(GET_TRACK_INFO_DIALOG);
	    			}
	            }
                handled = true;
                break;
                
            case 11:
            	if (null != playlist)
            	{
	            	AudioItem selectedItem = playlist.getItem(index);
	            	// Groups 11 and 12 download a cacheable, non-live item, with and without
	            	// autoplay; a bound cache service is called directly, otherwise the cache
	            	// service is started with the same URI and autoplay flag.
	            	if ((null != selectedItem) && selectedItem.isCacheable() && !selectedItem.getTrackType().isLiveStream())
	            	{
	        			String itemUri = selectedItem.getUri();
	                	if (null != audioCacheService)
	                	{
	                		audioCacheService.startDownload(itemUri, false, true);
	                	}
	                	else
	                	{
			                Intent cacheIntent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                cacheIntent.putExtra("com.fenviren.juzamma.extra.FROM_URI", itemUri);
			                cacheIntent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", true);
			                startService(cacheIntent);
	                	}
	            	}
            	}
            	handled = true;
                break;
                
            case 12:
            	if (null != playlist)
            	{
	            	AudioItem selectedItem = playlist.getItem(index);
	            	if ((null != selectedItem) && selectedItem.isCacheable() && !selectedItem.getTrackType().isLiveStream())
	            	{
	        			String itemUri = selectedItem.getUri();
	                	if (null != audioCacheService)
	                	{
	                		audioCacheService.startDownload(itemUri, false, false);
	                	}
	                	else
	                	{
			                Intent cacheIntent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                cacheIntent.putExtra("com.fenviren.juzamma.extra.FROM_URI", itemUri);
			                cacheIntent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
			                startService(cacheIntent);
	                	}
	            	}
            	}
            	handled = true;
                break;
                
            case 13:
            	// Cancelling needs a bound cache service; without one nothing is sent.
            	if ((null != playlist) && (null != audioCacheService))
            	{
	            	AudioItem selectedItem = playlist.getItem(index);
	            	if (null != selectedItem)
	            	{
	        			audioCacheService.cancelDownload(selectedItem.getUri());
	            	}
            	}
            	handled = true;
				break;

            case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(index);
				handled = true;
				break;

            case 15:
				playTrack(index);
				handled = true;
				break;

            case 16:
            	// Pause (16) and stop (17) act only when the chosen row is the current track of
            	// the playlist the service plays; the service reloads the playlist and is set to
            	// play when ready before the intent goes out.
            	if (null != audioService)
            	{
    				if (null != playlist)
    				{
    					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
    					boolean activeTrack = playlist.isCurrentIndex(index) ? true : false;
    					if (playingPlaylist && activeTrack)
    					{
    						audioService.reloadPlaylist();
    						audioService.setPlayWhenReady(true);
	    	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    					startService(intent);
    					}
    				}
            	}
            	handled = true;
            	break;

            case 17:
            	if (null != audioService)
            	{
    				if (null != playlist)
    				{
    					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
    					boolean activeTrack = playlist.isCurrentIndex(index) ? true : false;
    					if (playingPlaylist && activeTrack)
    					{
    						audioService.reloadPlaylist();
    						audioService.setPlayWhenReady(true);
	    	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    					startService(intent);
    					}
    				}
            	}
            	handled = true;
            	break;

            case 18:
            	// Restart: on the active track it seeks to 0 and resets the cache state; on any
            	// other track only the cache state is reset, and only with a bound cache service.
            	// Rows are redrawn only when something changed.
            	if ((null != audioService) && (null != playlist))
            	{
	            	boolean needChange = false;
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
					boolean activeTrack = playingPlaylist && playlist.isCurrentIndex(index);
					if (activeTrack)
					{
						audioService.reloadPlaylist();
						audioService.setPlayWhenReady(true);
						audioService.seekTo(0);
		            	if (null != audioCacheService)
		            	{
		            		audioCacheService.setState(playlist.getUri(index), CacheState.NONE);
		            	}
						needChange = true;
					}
					else if (null != audioCacheService)
					{
						audioCacheService.setState(playlist.getUri(index), CacheState.NONE);
						needChange = true;
					}
	            	
	            	if (needChange)
	            	{
		            	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
		            	if (null != listAdapter)
	            		{
	            			listAdapter.notifyDataSetChanged();
	            		}
	            	}
            	}
            	handled = true;
            	break;

            case 19:
            	if (null != playlist)
            	{
	            	AudioItem selectedItem = playlist.getItem(index);
	        		if (null != selectedItem)
	        		{
	        			String itemUri = selectedItem.getUri();
		            	// Deletes the cached file directly through a bound service, otherwise
		            	// through a DELETE intent to the cache service.
		            	if (null != audioCacheService)
                		{
            				audioCacheService.deleteCached(itemUri);
		            	}
                		else
		            	{
		                    Intent deleteIntent = new Intent("com.fenviren.juzamma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						    deleteIntent.putExtra("com.fenviren.juzamma.extra.FROM_URI", itemUri);
		                    startService(deleteIntent);
	                    }
	                }
	            }
	            handled = true;
	            break;
	            
            default:
            	return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item) ? true : false;
        }
        return handled;
    }
    
    /**
     * Builds the screen, wires the buttons, restores the info and status state, then decides how
     * the playlist arrives: if the manager is idle an expandable playlist is loaded from its saved
     * file and a plain one is built from resources at once; if the manager is busy its broadcast
     * delivers the playlist later.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The music controls are inflated from a stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub)
        {
        	stub.setLayoutResource(R.layout.music_controls);
        	// The inflated controls keep the ids from their own layout.
        	stub.setInflatedId(View.NO_ID);
        	View controlsView = stub.inflate();
        	if (null == controlsView)
        	{
	        	stub.setVisibility(View.GONE);
        	}
        	else
        	{
        		// Tint the track title
        		TextView trackTitle = (TextView)controlsView.findViewById(R.id.track_title);
        		if (null != trackTitle)
        		{
	        		try
	        		{
	        			trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
	        		}
	        		catch (IllegalArgumentException e)
	        		{
	        		}
        		}
        	}
        }
       	// Buttons are looked up only if not cached yet; updatePlayPauseButtons uses the same lazy
       	// lookup.
       	if (null == playButton)
       	{
       		playButton = (ImageButton)findViewById(R.id.play);
       	}
       	if (null != playButton)
       	{
       		playButton.setOnClickListener(this);
       	}
       	if (null == pauseButton)
       	{
       		pauseButton = (ImageButton)findViewById(R.id.pause);
       	}
       	if (null != pauseButton)
       	{
       		pauseButton.setOnClickListener(this);
       	}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (null != prevButton)
        {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (null != nextButton)
        {
        	nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (null != shuffleBox)
        {
        	shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (null != repeatBox)
        {
        	repeatBox.setOnClickListener(this);
        }

        if (themeIndex == -1)
        {
        	themeIndex = ActivityIntents.getThemeIndex(this);
        }
        
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
		{
	        ActivityIntents.setupActionBar(actionBar, false, actionBarHelper.shouldUseHomeAsUp(this, ACTIONBAR_PAGE));
	        ActivityIntents.applyTheme(this, actionBar, themeIndex);
		}

    	ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        View frostingView = findViewById(R.id.background_frosting);
        if (null != frostingView)
        {
        	// Gray frosted glass look
        	frostingView.setBackgroundColor(0x7F333333);
        }
        
        boolean showInfo = false;
        // showInfo becomes true when the info dialog was shown or a lookup was pending; it later
        // brings the allowed playlist age down to 0.
        if (null != savedInstanceState)
        {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showInfo = showingTrackInfo;
	        lastErrorHtml = savedInstanceState.getString("LastBad7Html");
	        trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem)
			{
		        showInfo = true;
			}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (null != statusText)
	        {
	        	// Puts back the status line text saved in onSaveInstanceState.
	        	setTrackTitle(statusText);
	        }
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh pending before recreation is dropped.
        pendingRefresh = false;
        // When the manager is neither loading nor expanding, this activity starts the playlist
        // work itself.
        if (!Audio138199_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio138199_track_types, R.array.Audio138199_track_files);
	        if (playlistExpandable)
	    	{
	        	needRefreshAction = true;
	        	// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; with the info dialog shown or
	        	// pending the age passed is 0 instead.
	        	long maxAgeMillis = (!showingTrackInfo && !showInfo) ? (24 * 60 * 60 * 1000) : 0;
	        	loadPlaylist(maxAgeMillis);
	    	}
	        else
	        {
	        	// Build the playlist from the bundled track resources
	    		playlist = new PlaylistExpander(this)
	    			.setId(PLAYLIST_NAME)
	    			.addTracks(this, R.array.Audio138199_track_files, R.array.Audio138199_track_titles, R.array.Audio138199_track_descriptions, R.array.Audio138199_track_types)
	    			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
	    			.setPlayOrder(getShuffleMode())
	    			.setRepeatMode(getRepeatMode())
	    			.setOwnerClassName(getClass().getName())
	                .build();
	            
	    		// A built playlist is shown right away; loaded ones are shown by
	    		// PlaylistManagerReceiver.
	    		refreshList(listView);
	        }
        }
        else
        {
        	// While the manager is busy its broadcast delivers the playlist; only a fresh start
        	// recomputes these flags, since a recreated activity took them from its saved state.
        	if (null == savedInstanceState)
	        {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio138199_track_types, R.array.Audio138199_track_files);
	            needRefreshAction = playlistExpandable;
	        }

	        // An expansion still running gets its spinner back.
	        if (Audio138199_PlaylistManager.isExpanding(this))
        	{
    			showProgressIndicator();
        	}
        }

	    // Hardware volume keys control the music stream on this screen.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    ActivityLifecycleHelper.notifyCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
	    
        ThemeHelper.applyTheme(this);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display)
        {
            // Keeps the rotation seen at creation.
            lastRotation = display.getRotation();
        }
    }
	
    /**
     * Builds a menu only for rows that map to a valid playlist index. Items use the raw list
     * position as id, and group ids 1, 2, 3, 4 and 6 match the cases in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + listOffset;
    	if ((null != playlist) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (null != item)
            {
                String songTitle = item.getTitle();
	            menu.setHeaderTitle(songTitle);
	            // Track info is offered only when the row has an item.
	            menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
	
            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only a phone type of none returns
        // false.
        return (null == tm) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Creates dialog 0 (about), the info dialog and the lookup's progress dialog; their contents
     * are filled later in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 0:
            dialog = AboutDialogs.createDialog(this);
            break;
    
        case INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogDismissListener(this))
                .setOnCancelListener(new PlaybackCancelListener(this))
                .create();
            break;
        
        case GET_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to CancelTaskListener.
            progressDialog.setOnCancelListener(new CancelTaskListener(this));
            break;
        
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
    /**
     * Inflates the screen's menu and the default menu. The share action gets its intent now, from
     * whatever plays when the menu is built; the refresh item is kept only when needRefreshAction
     * is set.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
	    	MenuItem shareMenuItem = menu.findItem(R.id.share);
	    	if (null != shareMenuItem)
	    	{
	    		ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
	    		if (null != shareActionProvider)
	    		{
	    			shareActionProvider.setShareHistoryFileName("share_history.xml");
	    			shareActionProvider.setShareIntent(buildShareIntent());
	    		}
	    	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

    	inflater.inflate(R.menu.default_options_menu, menu);

    	if (needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		// A spinner asked for before the menu existed is shown now that refreshMenuItem is
    		// set.
    		if (progressPending)
    		{
    			showProgressIndicator();
    		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Cancels a running lookup and drops references to the item, the service and the background
	 * drawables.
	 */
	protected void onDestroy()
    {
		ActivityLifecycleHelper.notifyDestroy(this);

        super.onDestroy();
        
        if (null != trackInfoTask)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (null != backgroundView)
        {
        	backgroundView.setImageDrawable(null);
        	backgroundView.setBackgroundDrawable(null);
        	backgroundView = null;
        }
    }
    
    /**
     * Selects index in the local playlist and, when the adapter has an item there and a service
     * exists, hands the playlist to the service and starts that index. It reads the item through
     * the list adapter, so refreshList has to have set the adapter first.
     */
    void playTrack(int index)
    {
    	if (null != playlist)
    	{
	    	playlist.setCurrentIndex(index);
    	}
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        if ((null != audioItem) && (null != audioService))
        {
    		audioService.setPlaylist(playlist);
            audioService.reloadPlaylist();
            audioService.setPlayWhenReady(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", index);
			startService(intent);
            // Cleared so updateSeekBar takes the new title from the service.
            trackTitleView = null;
            // If not connected yet, binds with the same intent; otherwise the seek bar is
            // refreshed at once.
            if (!serviceConnected)
            {
                bindRequested = true;
    			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
    	int index = position + listOffset;
    	// Negative indexes are ignored.
    	if (index >= 0)
    	{
    		playTrack(index);
    	}
        super.onListItemClick(listView, v, position, id);
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
        case R.id.stop:
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
        	// Saves the position first so refreshList can put the list back after the expansion.
        	saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
	        startActivity(buildShareIntent());
            handled = true;
            break;

        case R.id.shuffle_mode_on:
			// Shuffle items leave handled false, so they are still passed to
			// ActivityIntents.handleOptionsItem and super.
			setShuffleMode(PlayOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
        	// Repeat items count as handled only when a playlist exists.
        	if (null != playlist)
        	{
				setRepeatMode(RepeatMode.OFF, null);
            	handled = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (null != playlist)
        	{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (null != playlist)
        	{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        // Unhandled items go to the shared handler, then to super.
        return handled || ActivityIntents.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
	protected void onPause()
    {
		ActivityLifecycleHelper.notifyPause(this);

    	super.onPause();
        
        // Save the current position in the list
        saveListPosition();
        
        // Cleared here and set again only by onRetainNonConfigurationInstance.
        configRetained = false;
    }
    
    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup behind the progress
     * dialog.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == INFO_DIALOG)
    	{
            // Each section below, with its heading, line and text, is shown only when its text is
            // non-empty.
            if (showingTrackInfo && (null != trackInfoView))
            {
            	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            	if (null != titleText)
            	{
		            // An empty title shows track_has_no_title instead.
		            if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
		            {
		            	titleText.setText(trackInfoTitle);
		            }
		            else
		            {
		            	titleText.setText(getString(R.string.track_has_no_title));
		            }
            	}
            	
            	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLine = trackInfoView.findViewById(R.id.artist_line);
            	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
	            {
	            	if (null != artistHeading)
	            	{
	            		artistHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (null != artistLine)
	            	{
	            		artistLine.setVisibility(View.VISIBLE);
	            	}
	            	if (null != artistText)
	            	{
	            		artistText.setText(trackInfoArtist);
	            		artistText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (null != artistHeading)
	            	{
	            		artistHeading.setVisibility(View.GONE);
	            	}
	            	if (null != artistLine)
	            	{
	            		artistLine.setVisibility(View.GONE);
	            	}
	            	if (null != artistText)
	            	{
	            		artistText.setVisibility(View.GONE);
	            	}
	            }
            	
            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
	            {
	            	if (null != albumHeading)
	            	{
	            		albumHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (null != albumLine)
	            	{
	            		albumLine.setVisibility(View.VISIBLE);
	            	}
	            	if (null != albumText)
	            	{
	            		albumText.setText(trackInfoAlbum);
	            		albumText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (null != albumHeading)
	            	{
	            		albumHeading.setVisibility(View.GONE);
	            	}
	            	if (null != albumLine)
	            	{
	            		albumLine.setVisibility(View.GONE);
	            	}
	            	if (null != albumText)
	            	{
	            		albumText.setVisibility(View.GONE);
	            	}
	            }
            	
            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            	View yearLine = trackInfoView.findViewById(R.id.year_line);
            	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
	            {
	            	if (null != yearHeading)
	            	{
	            		yearHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (null != yearLine)
	            	{
	            		yearLine.setVisibility(View.VISIBLE);
	            	}
	            	if (null != yearText)
	            	{
	            		yearText.setText(trackInfoYear);
	            		yearText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (null != yearHeading)
	            	{
	            		yearHeading.setVisibility(View.GONE);
	            	}
	            	if (null != yearLine)
	            	{
	            		yearLine.setVisibility(View.GONE);
	            	}
	            	if (null != yearText)
	            	{
	            		yearText.setVisibility(View.GONE);
	            	}
	            }
            	
            	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
	            {
	            	if (null != shoutcastHeading)
	            	{
	            		shoutcastHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (null != shoutcastLine)
	            	{
	            		shoutcastLine.setVisibility(View.VISIBLE);
	            	}
	            	if (null != shoutcastText)
	            	{
	            		shoutcastText.setText(trackInfoShoutcast);
	            		shoutcastText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (null != shoutcastHeading)
	            	{
	            		shoutcastHeading.setVisibility(View.GONE);
	            	}
	            	if (null != shoutcastLine)
	            	{
	            		shoutcastLine.setVisibility(View.GONE);
	            	}
	            	if (null != shoutcastText)
	            	{
	            		shoutcastText.setVisibility(View.GONE);
	            	}
	            }
            	
            	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
	            {
	            	if (null != descriptionHeading)
	            	{
	            		descriptionHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (null != descriptionLine)
	            	{
	            		descriptionLine.setVisibility(View.VISIBLE);
	            	}
	            	if (null != descriptionText)
	            	{
	            		descriptionText.setText(trackInfoDescription);
	            		descriptionText.setVisibility(View.VISIBLE);
		                ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                if (null != sv)
		                {
		    		        // Posted so the scroll runs after the dialog's layout.
		    		        sv.post(new ScrollToPositionRunnable(this, sv));
		                }
	            	}
	            }
	            else
	            {
	            	if (null != descriptionHeading)
	            	{
	            		descriptionHeading.setVisibility(View.GONE);
	            	}
	            	if (null != descriptionLine)
	            	{
	            		descriptionLine.setVisibility(View.GONE);
	            	}
	            	if (null != descriptionText)
	            	{
	            		descriptionText.setVisibility(View.GONE);
	            	}
	            }
            }
    	}
    	else if (id == GET_TRACK_INFO_DIALOG)
    	{
    		// Picks the lookup by item type: live streams read stream metadata, assets open a
    		// descriptor from the app's assets, other items are fetched by RemoteTrackTask.
    		AudioItem selectedItem = trackInfoItem;
            if (null != selectedItem)
            {
            	String itemUri = selectedItem.getUri();
	    	    if (selectedItem.getTrackType().isLiveStream())
	    	    {
	    	    	// A live stream whose URI equals lastErrorHtml is shown without metadata
	    	    	// instead of being queried again.
	    	    	if (isNewErrorHtml(itemUri))
	    	    	{
                        trackInfoItem = selectedItem;
		                TrackLoadListenerAlt callback = new TrackLoadListenerAlt(this, selectedItem);
		                MetadataLoader task = new MetadataLoader(callback);
		                trackInfoTask = task;
	            		task.execute(itemUri);
	    	    	}
	    	    	else
	    	    	{
	                    // The last error for this stream hasn't changed: show the item without metadata
	    	            postTrackInfo(selectedItem, LoadedTrack.empty());
	    	    	}
	    	    }
	    	    else
	    	    {
                    trackInfoItem = selectedItem;
                    TrackInfoItemCallback callback = new TrackInfoItemCallback(this, selectedItem);
                    if (selectedItem.isAsset())
                    {
                        // A dialog restored before the playlist is back waits for the playlist receiver.
                        if (playlist == null)
                        {
                            // Returning leaves trackInfoItem set and trackInfoTask null, the state
                            // PlaylistManagerReceiver checks to rebuild this dialog.
                            return;
                        }
                        AssetDescriptorLoader task = new AssetDescriptorLoader(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor assetFileDescriptor = null;
                        try
                        {
                        	String filename = selectedItem.getUri();
                        	// Asset paths are relative to the playlist folder, e.g. folder "music"
                        	// and URI "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                        	// the URI as is.
                        	String folder = playlist.getFolder();
                        	if ((null != folder) && !"".equals(folder))
                        	{
                        		filename = folder + "/" + filename;
                        	}
                        	assetFileDescriptor = getAssets().openFd(filename);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the lookup is marked done and the item is shown without
                            // info.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            
                            if (null != uiHandler)
                            {
                                uiHandler.post(new ShowTrackWithoutInfoRunnable(this, selectedItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackTask task = new RemoteTrackTask(callback);
                        trackInfoTask = task;
                        task.execute(itemUri);
                    }
	    	    }
            }
            else
            {
                // With no item to look up, an error is posted instead.
                if (null != uiHandler)
                {
                    uiHandler.post(new ShowTrackInfoErrorRunnable(this));
                }
            }
    	}
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Select the appropriate radio button for
		//  * the shuffle mode
		//  * the repeat mode
	    MenuItem itemSelected;
        // Checks the radio item for the stored shuffle mode.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeMenuItem)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
            	int idShuffle = (getShuffleMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                itemSelected = subMenu.findItem(idShuffle);
                if (null != itemSelected)
                {
                    itemSelected.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenuItem)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int idRepeat;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
	                idRepeat = R.id.repeat_mode_off;
					break;
				
				case ONE_TRACK:
	                idRepeat = R.id.repeat_mode_single;
					break;
				
				case ALL_TRACKS:
	                idRepeat = R.id.repeat_mode_all;
					break;
				
				default:
	                // An unknown mode shows as off, as in updateRepeatIndicator.
	                idRepeat = R.id.repeat_mode_off;
					break;
				}
                itemSelected = subMenu.findItem(idRepeat);
                if (null != itemSelected)
                {
                    itemSelected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists are reloaded: an expanded status triggers a new expansion, a
        // saved one a load with a one-day age; any other status leaves the list as it is.
        if (playlistExpandable)
        {
            ActivityLifecycleHelper.notifyRestart();
            
            PlaylistStatus status = Audio138199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
            	long maxAgeMillis = 24 * 60 * 60 * 1000;
            	loadPlaylist(maxAgeMillis);
            }
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        listState = savedInstanceState.getParcelable("listState");
    }
    
    protected void onResume()
    {
        super.onResume();
        
        // Restore the previous list position, if appropriate
        if (listState != null)
        { 
            // Applied once; clearing it stops a later resume from jumping back.
            getListView().onRestoreInstanceState(listState); 
            listState = null;
        }
        ActivityLifecycleHelper.notifyResume(this);
    }
    
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        configRetained = true;
        
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Saves the list state and the info, status and menu flags under the keys onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Only a pending lookup saves its item; its absence reads back as null.
        if (trackInfoItem != null)
        {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows and its view exists.
        if (showingTrackInfo && (null != trackInfoView))
        {
        	View v = trackInfoView.findViewById(R.id.scrollview);
        	if (null != v)
        	{
        	    trackInfoScrollY = v.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service and registers the three receivers, each only if not already done, so
     * repeated starts don't register twice; onStop undoes them all.
     */
    protected void onStart()
    {
        super.onStart();
        
        ActivityLifecycleHelper.notifyStart(this);
        
        ActivityIntents.applyActionBarTheme(getSupportActionBar(), themeIndex);
    	
        playerType = PodcastPreferences.getPlaybackMode(this);
        
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceConnected && !bindRequested)
        {
        	bindRequested = true;
    	    Intent intent = new Intent("com.fenviren.juzamma.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (null == audioServiceReceiver)
        {
            IntentFilter filter = new IntentFilter("com.fenviren.juzamma.broadcast.STATE_CHANGED");
            filter.addAction("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenviren.juzamma.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenviren.juzamma.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenviren.juzamma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio138199$AudioServiceReceiver(this);
            if (null != audioServiceReceiver)
            {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (null == setRingtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenviren.juzamma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio138199$SetRingtoneReceiver(this);
            if (null != setRingtoneReceiver)
            {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (null == playlistManagerReceiver)
        {
            IntentFilter filter = new IntentFilter("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenviren.juzamma.Audio138199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio138199$PlaylistManagerReceiver(this);
            if (null != playlistManagerReceiver)
            {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar, which stays disabled until the service plays this playlist.
        updateSeekBar();
    }
    
    protected void onStop()
    {
    	super.onStop();
    	
        // Saves only expandable playlists, and not while the manager is saving or expanding.
        if (playlistExpandable && !Audio138199_PlaylistManager.isSavingOrExpanding(this))
        {
        	savePlaylist();
        }
        
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        // Unbinds even when the bind was only requested, since bindService has already been
        // called.
        if (serviceConnected || bindRequested)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        
        if (null != audioServiceReceiver)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (null != setRingtoneReceiver)
        {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (null != playlistManagerReceiver)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Stopped, so that the updater does not take the title again before the next start.
        if (null != seekBar)
        {
            seekBar.removeCallbacks(seekUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        
        // Hides the spinner and clears a pending one.
        hideProgressIndicator();
        
        ActivityLifecycleHelper.notifyStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
	
	/**
	 * Applies the order to the local playlist and the service's copy, updates the icon, stores the
	 * choice under PLAYLIST_MODE and shows toastString when it is non-empty. Choosing shuffle
	 * reorders the local playlist at once.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String toastString)
	{
		if (null != playlist)
		{
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (null != audioService)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist)
		{
    		servicePlaylist.setPlayOrder(shuffleMode);
            // The service's playlist is shuffled only when there is no local playlist or
            // hasSameOrder reports the two orders differ.
            boolean shuffleAllowed = (null != playlist) ? !servicePlaylist.hasSameOrder(playlist) : true;
    		if ((shuffleMode == PlayOrder.SHUFFLE) && shuffleAllowed)
    		{
    			servicePlaylist.shuffle();
    		}
		}
		
		updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
            	// Stored by enum name; getShuffleMode parses it back with valueOf.
            	edit.putString("PLAYLIST_MODE", shuffleMode.name());
            	edit.commit();
            }
        }
        
        if ((null != toastString) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and stores it under
	 * REPEAT_MODE, showing toastString when non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastString)
	{
		if (null != audioService)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (null != playlist)
		{
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
            	edit.putString("REPEAT_MODE", repeatMode.name());
            	edit.commit();
            }
        }
        
        if ((null != toastString) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}
	
	private void updateShuffleIndicator(PlayOrder shuffleMode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicator)
		{
			// Any order other than SHUFFLE shows the off icon.
			switch (shuffleMode)
			{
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
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeatIndicator)
		{
			switch (repeatMode)
			{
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
	
	void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Names the three RingtoneManager types for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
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
	 * At most one of play and pause shows: pause only when isPlaying is true and the service plays
	 * this playlist. E.g. isPlaying true for another playlist still shows play.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = (isPlaying && isPlayingPlaylist());
		if (null == playButton)
		{
	       	playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
        {
            if (playing)
            {
                // Hide the play button when it is playing
            	playButton.setVisibility(View.GONE);
            }
            else
            {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
		if (null == pauseButton)
		{
	       	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (null != pauseButton)
        {
            if (playing)
            {
                // Show the pause button when it is playing
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
	void stopTimeBlinking()
	{
		// Does nothing until the current time view has been found, so the time can always be made
		// visible here.
		if ((null != progressTicker) && (null != currentTimeView))
		{
			progressTicker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startTimeBlinking()
	{
		if (null != progressTicker)
		{
			progressTicker.startBlinking();
		}
	}
	
	void resetSeekBar()
	{
		if (null == seekBar)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar)
		{
			seekBar.setProgress(0);
		}
		// The time text is reset even when no seek bar exists.
		setCurrentTime("0:00");
	}
	
	private void setTotalTime(String text)
	{
        // The view is looked up once and cached; a layout without it makes this a no-op.
        if (null == totalTimeView)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView)
        {
            totalTimeView.setText(text);
        }
	}
    
	final void setCurrentTime(String text)
	{
        if (null == currentTimeView)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView)
        {
            currentTimeView.setText(text);
        }
	}
    
	/**
	 * Starts an expansion by the playlist manager and shows the spinner. The playlist is built
	 * without tracks and set as the manager's current playlist, the track resource ids travel in
	 * the intent, and the manager is asked to save afterwards; the result arrives at
	 * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR. If the builder returns null a toast
	 * appears and the existing list is refreshed.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.fenviren.juzamma.Audio138199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio138199_PlaylistManager.class);
		// This local hides the field; the field is replaced only when the expansion result comes
		// back.
		Playlist playlist = new PlaylistExpander(this)
			.setId(PLAYLIST_NAME)
			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClassName(getClass().getName())
		    .build();
		if (null != playlist)
    	{
			Audio138199_PlaylistManager.setCurrentPlaylist(playlist);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138199_track_files);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138199_track_titles);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138199_track_descriptions);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138199_track_types);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
	    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
   			showProgressIndicator();
    	}
    	else
    	{
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		refreshList(getListView());
    	}
	}
    
	/**
	 * Displays a message in the status line of the activity.
	 * @param text
	 */
	final void setTrackTitle(String text)
	{
		// Kept so the text can be saved and compared even when the view isn't there.
		statusText = text;
        if (null == trackTitleView)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView)
        {
            trackTitleView.setText(text);
        }
	}
    
	/**
	 * Reads the stored REPEAT_MODE, with OFF when nothing is stored. The playlist and the service
	 * are consulted only when no preferences object comes back. valueOf throws if the stored name
	 * is not a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
		if (null != prefs)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (null == repeatMode)
		{
			if (null != playlist)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (null != audioService)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
    
	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode()
	{
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
		if (null != prefs)
		{
			shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (null == shuffleMode)
		{
			if (null != playlist)
			{
				shuffleMode = playlist.getPlayOrder();
			}
			else if (null != audioService)
			{
				shuffleMode = audioService.getPlayOrder();
			}
			else
			{
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
    
    /**
     * Stores the first visible row and its pixel offset for refreshList's setSelectionFromTop;
     * e.g. row 5 scrolled 12 px out of view stores 5 and -12. With a playlist, its state name and
     * current index are stored too.
     */
    private void saveListPosition()
    {
        // Save the current position in the list
    	int listIndex = getListView().getFirstVisiblePosition();
        View firstItemView = getListView().getChildAt(0);
        // An empty list has no child, so the offset is 0.
        int listTop = (null == firstItemView) ? 0 : firstItemView.getTop();
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
	    	SharedPreferences.Editor editor = prefs.edit();
	        if (null != editor)
	        {
		    	editor.putInt("listIndex", listIndex);
		    	editor.putInt("listTop", listTop);
		        if (null != playlist)
		        {
		        	editor.putString("playerState", playlist.getPlaybackState().name());
		        	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
		        editor.commit();
	        }
        }
    }
    
	final boolean isPlayingPlaylist()
	{
		// True only with both a service and a playlist, when the service holds the same playlist
		// by isSamePlaylist; most playback updates on this screen depend on it.
		return (null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    /**
     * Prefers the service's current track: its now-playing text, unless it is the no_track text,
     * plus a shareable URI. Otherwise the local current item's text is used, and when nothing came
     * out, the app name. Returns a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent()
    {
        String text = "";
        if ((audioService != null) && audioService.hasCurrentTrack())
        {
            String trackTitle = audioService.getNowPlayingText();
            if ((null != trackTitle) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if ((null != currentItem) && currentItem.isUriShareable())
            {
                // Append the item's URI
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += currentItem.getUri();
            }
        }
        else if ((null != playlist) && (playlist.getCurrentIndex() != -1))
        {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0)
        {
        	text = getString(R.string.listening_to, ActivityIntents.getAppName(this, themeIndex));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
    
    /**
     * Looks the seek bar up again and enables it only while the service plays this playlist. With
     * a current track it sets the maximum to the duration, the position and both times, with -1
     * shown as 0:00, and schedules seekUpdater a second later if playing. It also installs a new
     * SeekListener and syncs the buttons on each call.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
            	seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, by
                    // playTrack or onStop.
                    if (null == trackTitleView)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }                
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.formatTime(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                    	setTotalTime(TimeFormatter.formatTime(totalTime));
                    }
                    else
                    {
                    	setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
            	seekBar.setEnabled(false);
            }
        }
    }
    
    final void savePlaylist()
    {
		Intent intent = new Intent("com.fenviren.juzamma.Audio138199.PlaylistManager.action.SAVE", null, this, Audio138199_PlaylistManager.class);
    	intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		// The intent carries only the filename; the playlist goes through the manager's static
		// current playlist, set just before the service starts.
		Audio138199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
	
	/**
	 * Before the refresh menu item exists, only progressPending is set, and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showProgressIndicator()
	{
		if (null != refreshMenuItem)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Also clears a pending spinner so a later menu build won't show it.
	 */
	final void hideProgressIndicator()
	{
		if (null != refreshMenuItem)
		{
		    refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	private void showToast(final String message)
	{
		// Null or empty messages are ignored; one toast is reused for the rest.
		if ((null != message) && (message.length() > 0))
		{
			if (null == toast)
			{
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
