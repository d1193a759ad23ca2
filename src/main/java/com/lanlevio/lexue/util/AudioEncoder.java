/*
 * Encodes a raw PCM file into an AAC stream with ADTS framing. encodeToFile configures an AAC-LC
 * encoder at 96 kbit/s. It feeds the file through input buffers with timestamps derived from the
 * byte count, and writes each encoded frame behind a 7-byte header from addADTStoPacket. The input
 * must match SAMPLE_RATE and CHANNELS, because both the encoder and the header use them and
 * nothing is read from the file itself. encodeToFile neither throws nor returns a status: an
 * IOException is only logged.
 */
package com.lanlevio.lexue.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 用 MediaCodec 把 16 位 PCM(44100Hz，双声道，和录音一致) 编码成 AAC-LC，
 * 每帧前加 7 字节 ADTS 头，这样几段 aac 文件可以直接按字节拼接。
 */
public class AudioEncoder {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int SAMPLE_RATE_INDEX = 4;//ADTS 中 44100Hz 的序号
    private static final long TIMEOUT_US = 10000;
    private String rawPcmPath;

    private AudioEncoder(String rawPcmPath) {
        this.rawPcmPath = rawPcmPath;
    }

    public static AudioEncoder createAacEncoder(String rawPcm) {
        return new AudioEncoder(rawPcm);
    }

    public void encodeToFile(String out) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            FileInputStream fis = new FileInputStream(rawPcmPath);
            FileOutputStream fos = new FileOutputStream(out);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long readBytes = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer inBuffer = codec.getInputBuffer(inIndex);
                        inBuffer.clear();
                        // Each read is sized to the free space of the input buffer, so every chunk
                        // fits without splitting.
                        byte[] pcm = new byte[inBuffer.remaining()];
                        int len = fis.read(pcm);
                        // Derives time from the bytes already sent, at 4 bytes per stereo frame.
                        // After 176400 bytes, 176400 * 1000000 / 176400 = 1000000 µs, one second.
                        // readBytes is a long, so the product does not overflow.
                        long timeUs = readBytes * 1000000 / (SAMPLE_RATE * CHANNELS * 2);
                        // read returns -1 at end of file, which queues an empty end-of-stream
                        // buffer stamped with the running time.
                        if (len <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            inBuffer.put(pcm, 0, len);
                            codec.queueInputBuffer(inIndex, 0, len, timeUs, 0);
                            readBytes += len;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    //编码器配置数据不是音频帧，不写入
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                        // Leaves 7 bytes in front of the encoded data for the header; the frame is
                        // written with the header included.
                        byte[] frame = new byte[info.size + 7];
                        addADTStoPacket(frame, frame.length);
                        outBuffer.position(info.offset);
                        outBuffer.get(frame, 7, info.size);
                        fos.write(frame);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only after end of stream comes out of the encoder, so the last
                    // frames are drained before the files are closed.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            fis.close();
            fos.close();
            codec.stop();
            codec.release();
        } catch (IOException e) {
            Log.e("encodeToFile", "" + e);
        }
    }

    /**
     * ADTS 头：MPEG-4，无 CRC，AAC LC，44100Hz，双声道，packetLen 含头的 7 字节。
     */
    private static void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = 2;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        // The profile, the sampling index and the top channel bit share this byte: (1 << 6) + (4
        // << 2) + (2 >> 2) = 64 + 16 + 0 = 80.
        packet[2] = (byte) (((profile - 1) << 6) + (SAMPLE_RATE_INDEX << 2) + (CHANNELS >> 2));
        // Takes the low two channel bits, plus the top two bits of the 13-bit frame length. For 2
        // channels, (2 & 3) << 6 = 128.
        packet[3] = (byte) (((CHANNELS & 3) << 6) + (packetLen >> 11));
        // Example for packetLen 378: byte 3 gets 378 >> 11 = 0, and this byte gets (378 & 0x7FF)
        // >> 3 = 47. Lengths up to 8191 fit in the 13 bits.
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // For 378, (378 & 7) << 5 = 64, and adding 0x1F gives 95: the last three length bits
        // followed by the high bits of the buffer-fullness field.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
