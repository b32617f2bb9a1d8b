/*
 * Writes a custom file log with one plain record and two encrypted ones. It checks that the stored
 * file holds the markers but none of the encrypted text. It then exports the log to the public
 * Downloads folder and checks that all three records read back. The finally block restores the
 * static logger settings, since later tests share them.
 */
package com.oblezo.mvutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A file log written partly in clear and partly encrypted comes back out in clear, one record a line. */
	@Test
	public void encryptedFileLogExportedInClear() throws Exception {
		// Logs go to app.log in the temporary folder, which JUnit deletes after the test.
		Log.initCustomLog(dir.getRoot().getPath(), "app.log", "mvtest");
		Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
		try {
			Log.i("Start", "plain start-up line");
			// Records are encrypted only from here on, so the first record stays plain.
			Log.setEncrypt(true, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "fedcba9876543210");
			Log.d("Sip", "REGISTER sip:alice@127.0.0.1");
			Log.w("Sip", "401 for alice");
		} finally {
			Log.setEncrypt(false);
			Log.stopCustomLog();
			Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
		}

		String stored = new String(Files.readAllBytes(new File(dir.getRoot(), "app.log").toPath()), StandardCharsets.UTF_8);
		// An encrypted record keeps its MV-prefixed tag and tab in clear, followed by the ##MV##
		// marker instead of the message.
		assertTrue(stored.contains("MVSip\t##MV##"));
		assertFalse(stored.contains("alice"));

		// Export writes log.txt to the public Downloads folder and returns true on success; each
		// line ends with level, tag, tab and message.
		assertTrue(Log.copyLogFileToSD());
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "log.txt");
		List<String> lines = Files.readAllLines(exported.toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).endsWith("INFO MVStart\tplain start-up line"));
		assertTrue(lines.get(1).endsWith("INFO MVSip\tREGISTER sip:alice@127.0.0.1"));
		assertTrue(lines.get(2).endsWith("WARNING MVSip\t401 for alice"));
	}
}
