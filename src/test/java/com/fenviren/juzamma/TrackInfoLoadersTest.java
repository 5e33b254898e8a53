/*
 * Tests the background tasks behind track info. MetadataLoader fetches a stream host's status page
 * and parses its comma-separated fields. AssetDescriptorLoader and RemoteTrackTask read tags
 * through the shadowed MediaMetadataRetriever. Callback records whichever answer comes back and
 * releases a latch. Metadata tests wait on that latch, while tag tests wait on the task and then
 * idle the main looper so its result is delivered. Status pages come from the stub server or from
 * a JDK HttpServer on a free port, which is stopped after each test.
 */
package com.fenviren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
	/** Stands for the helper a screen passes: records what the task hands back. */
	static final class Callback implements LoadCallback2, InfoCallback {
		/**
		 * One count: any of the three callbacks releases it, so a count still at 1 means nothing
		 * was called.
		 */
		final CountDownLatch called = new CountDownLatch(1);
		LoadedTrack track;
		TrackInfo info;
		String errorUrl;
		int errorCode;

		public void onDataLoaded(LoadedTrack track) {
			this.track = track;
			called.countDown();
		}

		public void onLoadError(String url, int errorCode) {
			this.errorUrl = url;
			this.errorCode = errorCode;
			called.countDown();
		}

		public void onTrackInfoLoaded(TrackInfo trackInfo) {
			this.info = trackInfo;
			called.countDown();
		}
	}

	private HttpServer host;

	@After
	public void stopHost() {
		if (host != null) host.stop(0);
	}

	/** A host with a /7.html answering page, or none when page is null. */
	private String startHost(String page) throws Exception {
		// Port 0 takes a free port, and the address gives the real one back.
		host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		if (page != null) {
			// The loader is handed the host's /stream address yet is answered here, so it asks
			// that host for /7.html.
			host.createContext("/7.html", exchange -> {
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		host.start();
		return "http://localhost:" + host.getAddress().getPort() + "/stream";
	}

	private static Callback loadMetadata(String url) throws Exception {
		Callback callback = new Callback();
		new MetadataLoader(callback).execute(url);
		// Waits at most ten seconds; unlike loadTags, this runs no main looper idle.
		assertTrue(callback.called.await(10, TimeUnit.SECONDS));
		return callback;
	}

	private static Callback loadTags(TrackInfoTask<?, TrackInfo> task, Callback callback) throws Exception {
		// get waits for the background work; idling then runs the posted result, after which the
		// latch must be released.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, callback.called.getCount());
		return callback;
	}

	private static void register(DataSource source) {
		// Tags are registered under the same DataSource the loader builds, so the shadow retriever
		// hands them back.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
	}

	private static void assertRegisteredTags(TrackInfo info) {
		assertEquals("Some Artist", info.getArtist());
		assertEquals("Some Album", info.getAlbum());
		assertEquals("2001", info.getYear());
	}

	private static AssetFileDescriptor asset() throws Exception {
		// The file's 64 zero bytes are never parsed. The retriever is keyed by the descriptor with
		// offset 0 and length 64, which the returned AssetFileDescriptor carries.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
	}

	@Test
	public void metadataLoaderReadsTheStubStreamsStatusWhileOneListenerIsConnected() throws Exception {
		StubServer.start();
		HttpURLConnection listener = (HttpURLConnection) new URL(StubServer.URL + "stream").openConnection();
		try {
			// Reading some bytes keeps a live listener on the stub stream while its status is
			// fetched.
			assertTrue(listener.getInputStream().read(new byte[16]) > 0);
			LoadedTrack track = loadMetadata(StubServer.URL + "stream").track;
			assertNotEquals(0, track.getStreamStatus());
			assertEquals(1, track.getCurrentListeners());
			assertEquals(1, track.getUniqueListeners());
			assertTrue(track.getPeakListeners() >= 1);
			assertEquals(128, track.getBitrate());
			assertEquals("Quiet Hour", track.getSongTitle());
		} finally {
			listener.disconnect();
		}
	}

	@Test
	public void metadataLoaderKeepsCommasOfTheSongTitle() throws Exception {
		// Fields are read by position: current listeners 3, status 0, peak 7, max 50, an unchecked
		// fifth field, and bitrate 64. Everything after the sixth comma is the title, so "Night,
		// Day" keeps its comma.
		LoadedTrack track = loadMetadata(startHost("<HTML><BODY>3,0,7,50,2,64,Night, Day</BODY></HTML>")).track;
		assertEquals(3, track.getCurrentListeners());
		assertEquals(0, track.getStreamStatus());
		assertEquals(7, track.getPeakListeners());
		assertEquals(50, track.getMaxListeners());
		assertEquals(64, track.getBitrate());
		assertEquals("Night, Day", track.getSongTitle());
	}

	@Test
	public void metadataLoaderHandsTheUrlAndAnErrorCodeWhenThereIsNoStatus() throws Exception {
		// The host answers but serves no page, which gives the no-page code along with the url
		// that was asked for.
		String url = startHost(null);
		Callback noPage = loadMetadata(url);
		assertNull(noPage.track);
		assertEquals(url, noPage.errorUrl);
		assertEquals(MetadataLoader.ERROR_NO_PAGE, noPage.errorCode);
		host.stop(0);

		// Once the host is stopped the same url cannot be reached.
		assertEquals(MetadataLoader.ERROR_UNREACHABLE, loadMetadata(url).errorCode);
		// A page with too few fields or a non-number field, or no page markup at all, counts as a
		// bad page.
		assertEquals(MetadataLoader.ERROR_BAD_PAGE, loadMetadata(startHost("<html><body>1,1,x</body></html>")).errorCode);
		assertEquals(MetadataLoader.ERROR_BAD_PAGE, loadMetadata(startHost("no status here")).errorCode);
	}

	@Test
	public void cancellingARunningTaskStopsItsCallback() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		host.createContext("/7.html", exchange -> {
			// Signals that the request arrived, then holds the answer until it is released, so the
			// cancel hits while the request is in flight.
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the wait cleared.
				Thread.currentThread().interrupt();
			}
			byte[] body = "<html><body>1,1,1,32,1,128,Late</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.start();
		Callback callback = new Callback();
		MetadataLoader task = new MetadataLoader(callback);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// A private single-thread executor lets the test wait until the background work has really
		// finished.
		task.executeOnExecutor(executor, "http://localhost:" + host.getAddress().getPort() + "/");
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// Cancels while the loader waits for its answer; only then is the answer released.
		task.cancel(true);
		answer.countDown();
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// Neither data nor an error may reach the callback after the cancel.
		assertEquals(1, callback.called.getCount());
	}

	@Test
	public void assetDescriptorLoaderHandsBackTheRegisteredTags() throws Exception {
		AssetFileDescriptor asset = asset();
		register(DataSource.toDataSource(asset.getFileDescriptor(), 0, 64));
		Callback callback = new Callback();
		// execute returns the task itself; the cast lets loadTags wait on it.
		loadTags((TrackInfoTask<?, TrackInfo>) new AssetDescriptorLoader(callback).execute(asset), callback);
		assertRegisteredTags(callback.info);
	}

	@Test
	public void remoteTrackTaskHandsBackTheRegisteredTags() throws Exception {
		String url = StubServer.URL + "files/tagged.mp3";
		register(DataSource.toDataSource(url));
		Callback callback = new Callback();
		loadTags((TrackInfoTask<?, TrackInfo>) new RemoteTrackTask(callback).execute(url), callback);
		assertRegisteredTags(callback.info);
	}

	@Test
	public void tagLoadersHandNullWhenTheTrackCannotBeRead() throws Exception {
		AssetFileDescriptor asset = asset();
		// A registered exception makes the shadow retriever throw for that source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(), 0, 64),
				new IllegalArgumentException());
		String url = StubServer.URL + "files/unreadable.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

		Callback fromAsset = new Callback();
		loadTags((TrackInfoTask<?, TrackInfo>) new AssetDescriptorLoader(fromAsset).execute(asset), fromAsset);
		// The loaders still call back, but with null info rather than failing; loadTags checks
		// that the callback was called.
		assertNull(fromAsset.info);
		Callback fromUrl = new Callback();
		loadTags((TrackInfoTask<?, TrackInfo>) new RemoteTrackTask(fromUrl).execute(url), fromUrl);
		assertNull(fromUrl.info);
	}
}
