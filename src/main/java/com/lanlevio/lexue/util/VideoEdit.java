/*
 * Splits and rebuilds MP4 files with isoparser. soundTrack and videoTracks pick tracks by handler
 * type, "soun" or "vide". writeMovie serializes a Movie through DefaultMp4Builder. muxerMedia
 * keeps only the video tracks, decodeToAudio crops the sound track to a millisecond window, and
 * combineVideo joins the video tracks with an ADTS AAC file, then reports the outcome to the page.
 * These public operations turn failures into a false return or a '1' result instead of throwing.
 */
package com.lanlevio.lexue.util;

import android.util.Log;
import android.webkit.WebView;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用 isoparser 分离、截取和合成 MP4 的音视频轨道。
 */
public class VideoEdit {

    /**
     * 把 src 中的视频轨道单独写到 out，不能处理时返回 false。
     */
    public boolean muxerMedia(String src, String out) {
        try {
            Movie result = videoTracks(src);
            // A source with no video track gives false and writes no file.
            if (result.getTracks().isEmpty()) {
                return false;
            }
            writeMovie(result, out);
            return true;
        } catch (Exception e) {
            Log.e("muxerMedia", "" + e);
            return false;
        }
    }

    /**
     * 把 src 中从 start 起 duration 长的声音轨道(毫秒)写成只有声音的 MP4，不能处理时返回 false。
     */
    public static boolean decodeToAudio(String src, String out, long start, long duration) {
        try {
            Track t = soundTrack(src);
            long timescale = t.getTrackMetaData().getTimescale();
            long[] durations = t.getSampleDurations();
            long time = 0;
            int from = durations.length;
            int to = durations.length;
            for (int i = 0; i < durations.length; i++) {
                // Compares time / timescale with start / 1000 by cross-multiplying, so there is no
                // rounding. Example: timescale 44100, 1024-unit samples and start 1000 ms. Sample
                // 43 begins at 44032 (too early), and sample 44 begins at 45056, so from = 44.
                if (from == durations.length && time * 1000 >= start * timescale) {
                    from = i;
                }
                // to is the first sample starting at or after the window's end. If none does, the
                // crop runs to the track's end. A start past the track leaves from = to = length,
                // which gives an empty track.
                if (time * 1000 >= (start + duration) * timescale) {
                    to = i;
                    break;
                }
                time += durations[i];
            }
            Movie result = new Movie();
            result.addTrack(new CroppedTrack(t, from, to));
            writeMovie(result, out);
            return true;
        } catch (Exception e) {
            Log.e("decodeToAudio", "" + e);
        }
        return false;
    }

    /**
     * 把 video 的视频轨道和 ADTS 格式的 aac 合成 outName，然后用 hecheng('0') 告诉页面，失败时为 '1'。
     */
    public void combineVideo(String video, String aac, String outName, final WebView wv) {
        String result = "1";
        try {
            Movie movie = videoTracks(video);
            // AACTrackImpl reads ADTS frames, which is the form AudioEncoder writes.
            movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
            writeMovie(movie, outName);
            result = "0";
        } catch (Exception e) {
            Log.e("combineVideo", "" + e);
        }
        final String toJs = result;
        // loadUrl must run on the WebView's thread, so the call is posted instead of made
        // directly.
        wv.post(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl("javascript:hecheng('" + toJs + "')");
            }
        });
    }

    /**
     * src 的第一条声音轨道；没有或读不出时抛出 IOException。
     */
    static Track soundTrack(String src) throws IOException {
        try {
            // Parse failures that surface as RuntimeException are rethrown as IOException, so
            // callers handle a single type.
            for (Track t : MovieCreator.build(src).getTracks()) {
                if (t.getHandler().equals("soun")) {
                    return t;
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("cannot read " + src, e);
        }
        throw new IOException("no sound track in " + src);
    }

    private static Movie videoTracks(String src) throws IOException {
        Movie result = new Movie();
        for (Track t : MovieCreator.build(src).getTracks()) {
            if (t.getHandler().equals("vide")) {
                result.addTrack(t);
            }
        }
        return result;
    }

    private static void writeMovie(Movie movie, String out) throws IOException {
        FileOutputStream fos = new FileOutputStream(out);
        new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
        fos.close();
    }
}
