/*
 * Checks upload and download of attachments through the CSManager singleton. A local
 * ContentSharingServer at the configured end point provides the far side. Each test calls init to
 * set the server list and credentials, then uploads a generated file. A good upload's content id
 * and access token are what a download needs to fetch the bytes back. Because the singleton keeps
 * whatever init set, every test calls init before it uploads. A fresh server is started before
 * each test and stopped after it, so the account and the stored content never carry over between
 * tests.
 */
package com.oblezo.android.pico.contentsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.standin.ContentSharingServer;
import com.oblezo.android.pico.data.IPHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Attachments through the content-sharing client: a file goes up and comes back by its content id
 * and access token, with the first server down; refused uploads and downloads fail.
 */
@RunWith(RobolectricTestRunner.class)
public class CSManagerTest {

    /**
     * A new server is built for every test in start and is released in stop.
     */
    private ContentSharingServer server;
    private String endPoint;

    @Before
    public void start() throws Exception {
        endPoint = RuntimeEnvironment.getApplication().getString(R.string.content_sharing_end_point);
        // The end point comes from the app's string resource, so the server listens on the same
        // path the client uses.
        server = new ContentSharingServer(endPoint, 64 * 1024);
        server.addAccount("alice", "alice-pw");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Writes size bytes into the app's cache directory. The bytes follow the pattern 0, 1, 2, …
     * and wrap after 255 because of the byte cast, so a round trip can be compared byte for byte.
     */
    private File file(String name, int size) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void imageGoesUpAndComesBackPastADeadServer() throws Exception {
        // the primary server is down: the secondary one takes the upload
        int dead;
        // Binds a free port and closes it at once. Nothing listens on the port afterwards, so a
        // connection to the first listed server is refused and the client has to move on to the
        // second.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        CSManager.getInstanec().init(endPoint, Arrays.asList(new IPHolder("127.0.0.1", dead),
                new IPHolder("127.0.0.1", server.port())), "alice", "alice-pw");
        File image = file("photo.jpg", 5000);
        final List<Integer> progress = new ArrayList<Integer>();

        // The listener collects every percentage reported, so the test can check that the upload
        // reached 100.
        CSManager.UploadResult result = CSManager.getInstanec().upload(image, "IMAGE", new CSManager.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });

        // The content id keeps the uploaded file's extension.
        assertTrue(result.contentId.endsWith(".jpg"));
        assertTrue(progress.contains(100));
        File back = new File(image.getParentFile(), "back.jpg");
        // Download needs both the content id and the access token returned by upload.
        CSManager.getInstanec().download(result.contentId, result.accessToken, back);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(back.toPath()));
    }

    @Test
    public void refusedUploadsAndDownloadsFail() throws Exception {
        List<IPHolder> servers = Arrays.asList(new IPHolder("127.0.0.1", server.port()));
        // A wrong password makes the upload fail with the "upload refused" message.
        CSManager.getInstanec().init(endPoint, servers, "alice", "wrong");
        assertRefused(file("note.3gp", 100));

        CSManager.getInstanec().init(endPoint, servers, "alice", "alice-pw");
        // With the right password, a file of 100 * 1024 bytes is still refused. That is more than
        // the 64 * 1024 the server was built with.
        assertRefused(file("video.mp4", 100 * 1024));

        // A small upload succeeds here. Its content id is then downloaded with a token that does
        // not match it.
        CSManager.UploadResult result = CSManager.getInstanec().upload(file("a.jpg", 10), "IMAGE", null);
        try {
            CSManager.getInstanec().download(result.contentId, "not-the-token", new File(RuntimeEnvironment.getApplication().getCacheDir(), "x"));
            fail("downloaded with a wrong token");
        } catch (IOException expected) {
            // The failure surfaces as an IOException whose message carries the HTTP 403 status.
            assertTrue(expected.getMessage().contains("403"));
        }
    }

    /**
     * Uploads with type "OTHER" and no progress listener, and expects an IOException whose message
     * starts with "upload refused". The message is passed as the assertion text, so an unexpected
     * reason shows in the failure.
     */
    private static void assertRefused(File file) {
        try {
            CSManager.getInstanec().upload(file, "OTHER", null);
            fail("upload accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("upload refused"));
        }
    }
}
