/*
 * Drives the Audio138204 screen through ScreenTestBase and checks each user path against the
 * playback service it binds. The paths covered are list loading with its playlist broadcasts,
 * tapping and the transport controls, shuffle and repeat, long-press actions, track info lookups
 * and their cancellation, options menu items, rotation, and coming back to the screen. tag() seeds
 * the metadata reported for the bundled and remote sources and sets a GSM phone type. lookingUp()
 * hands the base the screen's pendingItem. The tests share screen, service, controller and app,
 * and several tear the screen down and start it again to show which state outlives it.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio138204 as the launcher starts it, on its own data: the bundled beep, the stub server's
 * remote file, stream and feed; the services it binds and starts run as the host would run them.
 */
public class Audio138204Test extends ScreenTestBase<Audio138204> {
	// The screen's data: a bundled beep, a remote file, a live stream, then the feed's episodes.
	private static final int BUNDLED = 0, REMOTE = 1, LIVE = 2, EPISODE = 3;

	/**
	 * Hands the screen class to the base, which drives that class in every test.
	 */
	public Audio138204Test() {
		super(Audio138204.class);
	}

	@Override
	void tag() {
		// Each source gets an artist of the form "Artist of <source>", so the track info test can
		// tell which loader read which source.
		for (String source : new String[] {"bundled", StubServer.URL + "audio/bell.wav"}) {
			tag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + source);
		}
		// A GSM phone type makes the ringtone context item available; the no-phone test switches
		// it off and restores it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@Override
	Object lookingUp() {
		// The field the screen sets for the item whose track info is being looked up; cancelling
		// must clear it.
		return screen.pendingItem;
	}

	@Test
	public void listShowsTheTracksWithTheFeedExpandedSavedAndLoadedOnTheNextStart() throws Exception {
		List<String> rows = rows();
		// Rows are the bundled beep, the remote file and the stream, followed by the feed expanded
		// into its two episodes; the first start broadcasts not-loaded, expanded and saved in that
		// order.
		assertEquals(List.of("Bright Beep", "Bell", "Station Two", "First Talk", "Second Talk"), rows);
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());

		MenuBuilder menu = menu();
		// Refresh sets a spinner as the item's action view until the refresh completes; after one
		// idle step the view is cleared and the rows are unchanged.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
		assertNotNull("spinner while refreshing", menu.findItem(R.id.refresh).getActionView());
		idle(1);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(rows, rows());

		controller.pause().stop().destroy();
		// Draining here leaves only the new start's broadcasts, which must include loading the
		// saved playlist rather than finding none.
		managerBroadcasts();
		start();
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(rows, rows());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsActOnTheService() throws Exception {
		// The remote file reports a 60 s length, so the seek bar max is 60000 ms and the total
		// reads 1:00.
		play(REMOTE);
		assertEquals("Bell", text(R.id.track_title));
		assertTrue(service.isPlaying());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertEquals("1:00", text(R.id.time_total));
		// idle(4) must let at least 4000 ms of playback pass, and the current time must have moved
		// off 0:00.
		idle(4);
		assertTrue(service.getCurrentPosition() >= 4000);
		assertFalse("0:00".equals(text(R.id.time_current)));

		// A user seek to 30000 ms reaches the service once the main looper runs; the 500 ms
		// tolerance covers playback in between.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, service.getCurrentPosition(), 500);
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Next moves from Bell to the following row, Station Two, and prev returns; stop from the
		// menu leaves the service idle with play shown.
		click(R.id.next);
		assertEquals("Station Two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Bell", text(R.id.track_title));
		select(menu(), R.id.stop);
		assertTrue(service.isIdle());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void pausedTimeBlinksAndShowsAgainOnPlay() throws Exception {
		play(REMOTE);
		click(R.id.pause);
		// While paused, the current time is sampled every 250 ms for two seconds and must be
		// hidden in at least one sample; after play resumes it must be visible again.
		boolean hidden = false;
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			hidden |= screen.timeCurrentView.getVisibility() != View.VISIBLE;
		}
		assertTrue("the time blinks while paused", hidden);
		click(R.id.play);
		idle(2);
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void shuffleBoxTogglesAndRepeatBoxCyclesAsTheSubmenusShowAndSet() throws Exception {
		// The shuffle box turns shuffle on, and the toast, indicator and checked submenu item must
		// agree.
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		int[] indicators = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		// Each repeat box click moves single, all, off in that order, so index i matches the
		// toast, indicator and submenu item.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(indicators[i], drawable(R.id.indicator_repeat));
			assertTrue(menu().findItem(items[i]).isChecked());
		}
		// Menu items set modes directly: repeat all, shuffle off, and a last box click turns
		// shuffle back on.
		select(menu(), R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
		select(menu(), R.id.shuffle_mode_off);
		assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle_box);

		// Playing shows the service received shuffle and repeat-all; after a full destroy and
		// start both indicators come back.
		play(REMOTE);
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		controller.pause().stop().destroy();
		start();
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
	}

	@Test
	public void longPressSetsSoundsThroughTheRingtoneServiceAndSharesTheTrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Context items 1 to 3 set ringtone, notification and alarm in that order, matched by
		// types[group - 1]; storage is mounted first.
		for (int group = 1; group <= 3; group++) {
			longPress(BUNDLED, group);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		// Item 2 on the live stream is refused with a toast, and item 4 on the remote file starts
		// ACTION_SEND whose text joins the title and URL.
		longPress(LIVE, 2);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		longPress(REMOTE, 4);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Bell " + StubServer.URL + "audio/bell.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutPhoneServiceTheRingtoneIsNeitherOfferedNorSet() throws Exception {
		// The item is taken from a menu built while the phone is GSM, so it can still be selected
		// after the type becomes none and the rebuilt menu drops it; the screen must then toast
		// and start no service.
		MenuItem ringtone = contextItem(contextMenu(BUNDLED), 1);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(contextMenu(BUNDLED), 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.onContextItemSelected(ringtone);
		assertEquals("This device has no phone service, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@Test
	public void trackInfoIsFilledByTheLoaderOfEachKindOfTrack() throws Exception {
		// Item 6 opens the track info dialog; the tagged artist shows the loader read the right
		// source, and the descriptions come from the stub server.
		longPress(BUNDLED, 6);
		assertEquals("Bright Beep", infoText(R.id.title_text));
		assertEquals("Artist of bundled", infoText(R.id.artist_text));
		// Discards managed dialog 2 so the next lookup builds a new one instead of reusing the
		// filled one.
		screen.removeDialog(2);
		longPress(REMOTE, 6);
		assertEquals("Artist of " + StubServer.URL + "audio/bell.wav", infoText(R.id.artist_text));
		assertEquals("A bell sound from the server", infoText(R.id.description_text));
		screen.removeDialog(2);
		longPress(LIVE, 6);
		assertTrue(infoText(R.id.title_text).startsWith("Station Two"));
		assertTrue(infoText(R.id.shoutcast_text).startsWith("Stream is online"));
		assertEquals("A live stream", infoText(R.id.description_text));
	}

	@Test
	public void cancellingTheTrackInfoProgressCancelsTheLookup() throws Exception {
		// Cancelling the progress dialog of a lookup must cancel the task, clear pendingItem and
		// leave no track info showing.
		screen.onContextItemSelected(contextItem(contextMenu(REMOTE), 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		idle(1);
		assertTrue(screen.trackInfoTask.isCancelled());
		assertNull(screen.pendingItem);
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void optionsShareStopGoToCurrentAboutAndUp() throws Exception {
		// Registers one activity that accepts text/plain ACTION_SEND, so the share submenu lists
		// exactly one target.
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName target = ComponentName.unflattenFromString("org.example.notes/.Send");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, send);
		play(REMOTE);
		MenuBuilder menu = menu();
		menu.performIdentifierAction(R.id.share, 0);
		assertEquals(1, menu.findItem(R.id.share).getSubMenu().size());

		select(menu, R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		select(menu, R.id.stop);
		assertTrue(service.isIdle());

		select(menu, R.id.about);
		// The about dialog's version field must contain the expected version string.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version)).getText().toString().contains("4.6.2"));

		// Home as up starts the Launcher and finishes this screen.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	public void turningKeepsTheListPositionModesAndAnOpenTrackInfoDialog() throws Exception {
		// One repeat click gives repeat-one, and item 6 opens the Bell info dialog; both must
		// survive the rotation.
		click(R.id.indicator_repeat_box);
		longPress(REMOTE, 6);
		ListView list = screen.getListView();
		// At this small portrait size the list scrolls, so selecting the second episode pushes the
		// first visible position past 0.
		list.setSelection(EPISODE + 1);
		shadowOf(Looper.getMainLooper()).idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The saved state must hold the list position, the open dialog and its title, and the
		// refresh and expandable flags.
		for (String key : new String[] {"listState", "ShowingTrackInfo", "TrackInfoTitle", "NeedRefreshAction", "PlaylistIsExpandable"}) {
			assertTrue(key, saved.containsKey(key));
		}
		RuntimeEnvironment.setQualifiers("+land");
		// Recreating in landscape must restore the list position, the repeat indicator and the
		// still open info dialog.
		controller.recreate();
		screen = controller.get();
		idle(1);
		assertEquals(first, screen.getListView().getFirstVisiblePosition());
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Bell", infoText(R.id.title_text));
	}

	@Test
	public void comingBackReloadsTheExpandedPlaylistAndKeepsTheServiceOnItsTrack() throws Exception {
		play(EPISODE);
		controller.pause().stop();
		idle(1);
		managerBroadcasts();
		// Stopping and restarting the same activity reloads the saved playlist without expanding
		// it again, and finds the service still on the first episode in both the playlist index
		// and the title view.
		controller.restart().start().resume();
		idle(1);
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertTrue(screen.playlist.isCurrentIndex(EPISODE));
		assertTrue(screen.isPlayingPlaylist());
		assertEquals("First Talk", service.getCurrentItem().getTitle());
		assertEquals("First Talk", text(R.id.track_title));
	}
}
