/*
 * Plays a three-track remote playlist through AudioService under Robolectric's ShadowMediaPlayer
 * and checks playback state, playlist index, position and the broadcasts the service sends. Each
 * track is registered as 60 seconds long. Setup binds AudioCacheService through HostServices so
 * the player service can reach the cache, takes the AudioService from its binder and loads the
 * playlist. Commands go in through onStartCommand, and the main looper is idled after each so the
 * player's prepare and completion callbacks have run before the asserts. Advancing the looper's
 * clock moves playback forward.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * None of these URLs is held by the cache, so each of them plays by streaming.
	 */
	private static final String[] URLS = { StubServer.URL + "audio/one.mp3", StubServer.URL + "audio/two.mp3",
			StubServer.URL + "audio/three.mp3" };
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private AudioCacheService cache;
	private Playlist playlist;

	@Before
	public void bindWithThreeTracks() {
		// Creates the cache service and registers its binder, so a bind to AudioCacheService with
		// this intent gets this instance.
		cache = HostServices.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		for (String url : URLS) {
			// MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, so prepare
			// completes as soon as the looper is idled.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		Intent bind = new Intent("com.fenviren.juzamma.audio.action.START", null, app, AudioService.class);
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		// Uses the instance the binder hands back, not the one the controller created.
		service = (AudioService) ((ServiceBinder) created.onBind(bind)).getService();
		List<AudioItem> items = new ArrayList<>();
		// The titles are "Track 0" to "Track 2", all of type REMOTE_FILE.
		for (int i = 0; i < URLS.length; i++) items.add(new AudioItem(URLS[i], "Track " + i, "", TrackType.REMOTE_FILE));
		playlist = new Playlist("Audio138199/playlist_test", "Test", "", "", "", 0, "Audio138199", items);
		service.setPlaylist(playlist);
		service.reloadPlaylist();
	}

	/**
	 * An index below zero sends no TRACK_INDEX extra, so the service picks the track itself.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index >= 0) intent.putExtra("com.fenviren.juzamma.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts sent since the last call, as action names, STATE_CHANGED as its state. */
	private List<String> broadcasts() {
		List<String> seen = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction().substring("com.fenviren.juzamma.broadcast.".length());
			seen.add(action.equals("STATE_CHANGED") ? intent.getStringExtra("com.fenviren.juzamma.extra.STATE") : action);
		}
		// Clearing makes the next call see only broadcasts sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return seen;
	}

	/**
	 * Returns the latest broadcast with that action, or null; unlike broadcasts() it clears
	 * nothing.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.fenviren.juzamma.broadcast." + action)) found = intent;
		}
		return found;
	}

	/**
	 * Idling 61 seconds of looper time passes the 60000 ms duration, so the track completes and
	 * the service handles its end.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void playStartsTheTrackAtTheIndex() {
		assertEquals("No track", service.getNowPlayingText());
		send(service.getPlayAction(), 1);
		// Playing index 1 reports Preparing, then the track and text changes, then Playing, in
		// that order.
		assertEquals(List.of("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), broadcasts());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(playlist.getItem(1).getTitle(), service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(60000, service.getDuration());
		// The track is not in the cache, so it streams.
		assertTrue(service.isStreaming());
	}

	@Test
	public void pauseThenPlayResumesAtTheSamePosition() {
		send(service.getPlayAction(), 1);
		// Five seconds of looper time put the position at 5000 ms or more before the pause; the
		// following broadcasts() call discards the play's broadcasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		broadcasts();
		send(service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), broadcasts());
		int position = service.getCurrentPosition();
		assertTrue(position >= 5000);
		// Playing the current index again resumes without Preparing, at exactly the paused
		// position.
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(List.of("Playing"), broadcasts());
		assertEquals(position, service.getCurrentPosition());
	}

	@Test
	public void stopStopsAndLeavesNoTrack() {
		send(service.getPlayAction(), 0);
		broadcasts();
		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), broadcasts());
		assertEquals("No track", service.getNowPlayingText());
		// After stop the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void seekReportsThePosition() {
		send(service.getPlayAction(), 0);
		// seekTo is called directly, not through an intent, so the looper is idled by hand.
		service.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, last("POSITION_CHANGED").getIntExtra("com.fenviren.juzamma.extra.SEEK_POSITION", 0));
		assertEquals(30000, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send(service.getPlayAction(), 1);
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void nextOnTheLastTrackStopsWithoutRepeatAndWrapsWithRepeatAll() {
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void aFinishedTrackMovesOnByRepeatMode() {
		send(service.getPlayAction(), 0);
		// Repeat mode starts OFF, so track 0 ends and index 1 starts. Under ONE_TRACK, track 1
		// plays again; under OFF, the last track ends in Stopped.
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void finishedTracksUnderRepeatAllPlayTheShuffledListThroughAndStartOver() {
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		service.setPlayOrder(PlayOrder.SHUFFLE);
		send(service.getPlayAction(), 0);
		// shuffle is called on the playlist after play starts; three completions must visit each
		// of the three indices once and end back at index 0.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			played.add(playlist.getCurrentIndex());
			finishTrack();
		}
		assertEquals(Set.of(0, 1, 2), played);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void previousAtTheFirstTrackStartsItOverUnlessRepeatingAll() {
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds into track 0, previous stays on index 0 and restarts it at position 0;
		// under ALL_TRACKS it wraps to the last index, 2.
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(0, service.getCurrentPosition());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aMediaErrorIsReportedAndTheServiceStaysUsable() {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// The shadow player raises an error one second into playback; idling two seconds passes
		// that point.
		failing.scheduleErrorAtOffset(1000, 1, -1004);
		// Registered after setup, so it replaces the plain media info for the first URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), failing);
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Unable to play " + playlist.getItem(0).getTitle(),
				last("ERROR").getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		// The service still plays another track after the error.
		send(service.getPlayAction(), 1);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void playWithNoPlaylistReportsItAndWithNoTrackChosenStartsAtTheFirst() {
		service.setPlaylist(null);
		// With setPlaylist(null), play answers with an ERROR broadcast and nothing else.
		send(service.getPlayAction(), 0);
		assertEquals("There is no playlist to play", last("ERROR").getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE"));
		assertEquals(List.of("ERROR"), broadcasts());
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		service.setPlaylist(playlist);
		// An index of -1 sends no track index, and play starts at index 0.
		send(service.getPlayAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void aTrackTheAudioCacheHoldsPlaysFromItsFile() {
		String url = StubServer.URL + "audio/cached.mp3";
		String file = app.getFilesDir() + "/cached.mp3";
		// Only the local file path gets media info, and the URL none, so reaching Playing shows
		// that the player was given the cache's file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The cache entry gets the file path and is marked downloaded.
		cache.setFilePath(url, file);
		cache.setDownloaded(url, true);
		service.setPlaylist(new Playlist("Audio138199/playlist_test", "Test", "", "", "", 0, "Audio138199",
				List.of(new AudioItem(url, "Cached", "", TrackType.REMOTE_FILE))));
		service.reloadPlaylist();
		send(service.getPlayAction(), 0);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
	}
}
