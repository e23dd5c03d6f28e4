/*
 * Tests ImageLoadTask against a local HTTP server that serves generated PNGs, under Robolectric so
 * the Android classes work. It checks download with the user agent, null on failure, downscaling
 * with temp-file cleanup, expiry from Expires and max-age with cached entries skipping repeat
 * requests, view handling, and cancellation. Each test gets a fresh server on a free port. A
 * shared counter and the last User-Agent record what the handlers saw.
 */
package jp.ralravex.smaad.util.image;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTaskTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Counts requests that reach any served path, so a test can prove a load was answered without
	 * the server.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile String userAgent;
	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port, and url() reads the real one back; the second 0 asks for the
		// default backlog.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		// Delay 0 closes the server without waiting for open exchanges.
		server.stop(0);
	}

	/** Serves a PNG at the path, with the header if given; other paths give 404. */
	private String serve(String path, int width, int height, String... header) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An all-black RGB image of the given size, encoded once and reused for every request to
		// this path.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			// header holds one name and value pair when given; any further entries are ignored.
			if (header.length > 0) {
				exchange.getResponseHeaders().add(header[0], header[1]);
			}
			// A fixed length of png.size() lets the client read exactly the image bytes.
			exchange.sendResponseHeaders(200, png.size());
			png.writeTo(exchange.getResponseBody());
			exchange.close();
		});
		return url(path);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static ImageLoadTask task(String url, int maxWidth, int maxHeight) {
		// The view is null; the tests pass limits of 0,0 where they expect the image back at full
		// size.
		return new ImageLoadTask(null, url, maxWidth, maxHeight, true);
	}

	@Test
	public void fetchDownloadsWithUserAgentAndGivesNullOnFailure() throws IOException {
		Bitmap bitmap = task(serve("/fetch", 30, 20), 0, 0).getBitmap(context);
		assertEquals(30, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
		// The handler captured the header, so this proves the task sends the default WebView user
		// agent.
		assertEquals(WebSettings.getDefaultUserAgent(context), userAgent);

		// No context exists for /missing, so the server answers 404 and the task must give null
		// rather than throw.
		assertNull(task(url("/missing"), 0, 0).getBitmap(context));
		String unreachable = url("/fetch");
		// Once stopped, connections are refused, and that failure must also give null.
		server.stop(0);
		assertNull(task(unreachable, 0, 0).getBitmap(context));
	}

	@Test
	public void fitDownsamplesOnlyLargerImagesAndDeletesTheTemporaryFile() throws IOException {
		// 200x100 already fits inside 400x300, so it comes back unscaled.
		Bitmap small = task(serve("/small", 200, 100), 400, 300).getBitmap(context);
		assertEquals(200, small.getWidth());
		assertEquals(100, small.getHeight());

		// 1600x900 is scaled to fit 400x300 and keep its shape: 1600/400 = 4 is the larger ratio,
		// so height 900/4 = 225.
		Bitmap large = task(serve("/large", 1600, 900), 400, 300).getBitmap(context);
		assertEquals(400, large.getWidth());
		assertEquals(225, large.getHeight());
		// The downloaded copy in cache/smaadimagetemp must be gone once the bitmap is decoded.
		assertEquals(0, new File(context.getCacheDir(), "smaadimagetemp").list().length);
		server.stop(0);
		// On Linux, /proc/self/fd lists this process's open descriptors; none may still point into
		// the temp folder, so the task must have closed its file.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				assertFalse(Files.readSymbolicLink(fd).toString().contains("smaadimagetemp"));
			}
		}
	}

	@Test
	public void timedLoadFollowsExpiresAndKeepsMaxAgeInTheDiskCache() throws Exception {
		// A fixed instant far ahead, sent as an RFC 1123 Expires header.
		Instant expires = Instant.parse("2040-01-01T00:00:00Z");
		String url = serve("/expires", 10, 10, "Expires",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(expires.atOffset(ZoneOffset.UTC)));
		ImageLoadTask task = task(url, 0, 0);
		// One millisecond before the expiry the load succeeds and records the Expires time.
		assertNotNull(task.loadBitmap(context, expires.toEpochMilli() - 1));
		assertEquals(expires.toEpochMilli(), task.getExpireTime());
		// A request time equal to the expiry gives null, so the image counts as expired at that
		// exact millisecond.
		assertNull(task(url, 0, 0).loadBitmap(context, expires.toEpochMilli()));

		// max-age=2 sets an expiry 2000 ms after the response; the two checks below bracket when
		// the download happened.
		url = serve("/maxage", 10, 10, "Cache-Control", "public, max-age=2");
		long before = System.currentTimeMillis();
		task = task(url, 0, 0);
		assertNotNull(task.loadBitmap(context, before));
		assertTrue(task.getExpireTime() >= before + 2000);
		assertTrue(task.getExpireTime() <= System.currentTimeMillis() + 2000);
		int served = requests.get();
		// A new task for the same url within the two seconds gets null and sends no request,
		// because the stored expiry is read first.
		assertNull(task(url, 0, 0).loadBitmap(context, System.currentTimeMillis()));
		assertEquals(served, requests.get());

		// Sleeps until 50 ms past the stored expiry so the entry is stale.
		Thread.sleep(task.getExpireTime() - System.currentTimeMillis() + 50);
		// Past the expiry the load fetches again, making exactly one more request.
		assertNotNull(task(url, 0, 0).loadBitmap(context, System.currentTimeMillis()));
		assertEquals(served + 1, requests.get());
	}

	@Test
	public void showSetsTheViewOnceAndNotAfterReleaseOrDetach() {
		Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ImageView view = new ImageView(context);
		// An empty url is enough because showBitmap is called directly and nothing is downloaded.
		ImageLoadTask task = new ImageLoadTask(view, "", 0, 0, true);
		task.showBitmap(first);
		// A second call, even with null, must not replace the first bitmap.
		task.showBitmap(null);
		assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());

		// Runs the same check once after releaseView and once after detachView.
		for (boolean release : new boolean[] { true, false }) {
			view = new ImageView(context);
			task = new ImageLoadTask(view, "", 0, 0, true);
			if (release) {
				task.releaseView();
			} else {
				task.detachView();
			}
			task.showBitmap(first);
			// Either call must keep later bitmaps off the view.
			assertNull(view.getDrawable());
		}
	}

	@Test
	public void cancelSetsCancelled() {
		// A new task starts out not cancelled, and cancel() sets the flag.
		ImageLoadTask task = task("", 0, 0);
		assertFalse(task.isCancelled());
		task.cancel();
		assertTrue(task.isCancelled());
	}
}
