/*
 * Drives the attaching screen end to end. An ffmpeg process builds a one-second 320x240 clip with
 * a sine audio track in the app cache, and a share intent opens the screen on that clip. The test
 * then pumps the main looper until CodecVideoUtils.objects is empty or 300 rounds pass. Last, it
 * expects exactly one non-empty file in each of the video and image sent folders, and probes the
 * video file with ffprobe for codec, size, frame rate and audio codec. The run helper is the only
 * path to the external binaries.
 */
package com.oblezo.android.pico.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.CodecVideoUtils;
import com.oblezo.android.pico.contentsharing.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A video shared into a chat is given a thumbnail and transcoded (H.264, 640x352, 20 fps, mp4, audio kept) by
 * the attaching screen through FFmpeg (the stand-in runs Debian's ffmpeg).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAttachmentTest {

    /**
     * Runs an external command with stderr merged into stdout, so one read collects all output and
     * a failing run's diagnostics become the assertion message. A non-zero exit code fails the
     * test. The output is trimmed so ffprobe's single csv line compares exactly.
     */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    @Test
    public void sharedVideoIsTranscodedWithAThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File source = new File(app.getCacheDir(), "clip.mp4");
        // -nostdin keeps ffmpeg off the test's stdin, -y overwrites a clip left from an earlier
        // run, and -shortest ends the file with the shorter of the two one-second lavfi inputs.
        run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=d=1:s=320x240:r=25", "-f", "lavfi", "-i", "sine=d=1",
                "-shortest", "-c:v", "libx264", "-c:a", "aac", source.getPath());
        // The shadow retriever answers only with values registered for a path, so the rotation key
        // is registered for the clip's own path.
        ShadowMediaMetadataRetriever.addMetadata(source.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");

        Intent share = new Intent().putExtra(BaseToolbarActivity.JID, "bob@127.0.0.1")
                .putExtra("uri", Uri.fromFile(source)).putExtra("share_type", "video/mp4");
        XmppAttachingActivity screen = Robolectric.buildActivity(XmppAttachingActivity.class, share).setup().get();
        // Bounded wait of up to 300 rounds of idle plus 100 ms, about 30 seconds, while encoding
        // drains CodecVideoUtils.objects. The loop exits early once the collection is empty, and
        // each round idles the main looper so posted work can run.
        for (int i = 0; i < 300 && !CodecVideoUtils.objects.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle runs main-thread callbacks posted after the last encode finished.
        shadowOf(Looper.getMainLooper()).idle();
        // Lists the parent folder of the sent path and filters out zero-length files, so only
        // files with content count toward the one expected.
        File[] encoded = new File(CSUtils.getPathSent(screen, ContentType.VIDEO)).getParentFile().listFiles(f -> f.length() > 0);
        assertEquals(1, encoded.length);
        File[] thumbnails = new File(CSUtils.getPathSent(screen, ContentType.IMAGE)).getParentFile().listFiles(f -> f.length() > 0);
        assertEquals(1, thumbnails.length);
        // csv=p=0 prints the chosen fields with no section prefix, in the order codec, width,
        // height, r_frame_rate, so 20/1 is the 20 fps rate.
        assertEquals("h264,640,352,20/1", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,r_frame_rate", "-of", "csv=p=0", encoded[0].getPath()));
        assertEquals("aac", run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", encoded[0].getPath()));
    }
}
