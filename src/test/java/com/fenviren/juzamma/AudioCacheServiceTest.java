/*
 * Drives AudioCacheService and its IntentService workers (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) through download, delete, cancel, error, save and load, with StubServer
 * answering the downloads. Requests go in through onStartCommand on the cache service. runNext
 * pulls each worker start the service issues from the application's started-service list and hands
 * it to a freshly built worker. The worker's results arrive later as broadcasts and state changes,
 * which waitFor polls for. Broadcasts are never cleared within a test, so sent always finds the
 * first one of an action.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService with its worker services and the stub server. The services' starts are
 * taken from the host and run, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String AUDIO = StubServer.URL + "cache/audio/one.mp3";
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/**
	 * Calls onStartCommand straight on the given instance instead of starting it through the
	 * application, so the request is handled at once; startId is always 1.
	 */
	private void send(AudioCacheService target, String action, String extra, String value) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		target.onStartCommand(intent.putExtra(extra, value), 0, 1);
	}

	/**
	 * Takes the next start the cache service issued and fails unless it targets the expected
	 * worker class. It then builds that worker with the same intent and hands it the start. The
	 * worker's result may come later, so callers follow this with waitFor. Each call consumes one
	 * start, so calls must follow the order in which the service issued them.
	 */
	private IntentService runNext(Class<? extends IntentService> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		IntentService worker = Robolectric.buildService(type, intent).create().get();
		worker.onStartCommand(intent, 0, 1);
		return worker;
	}

	/**
	 * Returns the first broadcast with the action since the test began, or null if there is none.
	 */
	private Intent sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) return intent;
		}
		return null;
	}

	/**
	 * Polls up to 500 times, 20 ms apart, about ten seconds in all, idling the main looper each
	 * round so posted callbacks and broadcasts are delivered. It fails the test if the condition
	 * is still false at the end.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A full download round: request the URL, run the FileDownloader start, wait for the
	 * DOWNLOADED broadcast, then return the file at the path the service keeps for the URL.
	 */
	private File download(String url) throws InterruptedException {
		send(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
		runNext(FileDownloader.class);
		waitFor(() -> sent(AudioCacheService.BROADCAST_DOWNLOADED) != null);
		return new File(service.getFilePath(url));
	}

	@Test
	public void downloadLeavesTheFileInTheCacheFolderThenAnswersAlreadyInCacheUnlessOverwriting() throws Exception {
		File file = download(AUDIO);
		assertEquals(32768, file.length());
		assertEquals(service.getCacheFolder(), file.getParent());
		assertTrue(service.isCached(AUDIO));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(AUDIO));
		assertEquals(file.getPath(), sent(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// Asking again for a cached URL answers ALREADY_IN_CACHE with the same path, sets the
		// state to READY and starts no worker.
		send(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, AUDIO);
		assertEquals(file.getPath(), sent(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(CacheState.READY, service.getStatus(AUDIO));
		assertNull(shadowOf(app).getNextStartedService());

		// With the second argument true, the download is queued again despite the cached file, and
		// its start carries the URL.
		assertTrue(service.startDownload(AUDIO, true, false));
		assertEquals(CacheState.QUEUED, service.getStatus(AUDIO));
		assertEquals(AUDIO, shadowOf(app).getNextStartedService().getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void deleteRemovesTheFileAndMarksTheEntryNotDownloaded() throws Exception {
		File file = download(AUDIO);
		send(service, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, AUDIO);
		waitFor(() -> sent(AudioCacheService.BROADCAST_DELETED) != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(AUDIO));
		assertEquals(CacheState.READY, service.getStatus(AUDIO));
	}

	@Test
	public void cancelDuringADownloadEndsItCancelledWithNoFile() throws Exception {
		String slow = StubServer.URL + "cache/slow/two.mp3";
		assertTrue(service.startDownload(slow, false, false));
		// The downloader instance is kept so the cancel start can reach the same worker that is
		// running the download.
		IntentService downloader = runNext(FileDownloader.class);
		waitFor(() -> service.getStatus(slow) == CacheState.DOWNLOADING);
		service.cancelDownload(slow);
		Intent cancel = shadowOf(app).getNextStartedService();
		// The cancel start goes to the running downloader with startId 2, not to a new worker.
		downloader.onStartCommand(cancel, 0, 2);
		waitFor(() -> service.getStatus(slow) == CacheState.CANCELLED);
		assertFalse(new File(service.getFilePath(slow)).exists());
		// Neither the final file nor FileDownloader's temporary file may remain.
		assertFalse(new File(FileDownloader.tempPath(service.getFilePath(slow))).exists());
		assertFalse(service.isCached(slow));
	}

	@Test
	public void anHtmlAnswerIsRefusedWithAnError() throws Exception {
		// The stub answers this address with an HTML page instead of audio.
		String page = StubServer.URL + "cache/page";
		assertTrue(service.startDownload(page, false, false));
		runNext(FileDownloader.class);
		waitFor(() -> service.getStatus(page) == CacheState.ERROR);
		assertTrue(sent(AudioCacheService.BROADCAST_ERROR) != null);
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(service.isCached(page));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		// The path need not exist; only the entry's fields are saved and compared.
		service.setFilePath(AUDIO, "/cache/one.mp3");
		service.setPositionAndState(AUDIO, 1234, CacheState.PAUSED);
		service.setDownloaded(AUDIO, true);
		send(service, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
		runNext(AudioCacheSaver.class);
		waitFor(() -> sent(AudioCacheService.BROADCAST_SAVED) != null);

		// A freshly built second service starts empty, so the entry can only come from the saved
		// file.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(next.hasItem(AUDIO));
		send(next, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
		runNext(AudioCacheLoader.class);
		waitFor(() -> sent(AudioCacheService.BROADCAST_LOADED) != null);
		assertEquals("/cache/one.mp3", next.getFilePath(AUDIO));
		assertEquals(1234, next.getItem(AUDIO).position);
		assertEquals(CacheState.PAUSED, next.getStatus(AUDIO));
		assertTrue(next.isCached(AUDIO));
	}

	@Test
	public void requestLoadOfAnotherFileSavesTheFirstThenLoadsTheSecond() throws Exception {
		// No file is loaded yet, so the first request starts only the loader.
		service.requestLoad("first.dat");
		runNext(AudioCacheLoader.class);
		waitFor(() -> "first.dat".equals(service.loadedFileName));
		service.setDownloaded(AUDIO, true);

		// With first.dat loaded, this request starts a save of first.dat before the load of
		// second.dat; peek leaves that start in place for runNext.
		service.requestLoad("second.dat");
		assertEquals("first.dat", shadowOf(app).peekNextStartedService().getStringExtra(AudioCacheService.EXTRA_FILENAME));
		runNext(AudioCacheSaver.class);
		waitFor(() -> sent(AudioCacheService.BROADCAST_SAVED) != null);
		runNext(AudioCacheLoader.class);
		waitFor(() -> "second.dat".equals(service.loadedFileName));
		// second.dat holds no entry for AUDIO, so loading it replaced the entries loaded from
		// first.dat.
		assertFalse(service.hasItem(AUDIO));

		service.requestLoad("first.dat");
		runNext(AudioCacheSaver.class);
		// The SAVED broadcast from the earlier save is still listed, so waiting on it would pass
		// at once; the test waits for the next start, the loader's, instead.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runNext(AudioCacheLoader.class);
		waitFor(() -> "first.dat".equals(service.loadedFileName));
		// AUDIO is cached again, showing that the earlier save of first.dat kept the entry marked
		// downloaded.
		assertTrue(service.isCached(AUDIO));
	}
}
