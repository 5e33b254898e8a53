/*
 * Shows a list screen for one fixed playlist of tracks and drives playback through a bound audio
 * service. When the playlist is expandable, a playlist manager service loads, expands or saves it
 * and answers by broadcast to the playlist receiver. Otherwise the playlist is built directly from
 * resource arrays. Either way, the activity's copy reaches the service through syncServicePlaylist
 * or playTrack. Playback commands go out as intents to the service, and the audio receiver echoes
 * the service's state back into the title, seek bar and play and pause buttons. Shuffle and repeat
 * modes live in shared preferences and are copied into both the activity's playlist and the
 * service's playlist. The service binding and the three receivers exist only between onStart and
 * onStop.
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
import android.os.AsyncTask;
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

public class Audio138204 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstLaunch = true;
    private static ActionBarHelper actionBarStyler = new ActionBarHelper();
    /**
     * Built around a blink runnable. startTimeBlinking and stopTimeBlinking use it to blink the
     * current time while playback is paused.
     */
    LoadingIndicator progressTimer;
    int themeId;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation, and the
     * receivers compare it with the no-track string.
     */
    String statusText;
    /**
     * The activity's own playlist, which may differ from the one the service plays.
     * isPlayingPlaylist compares the two.
     */
    Playlist playlist;
    private PlaybackMode playerType;
    AudioService audioService;
    AudioCacheService cacheService;
    private View trackInfoView;
    private AsyncTask expandTask;
    /**
     * The item whose track info is loading for the progress dialog (id 3). onPrepareDialog reads
     * it, showTrackMetadata clears it, and it survives recreation under the GettingTrackInfo key.
     */
    AudioItem pendingItem;
    private Toast toast;
    /**
     * Together with bindRequested, this decides whether onStart and playTrack issue a bind and
     * whether onStop unbinds.
     */
    boolean serviceBound;
    AudioCache playlistLoadTask;
    Runnable progressRunnable;
    private Parcelable listState;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set whenever a bind is issued, so onStop still unbinds a connection that has been requested
     * but not yet reported. It also keeps onStart from binding a second time.
     */
    private boolean bindRequested;
    /**
     * Compared with a live stream's URI in differsFromLast and saved under the LastBad7Html key.
     * Being volatile, a write from another thread is visible here.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays make the playlist expandable. It selects the manager path in
     * onCreate and the save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindListAdapter may restart playback at track 0 and then clears it. onCreate
     * resets it to false.
     */
    boolean needsReload;
    /**
     * Set true in onRetainNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;
    /**
     * These flags, all true from the constructor, gate the ringtone, notification, alarm and share
     * context-menu entries. shareMenuEnabled decides whether the share action stays in the options
     * menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved in the instance state.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Created in the constructor, so it posts track info results back to the thread that
     * constructed the activity.
     */
    private final Handler handler;
    boolean blinkVisible;
    /**
     * This view and the other view fields below are looked up lazily and cached. onStop drops the
     * title view and the seek bar so later lookups find them again.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate records the display rotation.
     */
    private int displayRotation;
    boolean cacheBound;
    TrackInfoTask trackInfoTask;
    /**
     * Whether the track info dialog (id 2) is open. It is restored from saved state, and it makes
     * onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Added to every list position before that position is used as a playlist index.
     */
    private int listOffset;
    private Audio138204$AudioServiceReceiver audioReceiver;
    private Audio138204$SetRingtoneReceiver ringtoneReceiver;
    private Audio138204$PlaylistManagerReceiver playlistReceiver;

    static {
        firstLaunch = true;
        actionBarStyler = new ActionBarHelper();
    }



    /**
     * The connections and runnables are created once here and reused across every bind and unbind
     * cycle. A themeId of -1 means onCreate has not yet resolved the theme.
     */
    public Audio138204() {
        themeId = -1;
        playerType = PlaybackMode.STREAM;
        toast = null;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        playerConnection = new PlayerServiceConnectionAlt2(this);
        cacheConnection = new CacheServiceConnectionAlt2(this);
        progressTimer = new LoadingIndicator(new BlinkRunnableAlt2(this));
        progressRunnable = new ProgressUpdateRunnableAlt(this);
    }

    /**
     * Builds the share and "listening to" text for one item. With a title, any artist, album or
     * year follow in parentheses, with a comma only between the parts present. For example, title
     * "T", artist "A", no album, year "Y" gives "T (A, Y)". isUriShareable then appends a space and
     * the URI. A null item gives an empty message, but it is still passed through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With no item, the empty message is still formatted into the listening-to string.
        String message = "";
        if (item != null) {
            message = item.getTitle();
            // Without a title, the URI alone is used, or the empty string when the URI is empty
            // too. No artist, album or year, and no shareable URI, are added in that case.
            if (message == null || message.length() <= 0) {
                final String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    message = item.getUri();
                } else {
                    message = "";
                }
            } else {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    if (hasArtist) {
                        message = message +  artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message = message + year;
                    }
                    message = message + ")";
                }
                if (item.isUriShareable()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Checks one playlist item and starts SetRingtoneService for it, or shows a single long toast
     * explaining the refusal. type must be a RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, because ringtoneTypeName throws for any other value on the error paths.
     */
    private void setRingtone(int position, final int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage,
        // nothing is attempted.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
            return;
        }
        String message = null;
        if (this.playlist != null) {
            // An index outside the playlist gives a null item and the could-not-get-item message.
            AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (item != null) {
                if (!item.getTrackType().isLiveStream()) {
                    // isTelephonyIdle is false only when the device reports no phone type. So only
                    // the ringtone type is refused on such a device, and notification and alarm
                    // sounds still go through.
                    if (!this.isTelephonyIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else {
                        // The service receives the item, the playlist folder and the type. It
                        // reports back with RINGTONE_SET or ERROR broadcasts, which the ringtone
                        // receiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenviren.juzamma.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.fenviren.juzamma.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    // Live streams are refused for all three types.
                    message = this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(type) });
                }
            }
            else {
                message = this.getString(R.string.error_could_not_get_selected_item);
            }
        }
        else {
            message = this.getString(R.string.error_no_playlist);
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is loading or
     * shown and 86400000 ms (24 hours) otherwise, and onRestart passes 24 hours.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fenviren.juzamma.Audio138204.PlaylistManager.action.LOAD", null, this, Audio138204_PlaylistManager.class);
        intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138204_playlist.json");
        intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The first call creates the PlaylistAdapter. Later calls swap the current playlist into the
     * existing adapter, so the rows follow a reloaded or expanded playlist. A null ListView makes
     * the call do nothing.
     */
    void bindListAdapter(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio138204));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Restores the scroll offset that savePosition stored under listIndex and listTop.
            // With no stored values it goes to the top of the list (0, 0).
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                final int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }
            // When a reload is flagged, playback restarts at track 0 if the service is playing
            // anything, or is paused on a different playlist. The flag is then cleared, so the
            // restart happens at most once per flag.
            if (this.needsReload && this.playlist != null && this.audioService != null) {
                final AudioService svc = this.audioService;
                // XOR with true negates the result, so this is true when the two playlists differ.
                final boolean differentPlaylists = this.playlist.isSamePlaylist(svc.getPlaylist()) ^ true;
                if (svc.isPlaying() || (svc.isPaused() && differentPlaylists)) {
                    this.playTrack(0);
                }
                this.needsReload = false;
            }
        }
    }

    // Fills the track info fields from an item and its stream metadata.
    void applyTrackMetadata(final AudioItem item, final LoadedTrack metadata) {
        // LoadedTrack.empty() is compared by identity, so only that exact instance counts as "no
        // metadata".
        // item is dereferenced on both paths and must not be null.
        if (metadata != null && metadata != LoadedTrack.empty()) {
            final String separator = System.getProperty("line.separator");
            // getSongTitle must not return null. For example, item title "A" and song title "B"
            // give "A", two line separators, then "B".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.getTitle();
            }
            // Builds five lines joined by the platform line separator: online or offline status
            // (any non-zero stream status counts as online), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so their sections stay hidden in the track
        // info dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    void showTrackMetadata(final AudioItem item, final LoadedTrack metadata) {
        // Clearing the task and the pending item first means onSaveInstanceState and the playlist
        // receiver no longer treat the info as loading.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posting defers the dialog update to the handler's thread, with the item and metadata
            // passed to the runnable. Without a handler, the result is dropped.
            this.handler.post(new LoadTrackRunnableAlt(this, item, metadata));
        }
    }

    /**
     * Applies one play order to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the order in preferences, and shows the toast if there is one.
     */
    private void setPlaylistMode(final PlayOrder mode, final String toastMsg) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // The playlist is reshuffled each time shuffle is chosen, even when shuffle was
                // already on.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            // The service's playlist is shuffled on its own only when hasSameOrder reports that
            // its order differs from the activity's freshly shuffled playlist, or when the
            // activity has no playlist.
            if (mode == PlayOrder.SHUFFLE && (this.playlist != null ? (servicePlaylist.hasSameOrder(this.playlist) ^ true) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Writes the same file and PLAYLIST_MODE key that getPlaylistMode reads. commit writes
        // synchronously before returning.
        final SharedPreferences settings = this.getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon. A missing indicator view makes the
     * call do nothing.
     */
    void updateShuffleIndicator(final PlayOrder mode) {
        final ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons. OFF and any other value show the repeat-off
     * icon.
     */
    void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service directly and to the activity's playlist, shows it in the
     * indicator, stores it under REPEAT_MODE for getRepeatMode, and shows the toast if there is
     * one.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences settings = this.getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * The play and pause buttons are mutually exclusive. The
     * "playing" look is shown only when the service holds this playlist, even if the caller passes
     * true.
     */
    void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingPlaylist();
        // Each button is looked up once and cached. Either one may be missing, in which case it is
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isCached(final String uri) {
        // True only when the cache service is bound, the URI is non-empty, and a file exists at
        // the path the cache service gives for that URI.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    boolean differsFromLast(final String html) {
        // A null argument returns false. Otherwise the result is true unless the argument equals
        // lastHtml. For example, with lastHtml null, any non-null URI differs.
        boolean differs = false;
        if (html != null) {
            differs = (html.equals(this.lastHtml) ^ true);
        }
        return differs;
    }

    /**
     * Moves the activity's playlist to a position and asks the service to play it. The list
     * adapter must be set, because its getItem is called without a null check. Nothing is sent
     * when there is no service or the adapter returns no item.
     */
    void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        if ((AudioItem)this.getListAdapter().getItem(position) != null && this.audioService != null) {
            // The service gets this playlist and reloads it before the play intent names the track
            // by its TRACK_INDEX.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.reloadPlaylist();
            this.audioService.setPlayWhenReady(false);
            final Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", position);
            this.startService(service);
            // Clearing the cached title view makes the next syncSeekBar take the title from the
            // service again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                // bindRequested stops onStart from issuing a second bind while this one is
                // pending.
                this.bindRequested = true;
                // The bind uses the same play intent that was just started.
                this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // An existing binding lets the seek bar resync right away.
                this.syncSeekBar();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track and state.
    void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is set directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                // When the service's playlist differs from the activity's, it must still be the
                // same playlist as the new one, or the service is left untouched. When called from
                // the playlist receiver, this.playlist is already newPlaylist.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first as an item and then by URI. For example, if the item is found at 4,
                    // newPlaylist moves to 4. A result of -1 leaves newPlaylist's own index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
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
                // The new playlist inherits the service's playback state whenever the service held
                // a playlist.
                newPlaylist.setPlaybackState(this.audioService.getPlaybackState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.reloadPlaylist();
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of adding another
     * Toast. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Created with empty text so that setText can update the one Toast.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String ringtoneTypeName(final int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private void setTimeTotal(final String total) {
        // If the view is missing from the layout, the text is dropped without error.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(total);
        }
    }

    final void setTimeCurrent(final String current) {
        // Looked up lazily. The receivers and syncSeekBar call this repeatedly.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(current);
        }
    }

    final void expandPlaylist() {
        // Builds a playlist with this screen's id and the stored modes but without tracks, and
        // registers it as the manager's current playlist. Then it asks the manager to expand it
        // from the four resource arrays and save it to the JSON file. The manager answers with
        // PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.fenviren.juzamma.Audio138204.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio138204_PlaylistManager.class);
        final Playlist newPlaylist = new PlaylistExpander(this).setId("Audio138204/playlist_599788_417767_138204").setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
        // If the build fails, a toast is shown and the list is rebound to the existing playlist.
        if (newPlaylist != null) {
            Audio138204_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138204_track_files);
            intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138204_track_titles);
            intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138204_track_descriptions);
            intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138204_track_types);
            intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138204_playlist.json");
            intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            // The spinner stays until the playlist receiver handles EXPANDED or ERROR_EXPANDING.
            this.showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.bindListAdapter(this.getListView());
        }
    }

    final void setTrackTitle(final String title) {
        // statusText is recorded even when the view is missing, so the saved state still holds the
        // title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The preference value wins, and OFF is the default when the key is absent.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences settings = this.getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // mode is null only when getSharedPreferences returned null. In that case the activity's
        // playlist is used, then the service, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * This mirrors getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        final SharedPreferences settings = this.getSharedPreferences("com.fenviren.juzamma.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlayOrder();
            }
            else if (this.audioService != null) {
                mode = this.audioService.getPlayOrder();
            }
            else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        // Stores the first visible row and its pixel top for bindListAdapter to restore. An empty
        // list stores top 0.
        final int position = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", top);
                // The playback state and current index are stored only when a playlist exists.
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as the
        // activity's. Most controls and both receivers depend on this test.
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    void stopTimeBlinking() {
        // Does nothing, not even stopping the timer, until timeCurrentView has been looked up. The
        // time is forced visible again after blinking stops.
        if (this.progressTimer != null && this.timeCurrentView != null) {
            this.progressTimer.stopBlinking();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isTelephonyIdle() {
        // "phone" is Context.TELEPHONY_SERVICE. The result is true when there is no manager or
        // when the phone type is anything but NONE.
        final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text SEND intent. It prefers the service's now-playing text and appends a
     * shareable URI. Without a service track, it falls back to the activity's current item, and
     * finally to the app name.
     */
    private Intent buildShareIntent() {
        String description = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            final String title = this.audioService.getNowPlayingText();
            // The no-track placeholder is not shared as a title.
            if (title != null && title.length() > 0 && (title.equals(this.getString(R.string.no_track)) ^ true)) {
                description = this.getString(R.string.listening_to, title);
            }
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isUriShareable()) {
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + currentItem.getUri();
            }
        } else if (this.playlist != null &&  this.playlist.getCurrentIndex() != -1) {
            description = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (description.length() == 0) {
            description = this.getString(R.string.listening_to, ActivityIntents.getAppName(this, this.themeId));
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", description);
        return intent;
    }

    /**
     * If the menu has not yet been created, the request is remembered for onCreateOptionsMenu to
     * replay.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Puts the seek bar back at zero and the time at "0:00" after playback stops.
     */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    final void hideRefreshProgress() {
        // The pending flag is cleared as well, so a later menu creation does not show the spinner
        // again.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshPending = false;
    }

    final void syncSeekBar() {
        // The seek bar is looked up again on every call, because onStop drops the cached one.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist. Otherwise it is
            // disabled and left unchanged.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    // The maximum is the service's duration, so positions from POSITION_CHANGED
                    // fit the same range.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only after the title view cache was
                    // cleared by playTrack or onStop.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows as zero. The duration label treats
                    // -1 the same way.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setTimeCurrent(TimeFormatter.formatTime(pos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    final int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        this.setTimeTotal(TimeFormatter.formatTime(dur));
                    }
                    else {
                        this.setTimeTotal("0:00");
                    }
                    // The progress updater is scheduled for one second later only while the
                    // service is playing. onStop removes it.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on every sync. The play and pause buttons then follow
                // the service's isPlaying.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListenerAlt(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // The playlist is registered with the manager before the SAVE intent starts, so the
        // service saves this playlist.
        final Intent intent = new Intent("com.fenviren.juzamma.Audio138204.PlaylistManager.action.SAVE", null, this, Audio138204_PlaylistManager.class);
        intent.putExtra("com.fenviren.juzamma.PlaylistManager.extra.FILENAME", "Audio138204_playlist.json");
        Audio138204_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    void startTimeBlinking() {
        // Starts blinking the current time, as used for the paused state.
        if (this.progressTimer != null) {
            this.progressTimer.startBlinking();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        // The helper is notified before the default back handling finishes the activity.
        ActivityLifecycleHelper.notifyBackPressed(this);
        super.onBackPressed();
    }

    public void onClick(final View clicked) {
        // A null view is ignored.
        if (clicked != null) {
            final int id = clicked.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always gives the service the activity's playlist and asks for the
                    // playlist's current index, or 0 without a playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.reloadPlaylist();
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they move only the activity's playlist cursor and redraw the list. Without a
                // playlist, a toast reports the error.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceMode.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles the order. Any mode other than SEQUENTIAL counts as on.
                if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = this.getRepeatMode();
                // The repeat box cycles OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF,
                // with a toast at each step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id holds the list position from onCreateContextMenu, and the group selects the
     * action. Groups 1 to 3 set a sound, 4 shares, 6 shows track info, 11 and 12 download with and
     * without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets the
     * position, and 19 deletes the cached file.
     */
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        int groupId = 0;
        boolean handled = false;
        final int id = item.getItemId();
        // An id of -1 goes straight to the superclass.
        if (id != -1) {
            final int offsetID = id + this.listOffset;
            groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // A disabled entry still counts as handled, so the menu event goes no further.
                    if (this.ringtoneEnabled) {
                        this.setRingtone(offsetID, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        this.setRingtone(offsetID, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        this.setRingtone(offsetID, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(offsetID);
                            if (audioItem != null) {
                                // When the description is empty, the app name is used instead.
                                String description = this.buildNowPlayingText(audioItem);
                                if (description.length() == 0) {
                                    description = this.getString(R.string.listening_to, ActivityIntents.getAppName(this, this.themeId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(offsetID);
                        if (audioItem != null) {
                            // pendingItem is set before showDialog(3) so that onPrepareDialog
                            // starts loading this item.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(offsetID);
                        // Only cacheable items that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (this.cacheService != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes to AudioCacheService as an intent.
                                this.cacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(offsetID);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.fenviren.juzamma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(offsetID);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    this.playTrack(offsetID);
                    handled = true;
                    break;
                }
                case 15: {
                    this.playTrack(offsetID);
                    handled = true;
                    break;
                }
                case 16: {
                    // The pause is sent only when the service holds this playlist and the position
                    // is valid. The position itself is not part of the intent.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(offsetID)) {
                        this.audioService.reloadPlaylist();
                        this.audioService.setPlayWhenReady(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(offsetID)) {
                        this.audioService.reloadPlaylist();
                        this.audioService.setPlayWhenReady(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // When the service holds this playlist, it seeks to 0 and the cached
                        // position is cleared too. Otherwise only the cache's stored position is
                        // reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(offsetID)) {
                            this.audioService.reloadPlaylist();
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(offsetID), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(offsetID), 0);
                            changed = true;
                        }
                        // The list redraws only when a position was actually reset.
                        if (changed) {
                            final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(offsetID);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                // A bound cache service deletes directly. Otherwise the same
                                // request goes to AudioCacheService as an intent.
                                this.cacheService.deleteCached(audioItem.getUri());
                            }
                            else {
                                final Intent intent = new Intent("com.fenviren.juzamma.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.juzamma.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    // Unknown groups return the superclass result immediately.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        boolean startLoad = false;
        // The stub is inflated with the music controls. If inflation yields nothing, the stub is
        // hidden.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // If parsing fails, the exception is swallowed and the title keeps its
                        // layout color.
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // All transport buttons and both indicator boxes route clicks to onClick. Any view
            // missing from the layout is skipped.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        final View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        // The theme is resolved once and then reused in onStart and in the share fallback text.
        if (this.themeId == -1) {
            this.themeId = ActivityIntents.getThemeIndex(this);
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActivityIntents.setupActionBar(actionBar, false, Audio138204.actionBarStyler.shouldUseHomeAsUp(this, "list"));
            ActivityIntents.applyTheme(this, actionBar, this.themeId);
        }
        final ListView v = this.getListView();
        this.registerForContextMenu(v);
        View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }
        // Restores the track info fields and flags saved by onSaveInstanceState. startLoad is true
        // when the info dialog was loading or open.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            startLoad = this.pendingItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.needsReload = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file, and the
        // result arrives through the playlist receiver. Otherwise the playlist is built directly
        // from the four resource arrays and bound right away.
        if (!Audio138204_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138204_track_types, R.array.Audio138204_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // The load uses a max age of 86400000 ms (24 hours), or 0 when track info was
                // being shown or loaded.
                if (!this.showingTrackInfo && !startLoad) {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                this.playlist = new PlaylistExpander(this).setId("Audio138204/playlist_599788_417767_138204").addTracks(this, R.array.Audio138204_track_files, R.array.Audio138204_track_titles, R.array.Audio138204_track_descriptions, R.array.Audio138204_track_types).setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
                this.bindListAdapter(v);
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the playlist. Expandability is
            // recomputed only on a fresh start, since a restored value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138204_track_types, R.array.Audio138204_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio138204_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.notifyCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        ThemeHelper.applyTheme(this);
        // "window" is Context.WINDOW_SERVICE.
        final Display d = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
    }

    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Menu items store the raw list position as their id, and onContextItemSelected adds
        // listOffset to it again.
        final int position = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isTelephonyIdle is true.
            if (this.ringtoneEnabled && this.isTelephonyIdle()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is the about dialog, 2 is track info, and 3 is the loading progress. A managed
     * dialog is created once per id until removeDialog, which is why the playlist receiver removes
     * dialog 3 before showing it again.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: {
                dialog = AboutDialogs.createDialog(this);
                break;
            }
            case 2: {
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final ShareActionProvider provider;
            final MenuItem shareItem = menu.findItem(R.id.share);
            // The share intent is built from the state at the moment the menu is created.
            if (shareItem != null && (provider = (ShareActionProvider)shareItem.getActionProvider()) != null) {
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(this.buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept so that the spinner can be shown or hidden later, and a request
        // made before the menu existed is replayed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        ActivityLifecycleHelper.notifyDestroy(this);
        super.onDestroy();
        // Cancels a running track info task with interruption allowed and drops references. The
        // service is unbound in onStop, not here.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundView != null) {
            this.backgroundView.setImageDrawable(null);
            this.backgroundView.setBackgroundDrawable(null);
            this.backgroundView = null;
        }
    }

    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Negative positions are ignored. Otherwise the clicked row is played.
        final int offsetPosition = position + this.listOffset;
        if (offsetPosition >= 0) {
            this.playTrack(offsetPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll is saved before expanding, so bindListAdapter restores it when the
                // expanded playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.buildShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(PlayOrder.SHUFFLE, null);
                // The shuffle items report not handled, so ActivityIntents and the superclass
                // still see them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist, the repeat items change nothing and fall through to
                // ActivityIntents.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (handled || ActivityIntents.handleOptionsItem(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        ActivityLifecycleHelper.notifyPause(this);
        super.onPause();
        // Saves the list scroll on every pause so bindListAdapter can restore it.
        this.savePosition();
        this.retainingConfig = false;
    }

    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, fields are filled only while track info is shown. Each optional section
        // appears with its heading and line only when its text is non-empty, and an empty title
        // shows the no-title string.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView outer = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (outer != null) {
                            // The scroll step is posted to run after this pass rather than
                            // immediately.
                            outer.post(new ScrollToRunnable2(this, outer));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                final TrackType source = item.getTrackType();
                // Live stream metadata is fetched only when the URI differs from lastHtml.
                // Otherwise empty metadata is shown at once.
                if (source.isLiveStream()) {
                    final String uri = item.getUri();
                    if (this.differsFromLast(uri)) {
                        this.pendingItem = item;
                        final ItemLoadListener callback = new ItemLoadListener(this, item);
                        final MetadataLoader fetchTask = new MetadataLoader(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { uri });
                    }
                    else {
                        this.showTrackMetadata(item, LoadedTrack.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
                    if (item.isAsset()) {
                        // A dialog restored before the playlist is back waits for the playlist receiver.
                        if (this.playlist == null) {
                            // The asset path needs the playlist folder, so loading waits for the
                            // playlist receiver to show the dialog again.
                            return;
                        }
                        final AssetDescriptorLoader task = new AssetDescriptorLoader(callback);
                        this.trackInfoTask = task;
                        try {
                            final String file = item.getUri();
                            String path = this.playlist.getFolder();
                            // With folder "f" and file "a.mp3", the path is "f/a.mp3". With a null
                            // or empty folder, the file name is used alone.
                            if (path != null && !"".equals(path)) {
                                path = path + "/" + file;
                            }
                            else {
                                path = file;
                            }
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException exc) {
                            exc.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ResetTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are not assets are read from their URI by a remote task.
                        final RemoteTrackTask task = new RemoteTrackTask(callback);
                        this.trackInfoTask = task;
                        final String uri = item.getUri();
                        task.execute(new String[] { uri });
                    }
                }
            }
            else {
                // With no pending item, an error task is posted instead.
                if (this.handler != null) {
                    this.handler.post(new ShowTrackInfoErrorTask(this));
                }
            }
        }
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entries that match the modes stored in preferences.
                final MenuItem subItem = submenu.findItem((this.getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        final MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu submenu2 = item2.getSubMenu();
            if (submenu2 != null) {
                int id = R.id.repeat_mode_off;
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem subItem2 = submenu2.findItem(id);
                if (subItem2 != null) {
                    subItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. EXPANDED expands again, SAVED reloads with a
        // 24-hour max age, and any other status does nothing.
        if (this.playlistExpandable) {
            ActivityLifecycleHelper.notifyRestart();
            final PlaylistStatus status = Audio138204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume, which runs later and applies it to the ListView.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycleHelper.notifyResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate and onRestoreInstanceState read back.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll is read from the live view only while track info is shown. Otherwise
        // the last stored value is kept in the field but not saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View innerView = this.trackInfoView.findViewById(R.id.scrollview);
            if (innerView != null) {
                this.trackInfoScrollY = innerView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.notifyStart(this);
        ActivityIntents.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action and player type 0 unless a binding exists or is pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent service = new Intent("com.fenviren.juzamma.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.fenviren.juzamma.extra.PLAYER_TYPE", 0);
            this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop nulls the fields, so
        // each start registers each receiver once.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.fenviren.juzamma.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenviren.juzamma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenviren.juzamma.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenviren.juzamma.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenviren.juzamma.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio138204$AudioServiceReceiver(this);
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenviren.juzamma.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenviren.juzamma.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio138204$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter plFilter = new IntentFilter("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.fenviren.juzamma.Audio138204.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio138204$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, plFilter);
            }
        }
        // If the service is not connected yet, this leaves the seek bar disabled.
        this.syncSeekBar();
    }

    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio138204_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.expandTask != null) {
            this.expandTask.cancel(true);
            this.expandTask = null;
        }
        // bindRequested makes the call unbind even a bind still pending, and both flags are reset
        // so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again, and syncSeekBar re-reads
        // the title.
        // Stopped, so that the updater does not take the title again before the next start.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is hidden and its pending request cleared before the helper is notified.
        this.hideRefreshProgress();
        ActivityLifecycleHelper.notifyStop(this);
    }

    protected void onUserLeaveHint() {
    }
}
