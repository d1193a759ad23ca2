/*
 * Drives the app's dubbing flow through its JavaScript bridge under Robolectric: fetching a clip's
 * three files, recording single lines and composing them into a video. Each test calls a bridge
 * method through js, then waits for the javascript: URL the app sends back to the page (peiyin,
 * playShow or hecheng) and checks the files under sd(...). Downloads need awaitDownloads, because
 * the service that FileDownloader asks to start is run only inside that wait. Recording tests copy
 * RECORDING into the audio path between startRecord and stopRecord, doing what the device's
 * recorder would.
 */
package com.lanlevio.lexue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.KeyEvent;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanlevio.lexue.util.SaveMp4FromUrlByFileDownLoader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;

public class DubbingTest extends AppTestBase {

    /**
     * Prepared mp4 that is copied wherever a recording should appear, and also left behind as an
     * old recording to check that starting again removes it.
     */
    private static final File RECORDING = new File("src/test/resources/recording.mp4");

    /**
     * Reads the whole file so that downloaded and mixed output can be compared byte for byte.
     */
    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** Runs the download service that FileDownloader starts, as the device would, until the page is sent url. */
    private void awaitDownloads(String url) throws Exception {
        // The condition is evaluated again on each pass of the wait, so each pass can run one more
        // start request before it checks the page.
        await(url, () -> {
            // getNextStartedService consumes the intent, so each start request is built and run
            // only once.
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service)
                        .create().startCommand(0, 1);
            }
            // The wait ends only on this exact call, which lets callers tell peiyin('0') from
            // peiyin('1').
            return url.equals(lastPageCall());
        });
    }

    @Test
    public void leavingDubbingPausesTheDownloadsAndStartingAgainCompletesThem() throws Exception {
        String address = serve(CLIP);
        BridgeCall startDubbing = () -> control.startDubbing(address + "/origin.mp4", address + "/back.mp4",
                address + "/pic.png", "demo");
        js(startDubbing);
        // Waits until FileDownloader has asked for its service, so the downloads are queued before
        // the page changes; peek leaves the intent for awaitDownloads to run.
        await("the download service", () -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        webView.loadUrl("file:///android_asset/dubbing.html");
        shadowOf(webView).setCanGoBack(true);
        // On the dubbing page the back key must call the page's video() and pause the queued
        // downloads rather than leave.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:video()", lastPageCall());
        // With the downloads paused, the run ends with peiyin('1') and the origin video is never
        // written.
        awaitDownloads("javascript:peiyin('1')");
        assertFalse(sd("doc/demo/LeXueOriginVideo.mp4").exists());

        // Recording left from an earlier session, which the second startDubbing must delete.
        File old = sd("doc/demo/recorder/audio/audio1.mp4");
        copy(RECORDING, old);
        js(startDubbing);
        awaitDownloads("javascript:peiyin('0')");
        assertFalse(old.exists());
        // The three served files land under the fixed names LeXueOriginVideo.mp4,
        // LeXueBackVideo.mp4 and LeXuePic.png in the folder named by the last argument.
        assertArrayEquals(bytes(new File(CLIP, "origin.mp4")), bytes(sd("doc/demo/LeXueOriginVideo.mp4")));
        assertArrayEquals(bytes(new File(CLIP, "back.mp4")), bytes(sd("doc/demo/LeXueBackVideo.mp4")));
        assertArrayEquals(bytes(new File(CLIP, "pic.png")), bytes(sd("doc/demo/LeXuePic.png")));

        // Reloading replaces the last page call, so the next wait cannot pass on the peiyin('0')
        // left by the previous run.
        webView.loadUrl("file:///android_asset/dubbing.html");
        // URLs and target paths are paired by index: origin.mp4 goes to a.mp4 and pic.png to
        // a.png.
        js(() -> new SaveMp4FromUrlByFileDownLoader(new String[]{address + "/origin.mp4", address + "/pic.png"},
                new String[]{sd("doc/two/a.mp4").getPath(), sd("doc/two/a.png").getPath()}, activity, webView));
        awaitDownloads("javascript:peiyin('0')");
        webView.loadUrl("file:///android_asset/dubbing.html");
        // A file absent from CLIP cannot be downloaded, so this run must end with peiyin('1').
        js(() -> new SaveMp4FromUrlByFileDownLoader(new String[]{address + "/missing.mp4"},
                new String[]{sd("doc/none/a.mp4").getPath()}, activity, webView));
        awaitDownloads("javascript:peiyin('1')");
    }

    /** Records line i as the page does; the device's recorder writes the file. */
    private void recordLine(int i) throws Exception {
        js(() -> control.startRecord(i, "demo"));
        copy(RECORDING, sd("doc/demo/recorder/audio/audio" + (i + 1) + ".mp4"));
        js(() -> control.stopRecord("" + i, "demo"));
        // stopRecord reports back to the page with playShow and the same line number once the line
        // is ready.
        awaitPage("javascript:playShow('" + i + "')");
    }

    @Test
    @Config(shadows = Recorder.class)
    public void stopRecordDecodesTheLineAndShowsIt() throws Exception {
        grant(MainActivity.RECORD_PERMISSIONS);
        recordLine(1);
        assertTrue(sd("doc/demo/recorder/audioDecode/recorderDecode2").length() > 0);
        js(() -> control.startRecord(2, "demo"));
        copy(RECORDING, sd("doc/demo/recorder/audio/audio3.mp4"));
        js(control::backStopRecord);
        js(control::backStopRecord);
        // A recording ended by backStopRecord is not decoded.
        assertFalse(sd("doc/demo/recorder/audioDecode/recorderDecode3").exists());
    }

    /** The device's recorder, which refuses to stop once it is released. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Makes the shadow as strict as a device, which rejects stop once release has run.
            if (getState() == STATE_RELEASED) {
                throw new IllegalStateException("stop after release");
            }
            super.stop();
        }
    }

    /**
     * Returns the first track whose handler matches, such as "vide" or "soun", or null when there
     * is none, so a wrong file makes the caller fail with a NullPointerException.
     */
    private static Track track(File mp4, String handler) throws Exception {
        Movie movie = MovieCreator.build(mp4.getPath());
        for (Track t : movie.getTracks()) {
            if (t.getHandler().equals(handler)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void composeMixesTheRecordingsOverTheBackgroundIntoANewVideo() throws Exception {
        grant(MainActivity.RECORD_PERMISSIONS);
        // compose mixes the lines over this background video, so it must be in place before
        // compose is called.
        copy(new File(CLIP, "back.mp4"), sd("doc/demo/LeXueBackVideo.mp4"));
        recordLine(0);
        recordLine(1);
        // Both list arguments hold one comma-separated entry per recorded line, here two each.
        js(() -> control.compose("0,1000", "1000,1000", "demo"));
        awaitPage("javascript:hecheng('0')");
        File work = sd("finalVideo/demo.mp4");
        // The new video keeps every video sample of the background and gains a sound track.
        assertEquals(track(new File(CLIP, "back.mp4"), "vide").getSamples().size(), track(work, "vide").getSamples().size());
        assertTrue(track(work, "soun").getSamples().size() > 0);
        for (int i = 0; i < 2; i++) {
            // In the first compose the mixed lines are named mixAudio01 and mixAudio11, and each
            // must differ from its decoded recording.
            assertFalse(java.util.Arrays.equals(bytes(sd("doc/demo/smallAudio/audioDecode/audioDecode" + (i + 1))),
                    bytes(sd("doc/demo/mix/smallAudioMix/mixAudio" + i + "1"))));
        }
        assertEquals(work.getPath(), js(control::getComposePath));
        // Reloading clears the earlier hecheng('0') so that the second wait belongs to the second
        // compose.
        webView.loadUrl("file:///android_asset/dubbing.html");
        js(() -> control.compose("500,1200", "700,800", "demo"));
        awaitPage("javascript:hecheng('0')");
        // A second compose for the same name is written to demo_1.mp4 and leaves demo.mp4 in
        // place.
        assertEquals(sd("finalVideo/demo_1.mp4").getPath(), js(control::getComposePath));
        assertArrayEquals(bytes(sd("doc/demo/smallAudio/audioDecode/audioDecode0")),
                bytes(sd("doc/demo/mix/smallAudioMix/mixAudio0")));
        assertFalse(java.util.Arrays.equals(bytes(sd("doc/demo/smallAudio/audioDecode/audioDecode1")),
                bytes(sd("doc/demo/mix/smallAudioMix/mixAudio1"))));
    }
}
