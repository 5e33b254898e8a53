/*
 * A list activity that shows a playlist of tracks, plays them through a bound audio service, and
 * offers track info, ringtone and alarm setting, sharing, and shuffle and repeat controls.
 * onCreate either builds the playlist from packaged resource arrays or asks the playlist manager
 * service to load or expand it; the answer arrives at PlaylistManagerReceiver, which installs it
 * through refreshList and syncServicePlaylist. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so the two must stay paired. Shuffle and
 * repeat live in a shared preferences file and are copied onto every new playlist.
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

public class Audio138205 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids for showDialog, handled by onCreateDialog and onPrepareDialog; the progress
     * dialog id is package-visible so the playlist receiver can remove and reshow it to restart a
     * pending load.
     */
    private static final int ABOUT_DIALOG_ID = 0;
    static final int GET_TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    // Context menu groups.
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int GET_TRACK_INFO_GROUP = 6;
    private static final int NEW_CLOUD_DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_NOTPLAY_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_CLOUD_DOWNLOAD_GROUP = 14;
    private static final int PLAY_CACHED_GROUP = 15;
    private static final int PAUSE_CLOUD_DOWNLOAD_GROUP = 16;
    private static final int STOP_CLOUD_DOWNLOAD_GROUP = 17;
    private static final int REMOVE_CLOUD_DOWNLOAD_GROUP = 18;
    private static final int DELETE_CACHED_GROUP = 19;

    private static boolean debugEnabled = true;
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * Content of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved under TrackInfoScrollY and read back in onCreate
     * with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled by setTrackInfo and saved and restored with the instance state; in
     * onPrepareDialog a null or empty value hides its section, except the title, which falls back
     * to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It drives the load started by the progress dialog, is
     * saved as GettingTrackInfo so a recreated activity resumes the load, and is cleared by
     * postTrackInfo and onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running track info load; cancelled in onDestroy, and the playlist receiver only reopens the
     * progress dialog when this is null.
     */
    TrackInfoTask currentLoadTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it gets empty metadata without a
     * fetch. Saved and restored under LastBad7Html.
     */
    volatile String lastBad7Html;

    private ImageView backgroundView;
    /**
     * -1 until onCreate reads the theme index; the value is then applied to the action bar in
     * onCreate and onStart.
     */
    int themeIndex = -1;
    /**
     * True when the playlist comes from the playlist manager rather than from the packaged arrays;
     * it gates saving in onStop and reloading in onRestart, and is saved with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, onStop unregisters it and sets it back to null.
     */
    private Audio138205$AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio138205$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio138205$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask2 cacheSyncTask;

    AudioCache trackInfoFetcher;
    AudioCacheService audioCacheService;
    /**
     * Reset to null in onDestroy; each use checks it first or runs behind isPlayingPlaylist, which
     * does.
     */
    AudioService audioService;
    boolean cacheBound;

    /**
     * The playlist on which this activity is operating.
     */
    Playlist playlist;

    /**
     * When true, the next refreshList with a service starts track 0 if the service is idle or
     * active on another playlist, then clears the flag; onCreate sets it to false.
     */
    boolean needsSelectionRestore;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * List scroll state taken in onRestoreInstanceState and applied to the list once in onResume,
     * then dropped.
     */
    private Parcelable listState;
    /**
     * Added to each list position to get the playlist index, both for item clicks and for the
     * context menu.
     */
    private int listOffset;

    /**
     * The refresh action, kept only when needRefreshAction holds. progressPending remembers a
     * progress request made while this was still null, so onCreateOptionsMenu can show it once the
     * item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; derived from playlistExpandable in
     * onCreate and saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Replaced in onStart with the mode read from PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * bindRequested is set whenever bindService is called; onStart binds only when neither flag
     * holds, and onStop unbinds when either holds and then clears both.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * Switches for context menu actions, checked both when the menu is built and again when an
     * item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps or removes the share action in the options menu.
     */
    private boolean shareMenuEnabled = true;

    boolean stopOnDestroy = false;
    /**
     * True while the track info dialog is to show; saved with the instance state, and when
     * restored true it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Posted on the seek bar one second later by updateSeekBar while playing, and removed from it
     * in onStop.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable2(this);
    SeekBar seekBar;
    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the no
     * track string by the audio service receiver.
     */
    String statusText;

    /**
     * Created with the activity; track info results and errors are posted to it so they run after
     * the current callback returns.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeCurrent; stopTimeBlinking does nothing until it has been found.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    /** Whether the next blink shows the current time; each blink flips it. */
    boolean blinkVisible;

    /**
     * Drives the blinking of the current time while paused, through startBlinking and
     * stopBlinking.
     */
    LoadingIndicator periodicUpdater = new LoadingIndicator(new BlinkRunnable3(this));

    /**
     * Display rotation recorded at the end of onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * The same connection object is used by both bindService calls and by unbindService in onStop.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection3(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the music controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; setInflatedId(NO_ID) leaves the inflated tree with
        // its own id, and a null inflation result hides the stub.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View inflatedTree = controlStub.inflate();
            if (inflatedTree == null) {
                controlStub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView) inflatedTree.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        int color = ColorParser.parseColor("#bebebe");
                        textView.setTextColor(color);
                    }
                    catch (IllegalArgumentException ex) {
                        // Unable to parse the color; keep the default one.
                    }
                }
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // controls only need a listener, and every one of them is routed to onClick.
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

        View indicatorBlock = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBlock != null) {
            indicatorBlock.setOnClickListener(this);
        }

        indicatorBlock = findViewById(R.id.indicator_repeat_box);
        if (indicatorBlock != null) {
            indicatorBlock.setOnClickListener(this);
        }

        // Read only while still unset, so the theme index is looked up at most once per instance.
        if (themeIndex == -1) {
            themeIndex = ActivityIntents.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityIntents.setupActionBar(actionBar, false, Audio138205.actionBarHelper.shouldUseHomeAsUp(this, "list"));
            ActivityIntents.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        // Long presses on list rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            int frostedColor = 0x7f333333;  // dark gray at about 50% opacity
            backgroundFrosting.setBackgroundColor(frostedColor);
        }

        // True when the bundle holds a pending track info item, meaning the progress dialog will
        // reload it after recreation.
        boolean isRecreatingWithLoading;

        // Restore the saved instance state if there is any.
        if (savedInstanceState != null) {
            // These keys mirror those written in onSaveInstanceState; a key renamed on one side
            // would silently read back its default here.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isRecreatingWithLoading = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back into the title view; a null status leaves the view
            // untouched.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            isRecreatingWithLoading = false;
        }

        needsSelectionRestore = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the refresh state is set up; otherwise the playlist is requested or
        // built right here.
        if (!Audio138205_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether an action bar refresh action will be needed.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio138205_track_types, R.array.Audio138205_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh start, with no track info to restore, accepts a saved playlist up to one
                // day old (1000*60*60*24 = 86,400,000 ms); a recreation tied to track info passes
                // 0 instead.
                boolean install = !isRecreatingWithLoading && !showingTrackInfo;

                loadPlaylist((install) ? 1000*60*60*24 : 0);
            }
            else {
                // Build the playlist from the tracks packaged into this APK.
                Playlist embeddedPlaylist = new PlaylistExpander(this)
                        .setId("Audio138205/playlist_599788_417767_138205")
                        .addTracks(this,
                                R.array.Audio138205_track_files,
                                R.array.Audio138205_track_titles,
                                R.array.Audio138205_track_descriptions,
                                R.array.Audio138205_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClassName(getClass().getName())
                        .build();
                // The embedded playlist needs no round trip through the manager, so it goes into
                // the list at once.
                playlist = embeddedPlaylist;

                // Install the playlist into the ListView.
                refreshList(listView);
            }
        }
        else {
            // Only a fresh launch recomputes expandability; a recreated activity already restored
            // both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio138205_track_types, R.array.Audio138205_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Re-shows the progress while an expansion still runs; with no menu yet this only sets
            // progressPending.
            if (Audio138205_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.notifyCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.applyTheme(this);

        Display display = ( (WindowManager) getSystemService(WINDOW_SERVICE) ).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.notifyStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActivityIntents.applyActionBarTheme(actionBar, themeIndex);

        // Read on every start, so a changed preference takes effect the next time the activity is
        // shown.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind the audio service.
        if (!serviceConnected && !bindRequested) {
            // Set before bindService so a repeated onStart does not bind again and onStop still
            // unbinds if the connection has not arrived yet.
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service when needed; the binding intent carries the
            // START action and a player type of 0.
            Intent bindIntent = new Intent("com.fenviren.juzamma.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Created and registered only when null; onStop unregisters and clears it, so each start
        // registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.juzamma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenviren.juzamma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenviren.juzamma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenviren.juzamma.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio138205$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register a receiver for broadcasts from the setRingtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenviren.juzamma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio138205$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register a receiver for broadcasts from the PlaylistManager service.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenviren.juzamma.Audio138205.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio138205$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the bar, time labels and buttons up to date in case playback changed while the
        // activity was stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable && !Audio138205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancels the task with interruption and drops it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind is pending; unbindService on a connection that was
        // never bound throws IllegalArgumentException.
        if (serviceConnected || bindRequested) {
            this.unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }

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

        // Stopped, so that the updater does not take the title again before the next start.
        if (seekBar != null) {
            seekBar.removeCallbacks(seekUpdater);
        }
        // Clear references to views for which references are no longer valid.
        trackTitleView = null;
        seekBar = null;

        // Clears the progress indicator and any pending request, since the menu item may be
        // rebuilt before the next start.
        hideRefreshProgress();

        ActivityLifecycleHelper.notifyStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.notifyDestroy(this);

        super.onDestroy();

        // Cancels any track info load still running and forgets the pending item, so nothing
        // resumes it.
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // Drops the background's image and drawable so the view no longer holds them.
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed: an EXPANDED status triggers a new
        // expansion, SAVED a load accepting a file up to one day old (86,400,000 ms); any other
        // status does nothing.
        if (playlistExpandable) {
            ActivityLifecycleHelper.notifyRestart();
            PlaylistStatus status = Audio138205_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void  onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list once.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.notifyPause(this);

        super.onPause();

        // Stores the list position, playback state and current track every time the activity
        // leaves the foreground.
        savePlaylistPosition();

        // Ends the window in which retainingInstance reports a configuration change.
        retainingInstance = false;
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
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        // Kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        instanceState.putParcelable("listState", listState);

        // Written only when a load is pending; its absence makes onCreate treat the next creation
        // as not reloading track info.
        if (pendingTrackInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        instanceState.putString("LastBad7Html", lastBad7Html);

        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }

    /**
     * Records that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ABOUT_DIALOG_ID:
                dialog = AboutDialogs.createDialog(this);
                break;

            case Audio138205.GET_TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; the OK button and cancel each get a listener that takes the
                // activity.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OnClickResetListener(this))
                        .setOnCancelListener(new OnCancelResetListener(this))
                        .create();
                break;

            case Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID:
                // Indeterminate progress whose cancel goes to TaskCancelListener; the load itself
                // starts in onPrepareDialog, which runs every time the dialog is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener(this));
                break;

            default:
                // Unknown ids fall back to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Audio138205.GET_TRACK_INFO_DIALOG_ID) {
            // Filled only while showingTrackInfo holds and the view exists. Artist, album, year,
            // shoutcast and description each hide their heading, line and value when null or
            // empty, using the same steps as the artist section.
            if (showingTrackInfo && trackInfoView != null) {
                int visibility;

                // Set the track title.
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title string instead.
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the text or possibly hide the ARTIST heading and line, value.
                View titleRow = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }
                if (titleRow != null) {
                    titleRow.setVisibility(visibility);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.GONE) {
                        text.setVisibility(visibility);
                    }
                    else {
                        text.setText(trackInfoArtist);
                        text.setVisibility(visibility);
                    }
                }

                // Set the text or possibly hide the ALBUM heading and line, value.
                titleRow = trackInfoView.findViewById(R.id.album_heading);
                titleLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }
                if (titleRow != null) {
                    titleRow.setVisibility(visibility);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.GONE) {
                        text.setVisibility(visibility);
                    }
                    else {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(visibility);
                    }
                }

                // Set the text or possibly hide the YEAR heading and line, value.
                titleRow = trackInfoView.findViewById(R.id.year_heading);
                titleLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }
                if (titleRow != null) {
                    titleRow.setVisibility(visibility);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.GONE) {
                        text.setVisibility(visibility);
                    }
                    else {
                        text.setText(trackInfoYear);
                        text.setVisibility(visibility);
                    }
                }

                // Set the text or possibly hide the SHOUTCAST heading and line, value.
                titleRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }
                if (titleRow != null) {
                    titleRow.setVisibility(visibility);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.GONE) {
                        text.setVisibility(visibility);
                    }
                    else {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(visibility);
                    }
                }

                // Set the text or possibly hide the DESCRIPTION heading and line, value.
                titleRow = trackInfoView.findViewById(R.id.description_heading);
                titleLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }
                if (titleRow != null) {
                    titleRow.setVisibility(visibility);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(visibility);
                }
                if (text != null) {
                    if (visibility == View.GONE) {
                        text.setVisibility(visibility);
                    }
                    else {
                        text.setText(trackInfoDescription);
                        text.setVisibility(visibility);
                        // Only when a description shows is the scroll task posted to the scroll
                        // view, so it runs after this call rather than inside it.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
                        }
                    }
                }
            }
        }
        else if (id == Audio138205.GET_TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Runs on every showing of the progress dialog, which is why the playlist receiver
            // removes and reshows the dialog to restart a load.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get status metadata from their URI; other tracks get the metadata
                // of the track file.
                if (item.getTrackType().isLiveStream()) {
                    // Live stream: fetch the stream's status page unless it failed before.
                    if (isNewHtml(item.getUri())) {
                        // Stays set for the whole load; postTrackInfo clears it along with
                        // currentLoadTask.
                        pendingTrackInfoItem = item;
                        LoadCallbackAdapter callback = new LoadCallbackAdapter(this, item);
                        MetadataLoader task = new MetadataLoader(callback);
                        currentLoadTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        // No fetch: empty metadata makes setTrackInfo use the item's title and an
                        // empty stream section.
                        postTrackInfo(item, LoadedTrack.empty());
                    }
                }
                else {
                    // Read the metadata of the track file.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are opened from the APK by file descriptor; other tracks are read
                    // from their URI by RemoteTrackTask.
                    if (item.isAsset()) {
                        // A dialog restored before the playlist is back waits for the playlist receiver.
                        if (playlist == null) {
                            return;
                        }
                        AssetDescriptorLoader task = new AssetDescriptorLoader(callback);
                        currentLoadTask = task;
                        try {
                            String fileName = item.getUri();
                            String folder = playlist.getFolder();
                            // The playlist folder prefixes the asset name: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3"; a null or empty folder uses the URI as
                            // is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened the load state is cleared and
                            // PrepareTrackRunnable is posted instead of a result.
                            e.printStackTrace();
                            currentLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new PrepareTrackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackTask task = new RemoteTrackTask(callback);
                        currentLoadTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // With no pending item there is nothing to load. TrackInfoErrorRunnable3 is posted
                // to run after this call returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable3(this));
                }
            }
        }
    }

    /**
     * Installs the current playlist into the list view and restores the
     * saved list position.
     *
     * @param listView the activity's list view
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            int layout = R.layout.audio_list_row_audio138205;
            // The first call creates the adapter; later calls swap the playlist into the existing
            // one, which is cast to PlaylistAdapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, layout));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Values written by savePlaylistPosition; with none saved both default to 0,
                // putting the first row at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (needsSelectionRestore && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: an idle service plays track 0; a service active on this same playlist
                // keeps playing, and the flag is only cleared.
                if (audioService.isIdle() || (audioService.isActive() && !playlistPlaying)) {
                    playTrack(0);
                }

                needsSelectionRestore = false;
            }
        }
    }

    /**
     * Stores the given track information for the track info dialog.
     */
    void setTrackInfo(AudioItem item, LoadedTrack metadata) {
        // Only real metadata, neither null nor the LoadedTrack.empty() instance, builds the stream
        // section.
        if (metadata != null && metadata != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A non-empty song title gives the item title, two line separators and the song
                // title, so the dialog shows them on separate lines.
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline from a non-zero stream status, current and unique
            // listeners, peak listeners, max listeners, then bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so their dialog sections hide; only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one with no index or state
            // copied.
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // isEqualTo compares the service's playlist with the activity's playlist field,
                // not the argument; the playlist receiver assigns that field to the argument
                // before calling.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with a different playlist is left alone: returning here
                        // also skips setPlaylist and reloadPlaylist.
                        return;
                    }
                    // If the service playlist's current index no longer points at the service's
                    // current item, that item is found in the new list by identity and then by
                    // URI. Example: the playing URI moved from index 2 to 5, so 5 is selected; if
                    // not found, -1 fails isValidIndex and no index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist of
                // the same identity.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.reloadPlaylist();
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Converts the row position to a playlist index; a negative result plays nothing.
        int playlistIndex = position + listOffset;
        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
        }

        super.onListItemClick(listView, view, position, id);
    }

    private void setShuffleMode(PlayOrder playOrder, String toastMessage) {
        Playlist activityPlaylist = null;
        if (playlist != null) {
            // The activity's playlist is shuffled at once. The service's playlist is reshuffled
            // only when its order differs from the activity's, or there is no activity playlist,
            // so the two share one order when they can.
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            activityPlaylist = playlist;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Reshuffle the service's playlist unless it matches the
            // activity's playlist.
            servicePlaylist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE &&
                    ((activityPlaylist != null && !servicePlaylist.hasSameOrder(activityPlaylist)) ||
                            activityPlaylist == null)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playOrder);

        // Save the selected shuffle/sequential setting in preferences
        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        // Stored by enum name under PLAYLIST_MODE in the shared file that getPlaylistMode reads,
        // so the choice outlives the activity.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeText = playOrder.name();
                editor.putString("PLAYLIST_MODE", modeText);
                editor.commit();
            }
        }

        // Only non-empty messages show; the options menu passes null and so changes the mode
        // silently.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Any order other than SHUFFLE shows the off icon.
            switch (playOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Applied to both the service and the activity's playlist so each keeps the same mode; no
        // comparison is needed as with shuffle.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Update the repeat mode indicator.
        updateRepeatIndicator(repeatMode);

        // Save the selected repeat mode in preferences.
        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Unknown modes show the off icon.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /** Updates the shuffle and repeat indicators from the saved modes. */
    void updateModeIndicators() {
        // Both indicators follow the saved preferences, not the playlist's own modes.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows the pause button while this activity's playlist is playing,
     * otherwise the play button.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service is playing this activity's playlist.
        boolean serviceIsPlaying = playing && isPlayingPlaylist();
        // Re-found when the field is null, so the method also works before onCreate has looked the
        // buttons up.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Stops the blinking of the current time and shows it. */
    void stopTimeBlinking() {
        // When the time view has not been found yet, nothing changes, including the blinking.
        if (periodicUpdater != null && timeCurrentView != null) {
            periodicUpdater.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts the blinking of the current time. */
    void startTimeBlinking() {
        if (periodicUpdater != null) {
            periodicUpdater.startBlinking();
        }
    }

    /** Moves the seek bar and the current time back to the start. */
    void resetSeekBar() {
        // Re-found after onStop cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /** Tells whether the given track has been cached. */
    boolean isCached(String uri) {
        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // the service maps that URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            Intent intent;

            if (id == R.id.play) {
                // Hands the activity's playlist to the service before starting, so play always
                // targets this playlist at its current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.reloadPlaylist();

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist it moves the track; otherwise only the
                // activity's cursor moves and the list redraws to show it.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the step as the user's own when moving the cursor.
                    playlist.moveToNext(AdvanceMode.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                PlayOrder playOrder = getPlaylistMode();

                // Toggles between the two orders; any order other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the context menu for a track of the list.
     *
     * @param menu The context menu that is being built
     * @param view The view for which the context menu is being built
     * @param menuInfo Extra information about the selected list item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu items carry the row position as item id; onContextItemSelected adds listOffset
        // again to get the index.
        int playlistIndex = itemInfo.position + listOffset;

        // Ignore the request if the playlist has not been initialized.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            // Items are only offered for a valid index. Without an item only the header changes,
            // and the track info entry is left out.
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Create a menu item to display Track Info.
                menu.add(GET_TRACK_INFO_GROUP, itemInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones need telephony; notification and alarm sounds are offered regardless.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE_GROUP, itemInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND_GROUP, itemInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND_GROUP, itemInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, itemInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles this activity's context menu item selections.
     *
     * @param item the selected item
     * @return true if the menu item is handled
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;

        // The item id is the list position; the group id picks the action.
        int itemId = item.getItemId();
        if (itemId != -1) {
            // The item id is the list position of the selected track.
            int index = listOffset + itemId;
            boolean serviceWasPlayingThePlaylist;
            boolean playlistChanged;
            Intent intent;

            // Unknown groups return the superclass result directly; every known group counts as
            // handled even when nothing was done.
            switch (item.getGroupId()) {
                case SET_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case SET_NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case SET_ALARM_SOUND_GROUP:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case SHARE_GROUP:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The text shared comes from describeTrack, with the app name used
                                // in its place when the result is empty.
                                String nowPlaying = describeTrack(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String feedName = ActivityIntents.getAppName(this, themeIndex);
                                    nowPlaying = getString(R.string.listening_to, feedName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case GET_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Setting the pending item before showDialog lets onPrepareDialog
                            // start the load for it.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case NEW_CLOUD_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable tracks that are not live streams download. A bound cache
                        // service is called directly; otherwise an intent carries the URI with
                        // AUTOPLAY true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                intent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case DOWNLOAD_NOTPLAY_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as the download above, but with autoplay false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else {
                                intent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case PLAY_CLOUD_DOWNLOAD_GROUP:
                    playTrack(index);
                    break;

                case PLAY_CACHED_GROUP:
                    playTrack(index);
                    break;

                case PAUSE_CLOUD_DOWNLOAD_GROUP:
                    // Acts only when the selected row is the current track of the playlist the
                    // service plays.
                    serviceWasPlayingThePlaylist = ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())));
                    if (serviceWasPlayingThePlaylist && playlist.isCurrentIndex(index)) {
                        // Pause the track that is playing now.
                        audioService.reloadPlaylist();
                        audioService.setPlayWhenReady(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case STOP_CLOUD_DOWNLOAD_GROUP:
                    serviceWasPlayingThePlaylist = ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())));
                    if (serviceWasPlayingThePlaylist && playlist.isCurrentIndex(index)) {
                        // Stop the track that is playing now.
                        audioService.reloadPlaylist();
                        audioService.setPlayWhenReady(false);

                        Intent intentStop = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intentStop);
                    }
                    break;

                case REMOVE_CLOUD_DOWNLOAD_GROUP:
                    // The track's saved position in the cache service becomes 0. When it is the
                    // playing track the service also stops playing and seeks to 0. The list
                    // redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        serviceWasPlayingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        playlistChanged = false;
                        if ((serviceWasPlayingThePlaylist && playlist.isCurrentIndex(index))) {
                            // Stop the track that is playing now and seek to the beginning.
                            audioService.reloadPlaylist();
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            playlistChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                                playlistChanged = true;
                            }
                        }
                        if (playlistChanged) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_CACHED_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent with the URI goes to the service.
                                audioCacheService.deleteCached(audioItem.getUri());
                            }
                            else {
                                intent = new Intent("com.fenviren.juzamma.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns without setting handled, leaving the superclass to decide.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Initializes the Options menu.
     *
     * @param menu The Options menu.
     * @return True.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater shareMenuInflater = getSupportMenuInflater();
        shareMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built once per menu creation, so it describes the track playing at
        // that moment.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Add the default options menu items.
        shareMenuInflater.inflate(R.menu.default_options_menu, menu);

        // The refresh action stays only for expandable playlists; a progress request made before
        // the menu existed is honoured now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     *
     * @return the result of the superclass
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any order other than SEQUENTIAL checks the shuffle-on item.
                PlayOrder playOrder = getPlaylistMode();
                MenuItem checkedItem = null;
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                int id = -1;
                // Unknown modes check the off item.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first so refreshList can restore it after expansion.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are ignored and left unhandled when there is no playlist.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
            case R.id.goto_current_track:
                // Always shows the no current track message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Otherwise let the shared handler or the superclass handle the item.
        return handled || ActivityIntents.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress indicator in place of the refresh action, or
     * remembers to show it once the action is ready.
     */
    private void showRefreshProgress() {
        // progressPending is saved with the instance state and checked again in
        // onCreateOptionsMenu once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress indicator from the refresh action.
     */
    final void hideRefreshProgress() {
        // Also drops a pending request, so a later menu creation shows no progress.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist.
     *
     * <p>
     * The PlaylistManager service responds with either a
     * <code>PLAYLIST_LOADED</code> broadcast (success) or a
     * <code>PLAYLIST_NOT_LOADED</code> broadcast.
     * </p>
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // The file name and max age travel as extras; the answer arrives at
        // PlaylistManagerReceiver, registered in onStart.
        String filename = "Audio138205_playlist.json";
        Intent serviceIntent = new Intent(
                "com.fenviren.juzamma.Audio138205.PlaylistManager.action.LOAD",
                null,
                this,
                Audio138205_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.fenviren.juzamma.PlaylistManager.extra.FILENAME",
                filename);
        serviceIntent.putExtra(
                "com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Asks the PlaylistManager service to expand the playlist and save it.
     * <p>
     * The PlaylistManager service responds with either a
     * <code>PLAYLIST_EXPANDED</code> broadcast (success)
     * or an <code>ERROR</code> broadcast (error).
     * </p>
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.fenviren.juzamma.Audio138205.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio138205_PlaylistManager.class);

        // This expander adds no tracks; the resource array ids go to the service in the intent,
        // while the built playlist is published with setCurrentPlaylist before the service starts.
        PlaylistExpander playlistExpander = new PlaylistExpander(this)
                .setId("Audio138205/playlist_599788_417767_138205")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName());

        Playlist newPlaylist = playlistExpander.build();

        if (newPlaylist != null) {
            Audio138205_PlaylistManager.setCurrentPlaylist(newPlaylist);

            serviceIntent.putExtra(
                    "com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio138205_track_files);
            serviceIntent.putExtra(
                    "com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio138205_track_titles);
            serviceIntent.putExtra(
                    "com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio138205_track_descriptions);
            serviceIntent.putExtra(
                    "com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio138205_track_types);

            // Saves to the same file loadPlaylist reads, so the next launch can load the expanded
            // list.
            serviceIntent.putExtra(
                    "com.fenviren.juzamma.PlaylistManager.extra.FILENAME",
                    "Audio138205_playlist.json");
            serviceIntent.putExtra(
                    "com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(serviceIntent);

            // Progress shows until an EXPANDED or ERROR_EXPANDING broadcast arrives or the
            // activity stops.
            showRefreshProgress();
        }
        else {
            // If no playlist could be built, the user is told and the current playlist is
            // reinstalled.
            Toast.makeText(Audio138205.this,
                    R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    void postTrackInfo(AudioItem audioItem, LoadedTrack metadata) {
        // Cleared before posting so a recreation from here on does not restart the finished load.
        currentLoadTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new LoadTrackRunnable(this, audioItem, metadata));
        }
    }

    boolean isNewHtml(String html) {
        // False for a null URI and for the URI stored in lastBad7Html; true otherwise.
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Shows the message in a reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, with only its text replaced.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    final void setTrackTitle(String title) {
        // Also stored in statusText, which is saved with the instance state and compared by the
        // receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Plays the first track of the playlist. */
    void playFirstTrack() {
        // Index 0 is the first row of the list adapter.
        playTrack(0);
    }

    /**
     * Plays the specified track on the current playlist.
     *
     * @param index 0-based index of the track
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist even when the adapter has no item there.
            playlist.setCurrentIndex(index);
        }

        // Only start playing if the track exists in the list.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        // Playback starts only with an item at that position and a service; getListAdapter must be
        // set before this is called.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reloadPlaylist();
            // The service is told not to play on its own before the play intent with the index is
            // sent.
            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the view makes the next updateSeekBar take the title from the service's
            // now-playing text.
            trackTitleView = null;

            // Without a connection the play intent also serves as the binding intent; otherwise
            // the bar updates at once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    final void updateSeekBar() {
        // Re-found on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's playlist.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // Max is the duration, so the position maps directly: a duration of 200 and
                    // position 50 place the thumb a quarter along.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, seekUpdater is posted once for one second (1000 ms)
                        // later; when not playing nothing is posted.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call, replacing the last one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disabled when the service is missing or plays another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the specified value next to the seekbar.
     *
     * @param s Text to show next to the seekbar.
     */
    private void setTimeTotal(String s) {
        // Looked up lazily and cached for later calls.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Shows the specified value next to the seekbar.
     *
     * @param s Text to show next to the seekbar.
     */
    final void setTimeCurrent(String s) {
        // Looked up lazily and cached; the audio service receiver writes positions through this
        // method.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Asks the PlaylistManager service to save the current playlist.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("com.fenviren.juzamma.Audio138205.PlaylistManager.action.SAVE",
                null, this, Audio138205_PlaylistManager.class);
        serviceIntent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138205_playlist.json");
        // Publishes the playlist to the manager before starting the SAVE action with the file
        // name.
        Audio138205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Saves the list position, the playlist's playback state and its current track
     * in the activity's preferences.
     */
    private void savePlaylistPosition() {
        int visibleIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // Saves the first visible row and its pixel offset: row 12 scrolled 30 px up gives
        // listIndex 12 and listTop -30, which refreshList restores through setSelectionFromTop.
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", visibleIndex);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    // Playback state by enum name and the current index are saved only when there
                    // is a playlist.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.notifyBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    final boolean isPlayingPlaylist() {
        // True when the service's playlist has the same identity as the activity's, not
        // necessarily the same object.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to SEQUENTIAL with no saved value; valueOf throws IllegalArgumentException
            // for a stored name that matches no constant.
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        // Without a saved preference, use the mode of the current
        // playlist or service.
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.fenviren.juzamma.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to OFF with no saved value; valueOf throws IllegalArgumentException for a
            // stored name that matches no constant.
            repeatMode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        // Without a saved preference, use the mode of the current
        // playlist or service.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager also gives
        // true.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Sets the selected audio file as a ringtone, notification sound, or alarm sound.
     *
     * @param index 0-based index of the track to set
     * @param type RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
     *             or RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtone(int index, int type) {
        // The external storage must be mounted.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as sounds; the message names the sound type.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean allowed = false;

                        // Telephony must be available to set a ringtone.
                        allowed = hasTelephony();
                        // Without telephony only notification and alarm sounds are allowed; a
                        // ringtone request then shows the unable_to_set_ringtone_on_wifi message.
                        if (!allowed && type != RingtoneManager.TYPE_RINGTONE) {
                            allowed = true;
                        }

                        if (allowed) {
                            // The service gets the item, the playlist folder and the type, and
                            // answers with RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String name;

        // Types other than the three listed throw IllegalArgumentException.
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

    private String describeTrack(AudioItem audioItem) {
        // Builds Title (Artist, Album, Year), leaving out missing parts: title "Song", artist "A",
        // album "B" gives "Song (A, B)". A shareable URI is appended after a space, and an
        // untitled item uses its URI alone.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                // Create a string of this form:
                //     Title (Artist, Album, Year)
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                nowPlaying = title;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isUriShareable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.getUri();
                }
            }
            else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.getUri();
                }
            }
        }
        // Every result is wrapped in the listening_to string, even when empty.
        String feedTitle = getString(R.string.listening_to, nowPlaying);
        return feedTitle;
    }

    private Intent createShareIntent() {
        String nowPlaying = "";
        // With a current track in the service, its now-playing text is used unless it is the no
        // track string, followed by a shareable URI; otherwise the activity's current item is
        // described.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0) {
                if (title.equals(getString(R.string.no_track))) {
                    // Nothing is playing; there is no title to share.
                }
                else {
                    nowPlaying = getString(R.string.listening_to, title);
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShareable()) {
                if (nowPlaying.length() > 0) nowPlaying += " ";
                nowPlaying += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the playlist has a current index, never -1.
            nowPlaying = describeTrack(playlist.getCurrentItem());
        }
        // With nothing to describe, the app name fills the listening_to string instead.
        if (nowPlaying.length() == 0) {
            String feedName = ActivityIntents.getAppName(this, themeIndex);
            nowPlaying = getString(R.string.listening_to, feedName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return intent;
    }
}
