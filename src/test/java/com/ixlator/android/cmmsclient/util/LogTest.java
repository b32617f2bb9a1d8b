/*
 * Checks the custom file log end to end under Robolectric. It points the log at a temporary folder
 * and writes at three levels, with encryption turned on only for the last line. It then reads the
 * raw file, copies it to the public Downloads folder and reads that copy as plain lines.
 */
package com.ixlator.android.cmmsclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Levels below the set one are dropped; encrypted lines are stored hidden and copied out in clear. */
    @Test
    public void leveledEncryptedFileLogCopiedOutInClear() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Log.initCustomLog(dir.getRoot().getPath(), "cmms.log", "cmmstest");
        Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
        // Log's level, output and encryption are set through static calls, so the finally block
        // resets each one even when a write throws; otherwise later tests would inherit them.
        try {
            Log.setLogLevel(Log.INFO);
            Log.d("Cmms", "dropped below INFO");
            Log.i("Cmms", "plain line");
            Log.setEncrypt(true, key, "fedcba9876543210");
            Log.w("Cmms", "password of user1");
        } finally {
            Log.setEncrypt(false, key, "fedcba9876543210");
            Log.setLogLevel(Log.DEBUG);
            Log.stopCustomLog();
            Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
        }

        String stored = new String(Files.readAllBytes(new File(dir.getRoot(), "cmms.log").toPath()), StandardCharsets.UTF_8);
        // The tag is stored readable with an "MV" prefix while the encrypted line's body begins
        // with the "##MV##" marker. The user name must not appear, and the DEBUG line was never
        // written.
        assertTrue(stored.contains("MVCmms\t##MV##"));
        assertFalse(stored.contains("user1"));
        assertFalse(stored.contains("dropped"));

        assertTrue(Log.copyLogFileToSD());
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "log.txt").toPath(), StandardCharsets.UTF_8);
        // Two lines are expected: the INFO line copied out unchanged and the WARNING line copied
        // out readable, with the DEBUG line absent.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("INFO MVCmms\tplain line"));
        assertTrue(lines.get(1).endsWith("WARNING MVCmms\tpassword of user1"));
    }
}
