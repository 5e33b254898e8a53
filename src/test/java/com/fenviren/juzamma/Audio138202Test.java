/*
 * Runs the screen checks against Audio138202, whose list has no remote file row, only a bundled
 * hum, a stream and the lessons feed. Its differences are shown by the tests below. The current
 * time blinks while paused. The submenus change modes without a toast. Shared text carries an
 * episode's details and link but only the title for the bundled hum. The info dialog hides the
 * rows a track has no value for.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio138202 as the launcher starts it, on its own data: a bundled hum, the stub server's stream
 * and its lessons feed; the services it binds and starts run as the host would run them.
 */
public class Audio138202Test extends ScreenTestBase<Audio138202> {
	/**
	 * Row positions: the hum, the stream, then the first lesson at 2.
	 */
	private static final int BUNDLED = 0, LIVE = 1, EPISODE = 2;
	/**
	 * The first lesson's URL, used for its tags and in its share text.
	 */
	private static final String EPISODE_URL = StubServer.URL + "audio/lessons-1.wav";

	/**
	 * Hands the screen class to the base.
	 */
	public Audio138202Test() {
		super(Audio138202.class);
	}

	@Override
	void tag() {
		// Tags only the album, for the hum and the first lesson, keyed by source.
		for (String source : new String[] {"bundled", EPISODE_URL}) {
			tag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + source);
		}
	}

	@Override
	Object lookingUp() {
		// Points the base at pendingTrackItem, which the cancel test expects to be null after a
		// cancel.
		return screen.pendingTrackItem;
	}

	@Override
	String infoText(int id) {
		// Returns null for a hidden view, so a test can assert that a row is hidden, and the text
		// otherwise.
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void listShowsTheTracksWithTheFeedExpandedSavedAndLoadedOnTheNextStart() throws Exception {
		List<String> rows = rows();
		// Four rows: the hum, the station, then the feed's two lessons.
		assertEquals(List.of("Low Hum", "Station One", "Lesson One", "Lesson Two"), rows);
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());

		MenuBuilder menu = menu();
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
		assertNotNull("spinner while refreshing", menu.findItem(R.id.refresh).getActionView());
		idle(1);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(rows, rows());

		controller.pause().stop().destroy();
		managerBroadcasts();
		start();
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(rows, rows());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsActOnTheService() throws Exception {
		// Lessons are played here; a seek bar max of 60000 ms shows as 1:00.
		play(EPISODE);
		assertEquals("Lesson One", text(R.id.track_title));
		assertTrue(service.isPlaying());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertEquals("1:00", text(R.id.time_total));
		idle(4);
		assertTrue(service.getCurrentPosition() >= 4000);
		assertFalse("0:00".equals(text(R.id.time_current)));

		// A user seek to 30000 lands within 500 ms once the looper runs, shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, service.getCurrentPosition(), 500);
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// Paused, the current time blinks every half second; playing again shows it for good.
		boolean before = shown(R.id.time_current);
		// Half a second on the main looper must flip the time's visibility once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(before != shown(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(shown(R.id.time_current));
		// Next and prev stay within the feed: Lesson One to Lesson Two and back.
		click(R.id.next);
		assertEquals("Lesson Two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Lesson One", text(R.id.track_title));
		select(menu(), R.id.stop);
		assertTrue(service.isIdle());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleBoxTogglesAndRepeatBoxCyclesAsTheSubmenusShowAndSet() throws Exception {
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		// Two clicks move repeat from off through single to all.
		for (int i = 0; i < 2; i++) click(R.id.indicator_repeat_box);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

		// The submenus set the modes without a toast.
		ShadowToast.reset();
		// The toasts were reset, so a null latest toast below shows that neither submenu pick made
		// one.
		select(menu(), R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
		select(menu(), R.id.shuffle_mode_off);
		assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
		assertNull(ShadowToast.getLatestToast());
		click(R.id.indicator_shuffle_box);

		// Repeat single picked from the submenu reaches the service as ONE_TRACK.
		play(EPISODE);
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		// After destroy and a fresh start, shuffle on and repeat one are restored.
		controller.pause().stop().destroy();
		start();
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
	}

	@Test
	public void longPressSetsSoundsAndSharesTheTrackWithItsLinkOnlyWhenShareable() throws Exception {
		// Setting a sound needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			longPress(BUNDLED, group);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		// Group 1 on the live stream is refused, and the toast names the ringtone.
		longPress(LIVE, 1);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

		// An episode's share text puts its details in parentheses and ends with its URL, while the
		// bundled hum's is the title alone.
		longPress(EPISODE, 4);
		assertEquals("Listening to Lesson One (Teaching Staff, Lessons, 2026) " + EPISODE_URL, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		longPress(BUNDLED, 4);
		assertEquals("Listening to Low Hum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoIsFilledByTheLoaderOfEachKindOfTrack() throws Exception {
		// The hum's info shows its title and its album tag.
		longPress(BUNDLED, 6);
		assertEquals("Low Hum", infoText(R.id.title_text));
		assertEquals("Album of bundled", infoText(R.id.album_text));
		screen.removeDialog(2);
		longPress(EPISODE, 6);
		assertEquals("Album of " + EPISODE_URL, infoText(R.id.album_text));
		screen.removeDialog(2);
		// A live stream shows the stream's status and no tags.
		longPress(LIVE, 6);
		// A live stream fills title, stream status and description but leaves the album row
		// hidden.
		assertTrue(infoText(R.id.title_text).startsWith("Station One"));
		assertTrue(infoText(R.id.shoutcast_text).startsWith("Stream is"));
		assertNull(infoText(R.id.album_text));
		assertEquals("A live stream", infoText(R.id.description_text));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The positive button closes the dialog, and after the looper runs the screen no longer
		// counts it as shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void cancellingTheTrackInfoProgressCancelsTheLookup() throws Exception {
		screen.onContextItemSelected(contextItem(contextMenu(EPISODE), 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The task is held before cancelling, so the check does not depend on what the screen's
		// field holds afterwards.
		TrackInfoTask lookup = screen.trackInfoLoader;
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		idle(1);
		assertTrue(lookup.isCancelled());
		assertNull(screen.pendingTrackItem);
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void optionsShareStopGoToCurrentAboutAndUp() throws Exception {
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName target = ComponentName.unflattenFromString("org.example.notes/.Send");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, send);
		// With one plain-text share target registered, the share submenu must have one entry.
		play(EPISODE);
		MenuBuilder menu = menu();
		menu.performIdentifierAction(R.id.share, 0);
		assertEquals(1, menu.findItem(R.id.share).getSubMenu().size());

		select(menu, R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		select(menu, R.id.stop);
		assertTrue(service.isIdle());

		select(menu, R.id.about);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version)).getText().toString().contains("4.6.2"));

		// Home starts the launcher and finishes this screen.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * At 320 by 300 dp the four rows overflow, so selecting row 3, Lesson Two, scrolls the list
	 * past its first row.
	 */
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void turningKeepsTheListPositionModesAndAnOpenTrackInfoDialog() throws Exception {
		click(R.id.indicator_repeat_box);
		longPress(EPISODE, 6);
		ListView list = screen.getListView();
		list.setSelection(EPISODE + 1);
		shadowOf(Looper.getMainLooper()).idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		RuntimeEnvironment.setQualifiers("+land");
		// Recreating in landscape gives a new screen, which must restore the list position, repeat
		// single and the open Lesson One info dialog.
		controller.recreate();
		screen = controller.get();
		idle(1);
		assertEquals(first, screen.getListView().getFirstVisiblePosition());
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Lesson One", infoText(R.id.title_text));
	}

	@Test
	public void comingBackReloadsTheExpandedPlaylistAndKeepsTheServiceOnItsTrack() throws Exception {
		// Plays Lesson One and stops the screen without destroying it; on return the playlist is
		// loaded and saved, and the service stays on that lesson.
		play(EPISODE);
		controller.pause().stop();
		idle(1);
		managerBroadcasts();
		controller.restart().start().resume();
		idle(1);
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertTrue(screen.playlist.isCurrentIndex(EPISODE));
		assertTrue(screen.isPlayingThisPlaylist());
		assertEquals("Lesson One", service.getCurrentItem().getTitle());
	}
}
