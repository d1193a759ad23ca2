/*
 * Decodes the first sound track of an MP4 into a file of raw 16-bit PCM. VideoEdit.soundTrack
 * supplies the track. Its sample entry gives the sample rate and channel count for the
 * MediaFormat, and its esds box, when present, supplies the codec-specific data. decodeToFile then
 * runs one synchronous loop that feeds compressed samples into input buffers and drains decoded
 * output to the file until the codec flags end of stream. An instance holds only the source path.
 */
package com.lanlevio.lexue.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.util.Path;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 把 MP4(AAC) 的第一条声音轨道解码成 16 位的 PCM 原始数据：样本用 isoparser 读出，交给 MediaCodec 解码。
 */
public class AudioDecoder {

    /**
     * Each dequeue waits up to 10 ms; on a timeout it returns a negative index, and the loop
     * simply goes round again.
     */
    private static final long TIMEOUT_US = 10000;
    private String mp4Path;

    private AudioDecoder(String mp4Path) {
        this.mp4Path = mp4Path;
    }

    public static AudioDecoder createDefaultDecoder(String path) {
        return new AudioDecoder(path);
    }

    /**
     * 没有声音轨道或文件读不出时抛出 IOException。
     */
    public void decodeToFile(String out) throws IOException {
        // A missing sound track or an unreadable file throws here, before any codec is created.
        Track track = VideoEdit.soundTrack(mp4Path);
        AudioSampleEntry entry = (AudioSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                (int) entry.getSampleRate(), entry.getChannelCount());
        ESDescriptorBox esds = Path.getPath(entry, "esds");
        // Without an esds box, the codec is configured with no csd-0 and must find its
        // configuration in the stream itself.
        if (esds != null) {
            byte[] config = esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes();
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        }
        List<Sample> samples = track.getSamples();
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, 0);
        codec.start();
        FileOutputStream fos = new FileOutputStream(out);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int sampleIndex = 0;
        // Holds the unsent rest of the current sample across loop rounds, for when one input
        // buffer could not take all of it.
        ByteBuffer sample = null;
        boolean inputDone = false;
        boolean outputDone = false;
        try {
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer inBuffer = codec.getInputBuffer(inIndex);
                        inBuffer.clear();
                        if (sample == null && sampleIndex < samples.size()) {
                            sample = samples.get(sampleIndex++).asByteBuffer();
                        }
                        // End of stream is queued as an empty buffer only after the last sample
                        // has been fully sent. For an empty track, it goes into the first free
                        // buffer.
                        if (sample == null) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            //样本比输入缓冲大时分几次送入
                            ByteBuffer part = sample.duplicate();
                            // Example: with 1500 bytes of sample left and 1024 free in the buffer,
                            // part is cut to 1024 bytes. The sample's position then moves on by
                            // 1024, leaving 476 bytes for the next buffer.
                            part.limit(part.position() + Math.min(part.remaining(), inBuffer.remaining()));
                            inBuffer.put(part);
                            sample.position(part.limit());
                            // All input is queued with time 0; only the decoded bytes are written,
                            // so output timestamps are never used.
                            codec.queueInputBuffer(inIndex, 0, inBuffer.position(), 0, 0);
                            if (!sample.hasRemaining()) {
                                sample = null;
                            }
                        }
                    }
                }
                // Negative results, such as a timeout or a format change, are skipped, and the
                // loop keeps feeding input.
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                    // info.size can be 0, for example on a bare end-of-stream buffer, which then
                    // writes nothing.
                    byte[] pcm = new byte[info.size];
                    outBuffer.position(info.offset);
                    outBuffer.get(pcm);
                    fos.write(pcm);
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only once end of stream reaches the output side, so every
                    // frame the codec still holds is written first.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            // Runs even when decoding or writing throws, so the codec is always stopped and
            // released.
            fos.close();
            codec.stop();
            codec.release();
        }
        Log.e("decodeToFile", out);
    }
}
