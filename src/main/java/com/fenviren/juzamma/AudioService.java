/*
 * Owns one MediaPlayer at a time and steps it through the playlist. Commands arrive either as
 * intents in onStartCommand or as method calls through the binder. play, previous and advance all
 * end in playTrack, which drops the old player, builds a new one and prepares it asynchronously.
 * The player's callbacks then move the state on: onPrepared to Playing or Paused, onCompletion to
 * the next track, onError to Stopped. Every state change is copied to the playlist and broadcast.
 * The cache is bound on create so that cached files play locally; until that connection arrives,
 * remote tracks stream.
 */
package com.fenviren.juzamma;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist the screens hand it. Screens bind it through ServiceBinder, drive it with
 * the play / pause / stop / previous / next intents and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	static final String ACTION_PREFIX = "com.fenviren.juzamma.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	static final String BROADCAST_PREFIX = "com.fenviren.juzamma.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.fenviren.juzamma.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Goes from Stopped to Preparing, then to Playing or Paused, and back to Stopped. setState is
	 * its only writer.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	/**
	 * True only between onPrepared and the next releasePlayer. It guards every call that needs a
	 * ready player.
	 */
	private boolean prepared;
	private boolean streaming;
	// Whether a track being prepared starts once it is ready. Pause while preparing clears it.
	private boolean playWhenReady = true;
	/**
	 * Arrives with each command intent and goes out with every state broadcast. It keeps its last
	 * value when an intent leaves it out.
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			// ACTION_START matches no branch below, so it only updates playerType.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				// Without an index, the playlist's current track is played, or index 0 when there
				// is no playlist.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				previous();
			} else if (ACTION_NEXT.equals(action)) {
				advance(AdvanceMode.MANUAL);
			}
		}
		// After killing the service, the system does not restart it with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Binding is asynchronous: cache stays null until onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbindService(cacheConnection);
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes the repeat mode and play order of the playlist handed last, and shows the player's
	 * state on it.
	 */
	public void reloadPlaylist() {
		// Repeat mode and play order are copied from the playlist to the service, while the
		// playback state goes the other way, from the service to the playlist.
		if (playlist != null) {
			repeatMode = playlist.getRepeatMode();
			playOrder = playlist.getPlayOrder();
			playlist.setPlaybackState(state);
		}
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlayOrder getPlayOrder() {
		return playOrder;
	}

	public void setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		// currentItem is kept after stop, so the state check is what hides it once playback has
		// stopped.
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/** The current track's title, or no_track when there is none. */
	public String getNowPlayingText() {
		return hasCurrentTrack() ? currentItem.getTitle() : getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isIdle() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/** Whether the current track comes over the network rather than from an asset or the cache. */
	public boolean isStreaming() {
		return hasCurrentTrack() && streaming;
	}

	/** Milliseconds played, or -1 while no track is ready. */
	public int getCurrentPosition() {
		// player is non-null whenever prepared is true, because releasePlayer clears prepared
		// before dropping the player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, or -1 while no track is ready. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	/**
	 * Resumes the paused track when it is the one asked for, else starts the track at index; a
	 * playlist with no track chosen yet (index -1) starts at its first.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// An index out of range, such as -1 before any track was chosen, becomes 0.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playWhenReady = true;
		// There are three cases. The paused track resumes in place; the track already playing is
		// left alone; anything else, including the same track still preparing, starts the track at
		// index afresh.
		if (prepared && state == PlaybackState.Paused && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (!(state == PlaybackState.Playing && AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
			playTrack(index);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			playWhenReady = false;
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Moves back by the playlist's rules; with no track before, the current one starts over. */
	private void previous() {
		if (playlist != null && playlist.moveToPrevious()) {
			playTrack(playlist.getCurrentIndex());
		} else {
			// seekTo does nothing unless a track is prepared.
			seekTo(0);
		}
	}

	/** Moves on by the playlist's rules for the given advance; stops when there is no next track. */
	private void advance(AdvanceMode mode) {
		if (playlist != null && playlist.moveToNext(mode)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	private void playTrack(int index) {
		// Releasing the old player first, which also clears prepared, keeps only one MediaPlayer
		// alive.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Preparing must be set before the text broadcast: getNowPlayingText reports no_track
		// while the state is Stopped.
		setState(PlaybackState.Preparing);
		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		try {
			setDataSource(currentItem);
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			failed();
		}
	}

	/** Assets open through the playlist's folder, a file the cache holds from that file, the rest by URL. */
	private void setDataSource(AudioItem item) throws IOException {
		String uri = item.getUri();
		// Reset for each track, so only the URL branch below reports streaming.
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.getFolder();
			// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
			// folder opens uri alone.
			AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		} else if (getCachedFile(uri) != null) {
			player.setDataSource(getCachedFile(uri));
		} else {
			streaming = true;
			player.setDataSource(uri);
		}
	}

	/** The audio cache, bound while this service lives. */
	private AudioCache cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (AudioCache) ((ServiceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/** The file the audio cache holds for uri, or null. */
	String getCachedFile(String uri) {
		// Returns null while the cache is not bound yet, which sends the track to the network.
		return (cache != null && cache.isCached(uri)) ? cache.getFilePath(uri) : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (playWhenReady) {
			mp.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply its repeat and order rules to a track that ended on
		// its own.
		advance(AdvanceMode.AUTOMATIC);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed();
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion and advance.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports where the seek landed, including the seek to 0 made by previous.
		sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	/** A track that cannot be played is reported and dropped; the service takes the next request. */
	private void failed() {
		String title = currentItem.getTitle();
		stop();
		sendError(getString(R.string.error_playing_track, title));
	}

	private void sendError(String message) {
		sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		// The state is sent as its enum name, together with the playerType of the last command.
		sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void releasePlayer() {
		// prepared is cleared first, so once the player is gone the getters return -1 and seekTo
		// does nothing.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
