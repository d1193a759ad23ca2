/*
 * Tests the media helpers on their own: MultiAudioMixer on little-endian 16-bit PCM files,
 * VideoEdit cutting sound out of a clip and muxing the video alone, AudioDecoder refusing a file
 * without sound, AudioEdit1.append, FileEdit, SaveMp4FromUrl, and the recording practice in
 * AudioEdit. The mixer's output is gathered in mixed and its completion and error events in
 * mixEvents. JUnit builds a new instance for each test, so these start empty every time. The
 * Speaker shadow stands between AudioEdit's playback and AudioTrack and counts what is played.
 */
package com.lanlevio.lexue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.Button;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanlevio.lexue.util.AudioDecoder;
import com.lanlevio.lexue.util.AudioEdit;
import com.lanlevio.lexue.util.AudioEdit1;
import com.lanlevio.lexue.util.FileEdit;
import com.lanlevio.lexue.util.MultiAudioMixer;
import com.lanlevio.lexue.util.SaveMp4FromUrl;
import com.lanlevio.lexue.util.VideoEdit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaTest extends AppTestBase {

    private final ByteArrayOutputStream mixed = new ByteArrayOutputStream();
    private final ArrayList<String> mixEvents = new ArrayList<>();

    /**
     * Writes each sample as two little-endian bytes, so 1000 (0x03E8) is stored as E8 03 and the
     * file holds two bytes per sample.
     */
    private static File pcm(short... samples) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        File file = File.createTempFile("pcm", "");
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    /**
     * Gathers every chunk that onMixing delivers and decodes the result as little-endian shorts;
     * mixed.size() / 2 drops a trailing odd byte.
     */
    private short[] mix(File... files) {
        MultiAudioMixer mixer = MultiAudioMixer.createAudioMixer();
        mixer.setOnAudioMixListener(new MultiAudioMixer.OnAudioMixListener() {
            @Override
            public void onMixing(byte[] mixBytes) throws IOException {
                mixed.write(mixBytes);
            }

            @Override
            public void onMixError(int errorCode) {
                mixEvents.add("error");
            }

            @Override
            public void onMixComplete() {
                mixEvents.add("complete");
            }
        });
        // The output is read as soon as mixAudios returns, so all chunks must have been delivered
        // by then.
        mixer.mixAudios(files);
        short[] samples = new short[mixed.size() / 2];
        ByteBuffer.wrap(mixed.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void mixerAddsSamplesClipsThemAndCountsAnEndedFileAsSilence() throws Exception {
        short[] result = mix(pcm((short) 1000, (short) -2000, (short) 30000, (short) -30000, (short) 5),
                pcm((short) 24, (short) 2000, (short) 10000, (short) -10000));
        // Samples are summed and clipped to 16 bits: 1000+24 = 1024, -2000+2000 = 0, 30000+10000 =
        // 40000 becomes 32767, -40000 becomes -32768, and the fifth sample 5 stays as it is
        // because the shorter file counts as 0.
        assertArrayEquals(new short[]{1024, 0, Short.MAX_VALUE, Short.MIN_VALUE, 5}, result);
        assertEquals(Arrays.asList("complete"), mixEvents);
    }

    @Test
    public void mixerPassesASingleFileThroughUnchanged() throws Exception {
        // An odd length of 9001 bytes with a fixed seed; a single input must come back byte for
        // byte, its odd last byte included.
        File odd = File.createTempFile("pcm", "");
        byte[] bytes = new byte[9001];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(odd.toPath(), bytes);
        mix(odd);
        assertArrayEquals(bytes, mixed.toByteArray());
    }

    @Test
    public void mixerReportsAFileThatCannotBeRead() throws Exception {
        // An unreadable input gives one "error" event and no "complete".
        mix(pcm((short) 1), new File("missing.pcm"));
        assertEquals(Arrays.asList("error"), mixEvents);
    }

    @Test
    public void videoEditCutsTheSoundAndRefusesWhatItCannotRead() throws Exception {
        File cut = File.createTempFile("cut", ".mp4");
        assertTrue(VideoEdit.decodeToAudio(new File(CLIP, "back.mp4").getPath(), cut.getPath(), 500, 1000));
        Movie movie = MovieCreator.build(cut.getPath());
        assertEquals(1, movie.getTracks().size());
        Track sound = movie.getTracks().get(0);
        assertEquals("soun", sound.getHandler());
        // Converts the track's duration from timescale units to milliseconds, so a timescale of
        // 44100 and a duration of 44100 give 1000; the tolerance of 30 allows for frame rounding.
        assertEquals(1000, sound.getDuration() * 1000 / sound.getTrackMetaData().getTimescale(), 30);
        assertFalse(new VideoEdit().muxerMedia("missing.mp4", cut.getPath()));
        assertFalse(VideoEdit.decodeToAudio("missing.mp4", cut.getPath(), 0, 1000));
        File videoOnly = File.createTempFile("video", ".mp4");
        // muxerMedia keeps only the video of back.mp4, so decoding sound from the result must
        // raise IOException.
        assertTrue(new VideoEdit().muxerMedia(new File(CLIP, "back.mp4").getPath(), videoOnly.getPath()));
        try {
            AudioDecoder.createDefaultDecoder(videoOnly.getPath()).decodeToFile(cut.getPath() + ".pcm");
            fail("a video without sound decoded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void combineVideoTellsThePageWhenItFails() throws Exception {
        // Combining with a sound file that cannot be read reports hecheng('1') to the page.
        new VideoEdit().combineVideo(new File(CLIP, "back.mp4").getPath(), "missing.aac", sd("out.mp4").getPath(), webView);
        awaitPage("javascript:hecheng('1')");
    }

    @Test
    public void appendJoinsTheSoundTracksOfSeveralVideos() throws Exception {
        File target = File.createTempFile("append", ".mp4");
        ArrayList<String> list = new ArrayList<>(Arrays.asList(new File(CLIP, "origin.mp4").getPath(),
                new File(CLIP, "back.mp4").getPath()));
        // The result holds one track whose sample count equals the sum of the sound samples of
        // every input.
        AudioEdit1.append(list, target.getPath(), webView);
        Movie joined = MovieCreator.build(target.getPath());
        assertEquals(1, joined.getTracks().size());
        int samples = 0;
        for (String path : list) {
            for (Track t : MovieCreator.build(path).getTracks()) {
                samples += t.getHandler().equals("soun") ? t.getSamples().size() : 0;
            }
        }
        assertEquals(samples, joined.getTracks().get(0).getSamples().size());
    }

    @Test
    public void fileEditListsMoviesJoinsFilesAndEmptiesFolders() throws Exception {
        File root = Files.createTempDirectory("movies").toFile();
        // Each movie is a folder holding numbered subfolders and LeXuePic.png; with its one
        // subfolder 2, Foo is reported with number 2 and a final video under 2/mix/videoMix.
        new File(root, "Foo/2").mkdirs();
        new File(root, "Foo/LeXuePic.png").createNewFile();
        ArrayList<MyMovie> movies = FileEdit.getMovieInfo(root.getPath());
        assertEquals(1, movies.size());
        assertEquals("Foo", movies.get(0).getMovieName());
        assertEquals(2, movies.get(0).getNum());
        assertEquals(root + "/Foo/2/mix/videoMix/finalVideo.mp4", movies.get(0).getMoviePath());
        assertEquals(root + "/Foo/LeXuePic.png", movies.get(0).getPicPath());
        File a = pcm((short) 1, (short) 2);
        File b = pcm((short) 3);
        File joined = new File(root, "joined");
        // addFile joins the files' bytes in list order, so samples 1, 2 and 3 give the same file
        // as pcm(1, 2, 3); an input that cannot be read makes it return false.
        assertTrue(FileEdit.addFile(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())), joined.getPath()));
        assertArrayEquals(Files.readAllBytes(pcm((short) 1, (short) 2, (short) 3).toPath()), Files.readAllBytes(joined.toPath()));
        assertFalse(FileEdit.addFile(new ArrayList<>(Arrays.asList(a.getPath(), "missing")), joined.getPath()));
        // deleteAllFiles empties the folder but keeps the folder itself.
        FileEdit.deleteAllFiles(root);
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
    }

    @Test
    public void saveMp4FromUrlSavesTheServedVideo() throws Exception {
        String address = serve(CLIP);
        // A URL that cannot be fetched leaves no local file behind.
        assertFalse(js(() -> new SaveMp4FromUrl(address + "/missing.mp4", "demo")).getMp4LocalFile().exists());
        SaveMp4FromUrl saved = js(() -> new SaveMp4FromUrl(address + "/origin.mp4", "demo"));
        assertTrue(saved.getFlag());
        assertEquals(sd("demo/LeXueOriginVideo.mp4"), saved.getMp4LocalFile());
        assertArrayEquals(Files.readAllBytes(new File(CLIP, "origin.mp4").toPath()), Files.readAllBytes(saved.getMp4LocalFile().toPath()));
    }

    @Test
    @Config(shadows = Speaker.class)
    public void practiceRecordsToPcmShowsItsCountAndPlaysItBack() throws Exception {
        // AudioEdit writes its count into the static MainActivity.button0, so a Button must exist
        // before recording starts.
        MainActivity.button0 = new Button(activity);
        AudioEdit practice = new AudioEdit();
        // The name and line index must be set and init called before startRecorder; index 2
        // records to recorder/2.pcm, with no offset of one.
        practice.getVideoName("demo");
        practice.getI(2);
        practice.init();
        practice.startRecorder();
        await("the recording count", () -> MainActivity.button0.getText().length() > 0);
        practice.stopRecorder(activity);
        File pcm = sd("demo/recorder/2.pcm");
        await("the recording", () -> pcm.length() > 0);
        // Reads the private record field so the test can wait until the microphone is released
        // before playback starts.
        Field record = AudioEdit.class.getDeclaredField("record");
        record.setAccessible(true);
        AudioRecord microphone = (AudioRecord) record.get(practice);
        await("the microphone's release", () -> microphone.getState() == AudioRecord.STATE_UNINITIALIZED);
        practice.playRecorder(activity);
        await("the playback", () -> Speaker.samples > 0);
        practice.stopPlayRecorder();
        await("the speaker's release", () -> Speaker.released > 0);
    }

    /** The device's speaker: counts the samples that AudioTrack is given, and its releases. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static, so the counts can be read from the test, outside any one shadow instance.
         */
        static int samples;
        static int released;

        @Implementation
        protected void native_release() {
            released++;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Counts the shorts written and reports all of them as accepted, so the playback loop
            // keeps feeding data.
            samples += size;
            return size;
        }
    }
}
