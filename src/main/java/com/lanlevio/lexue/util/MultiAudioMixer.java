/*
 * Mixes several PCM files chunk by chunk. mixAudios opens every file, then reads up to BUFFER_SIZE
 * bytes from each per round and sums aligned samples with clamping. Each mixed chunk goes to the
 * listener until all files are exhausted, and then onMixComplete is called. A failure to open or
 * read a file, or an IOException thrown by onMixing, is reported once through
 * onMixError(ERROR_READ). The finally block closes whatever streams were opened. The listener must
 * be set before mixAudios, since every path calls it; with no files, only onMixComplete is called.
 */
package com.lanlevio.lexue.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 把几个 16 位小端 PCM 文件逐个样本相加(限制在 16 位范围内)，混好的数据一段段交给监听器。
 * 只有一个文件时原样输出；先结束的文件按静音算。
 */
public class MultiAudioMixer {

    public static final int ERROR_READ = 1;
    private static final int BUFFER_SIZE = 4096;
    private OnAudioMixListener mOnAudioMixListener;

    public static MultiAudioMixer createAudioMixer() {
        return new MultiAudioMixer();
    }

    public void setOnAudioMixListener(OnAudioMixListener l) {
        this.mOnAudioMixListener = l;
    }

    public void mixAudios(File[] rawAudioFiles) {
        FileInputStream[] inputs = new FileInputStream[rawAudioFiles.length];
        try {
            for (int i = 0; i < rawAudioFiles.length; i++) {
                inputs[i] = new FileInputStream(rawAudioFiles[i]);
            }
            byte[][] buffers = new byte[rawAudioFiles.length][BUFFER_SIZE];
            while (true) {
                int mixLength = 0;
                int[] lengths = new int[inputs.length];
                for (int i = 0; i < inputs.length; i++) {
                    lengths[i] = readFully(inputs[i], buffers[i]);
                    mixLength = Math.max(mixLength, lengths[i]);
                }
                // Mixing stops only when every file returned no bytes in the same round.
                if (mixLength == 0) {
                    break;
                }
                // The chunk is as long as the longest read. With reads of 4096 and 1000 bytes, it
                // is 4096 bytes, and the bytes past 1000 carry only the first file.
                byte[] mixBytes = new byte[mixLength];
                for (int j = 0; j < mixLength; j += 2) {
                    int sum = 0;
                    for (int i = 0; i < inputs.length; i++) {
                        if (j < lengths[i]) {
                            // When a read ends on an odd byte, the missing high byte counts as 0.
                            int high = j + 1 < lengths[i] ? buffers[i][j + 1] : 0;
                            // The low byte is masked so its sign does not spread; the short cast
                            // restores the sample's sign. For example, bytes 0x30 and 0xF8 give
                            // 0xF830, which is -2000.
                            sum += (short) ((buffers[i][j] & 0xFF) | (high << 8));
                        }
                    }
                    // Clamps the sum to the 16-bit range; for example, 30000 + 10000 = 40000
                    // becomes 32767.
                    sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
                    mixBytes[j] = (byte) sum;
                    // For an odd-length chunk, the last position gets only the low byte of the
                    // sum.
                    if (j + 1 < mixLength) {
                        mixBytes[j + 1] = (byte) (sum >> 8);
                    }
                }
                mOnAudioMixListener.onMixing(mixBytes);
            }
            mOnAudioMixListener.onMixComplete();
        } catch (IOException e) {
            Log.e("mixAudios", "" + e);
            mOnAudioMixListener.onMixError(ERROR_READ);
        } finally {
            for (FileInputStream input : inputs) {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps reading because one read may return fewer bytes than asked. It returns less than the
     * buffer size only at end of file, and 0 once the file is exhausted.
     */
    private static int readFully(FileInputStream input, byte[] buffer) throws IOException {
        int total = 0;
        int len;
        while (total < buffer.length && (len = input.read(buffer, total, buffer.length - total)) != -1) {
            total += len;
        }
        return total;
    }

    public interface OnAudioMixListener {
        void onMixing(byte[] mixBytes) throws IOException;

        void onMixError(int errorCode);

        void onMixComplete();
    }
}
