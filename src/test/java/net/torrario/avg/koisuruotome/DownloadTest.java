/*
 * Tests the first-run download against a local HttpServer that serves stubs/download. Because
 * data() is overridden empty, the files directory starts empty. Each request's path is recorded in
 * fetched. The open latch gates every answer: a count of 0 answers at once, and a test that swaps
 * in a latch counted 1 holds the server's answers until it counts down.
 */
package net.torrario.avg.koisuruotome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DownloadTest extends AvgTestBase {
	static final String ABORT = "処理を中断しました\nゲームを終了します";
	private HttpServer server;
	private final List<String> fetched = new CopyOnWriteArrayList<>();
	/**
	 * This is volatile because the server's handler thread reads it while a test thread replaces
	 * it.
	 */
	private volatile CountDownLatch open = new CountDownLatch(0);

	/** Nothing is downloaded yet. */
	@Override
	public void data() {
	}

	/** The stand-in download server, serving stubs/download; it answers once open is counted down. */
	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				open.await();
			} catch (InterruptedException e) {
				// An interrupted wait returns without sending a response.
				return;
			}
			String path = exchange.getRequestURI().getPath();
			fetched.add(path.substring(1));
			File f = new File("stubs/download" + path);
			// A path with no file behind it gets a 404 and an empty body.
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Launches Avg with the download pointed at url; the title's first tick is still to come. */
	private Avg launch(String url) {
		launch();
		// This is set before the first tick, so the download that starts from the title uses this
		// address.
		avg.settings.downloadUrl = url;
		return avg;
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void anUnpaidCopyFetchesTheMissingTrialFilesThenPlaysTheBgm() throws IOException {
		launch(url());
		run(1000);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// An unbought copy fetches 11 files, and they do not include sc/s02.txt.
		assertEquals(11, fetched.size());
		assertFalse(fetched.contains("sc/s02.txt"));
		assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
		assertTrue(avg.tstorage.checkFile("sc/s01.txt"));
		assertTrue(plays(0, "bgm/title.wav"));

		// After the level is reset to 0 and saved, a relaunch fetches nothing yet reports level 1
		// again.
		avg.globaldata.environment.setDownloadedFiles(0);
		avg.tstorage.saveGlobalData();
		fetched.clear();
		launch(url());
		run(1000);
		assertTrue(fetched.isEmpty());
		assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void aBoughtCopyFetchesTheFullFilesUnlessDisabled() {
		launch(url()).authentication.bought = true;
		run(1000);
		assertEquals(14, fetched.size());
		assertEquals(2, avg.globaldata.environment.getDownloadedFiles());

		// Deleting global.dat drops the saved level. With downloading disabled, nothing is
		// fetched, and the level still reads 2.
		new File(avg.getFilesDir(), "global.dat").delete();
		fetched.clear();
		launch(url()).settings.downloadDisabled = true;
		run(1000);
		assertTrue(fetched.isEmpty());
		assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void aFailedOrCancelledDownloadEndsTheGame() throws Exception {
		// Nothing answers at this address, so the connection fails and the abort dialog shows.
		launch("http://127.0.0.1:1/");
		run(1000);
		assertEquals(ABORT, shadowOf(dialog()).getMessage().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(avg.isFinishing());

		// Held answers keep the progress dialog up, so it can be cancelled after one 33 ms step.
		open = new CountDownLatch(1);	// the server holds its answers
		launch(url());
		run(33);
		dialog().cancel();
		open.countDown();
		run(1000);
		assertEquals(ABORT, shadowOf(dialog()).getMessage().toString());
		dialog().cancel();
		run(100);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void siteShowsThePurchaseDialog() throws IOException {
		super.data();
		start();
		tap(170, 360);
		assertEquals("製品版のご案内", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://localhost:8000/store.html", store.getDataString());
		tap(170, 360);
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("http://localhost:8000/buy.html", shadowOf(avg).getNextStartedActivity().getDataString());

		// With this set, Robolectric's startActivity throws when no activity resolves the intent,
		// so opening the purchase page fails.
		shadowOf(avg.getApplication()).checkActivities(true);
		tap(170, 360);
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("購入ページを開けませんでした。", shadowOf(dialog()).getMessage().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("製品版のご案内", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEUTRAL);
		dialog().cancel();
		run(100);
		assertEquals("製品版のご案内", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		assertNull(dialog());
	}
}
