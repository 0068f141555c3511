/*
 * Robolectric tests of the usage-log upload against a local Collector HTTP server. Before each
 * test the server starts on a free port, the penandpaper.log.url system property points at it, and
 * Store's preferences are fetched. waitForReceived polls the file the server appends request
 * bodies to. answer opens the editor for the first time and clicks a button of its logging
 * question. Teardown stops the server, clears Store.logging and the property, so no test's logging
 * state reaches the next.
 */
package net.renvilio.penandpaper.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import collector.Collector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.renvilio.penandpaper.AppDriver;
import net.renvilio.penandpaper.PagesActivity;
import net.renvilio.penandpaper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The usage log reaches the collector stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * The file the collector appends each received body to; it exists only once a body has
	 * arrived.
	 */
	private File received;
	private HttpServer collector;
	private int port;
	private SharedPreferences loggingData;

	@Before
	public void startCollector() throws IOException {
		received = File.createTempFile("collected", ".log");
		// The temp file is deleted at once, so its existence alone shows that something was sent,
		// as withoutPermissionNothingIsSent checks.
		received.delete();
		collector = Collector.start(0, received);
		// Port 0 let the system choose; the real port is kept so the collector can be restarted on
		// the same URL.
		port = collector.getAddress().getPort();
		System.setProperty("penandpaper.log.url", "http://127.0.0.1:" + port + "/log.php");
		loggingData = RuntimeEnvironment.getApplication().getSharedPreferences(Store.LOGGING_SETTING_NAME, 0);
	}

	@After
	public void stopCollector() {
		collector.stop(0);
		// Store.logging is static and would otherwise stay set for later tests in the same JVM.
		Store.logging = false;
		System.clearProperty("penandpaper.log.url");
	}

	private String waitForReceived(String text) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), and returns the whole file once it
		// contains the text.
		for (int i = 0; i < 100; i++) {
			if (received.exists()) {
				String body = new String(Files.readAllBytes(received.toPath()), "UTF-8");
				if (body.contains(text))
					return body;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(text + " never reached the collector");
	}

	/** Opens the editor for the first time and answers its question about the log. */
	private AppDriver answer(int button) {
		AppDriver editor = new AppDriver(new Intent());
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.may_i_log),
				shadowOf(question).getMessage().toString());
		question.getButton(button).performClick();
		// Runs the work posted by the button's click before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	@Test
	public void allowedLoggingSendsTheHeaderAndTheUsersEvents() throws Exception {
		AppDriver editor = answer(DialogInterface.BUTTON_POSITIVE);
		String header = waitForReceived(LevelLog.APP_START + Store.VERSION + "|");
		// The upload body is a form field "log" whose first line is the device's unique id between
		// '#' signs.
		assertTrue(header.startsWith("log=#" + Store.getUniqueID(RuntimeEnvironment.getApplication()) + "#\n"));

		editor.line(40, 280, 100);
		editor.activity.onOptionsItemSelected(
				shadowOf(editor.activity).getOptionsMenu().findItem(R.id.action_undo));
		editor.leave();
		String body = waitForReceived(LevelLog.UNDO);
		assertTrue(body.contains(LevelLog.PAINTING_OPENED));
		assertTrue(body.contains(LevelLog.STROKE));
	}

	@Test
	public void aFailedUploadIsKeptAndSentFirstNextTime() throws Exception {
		// Permission is preset, so no question is shown, and the stopped server makes the upload
		// fail.
		loggingData.edit().putBoolean("logging", true).commit();
		collector.stop(0);
		AppDriver editor = new AppDriver(new Intent());
		editor.line(40, 280, 100);
		editor.leave();
		// An "aid" of 1 means one failed batch was kept, stored under the key "0".
		for (int i = 0; i < 100 && loggingData.getInt("aid", -1) != 1; i++)
			Thread.sleep(100);
		assertEquals(1, loggingData.getInt("aid", -1));
		assertTrue(loggingData.getString("0", "").contains(LevelLog.PAINTING_CLOSED));

		collector = Collector.start(port, received);
		// Building and pausing the overview logs its open and close and triggers another upload.
		Robolectric.buildActivity(PagesActivity.class).setup().pause();
		String body = waitForReceived(LevelLog.PAGES_CLOSED);
		// The kept batch must arrive before the new events.
		assertTrue(body.indexOf(LevelLog.PAINTING_CLOSED) < body.indexOf(LevelLog.PAGES_OPENED));
		for (int i = 0; i < 100 && loggingData.getInt("aid", 0) != -1; i++)
			Thread.sleep(100);
		// After the kept batch is sent, "aid" goes back to -1.
		assertEquals(-1, loggingData.getInt("aid", 0));
	}

	@Test
	public void withoutPermissionNothingIsSent() throws Exception {
		AppDriver editor = answer(DialogInterface.BUTTON_NEGATIVE);
		editor.line(40, 280, 100);
		editor.leave();
		// Uploads run off the main thread, so the test waits a second before checking that nothing
		// arrived.
		Thread.sleep(1000);
		assertFalse(received.exists());
		assertFalse(loggingData.getBoolean("logging", true));
	}
}
