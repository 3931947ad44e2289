/*
 * Part of the stand-in for the iFlytek MSC speech SDK (not served on Maven Central): writes the
 * recording as a 16-bit mono PCM WAV file.
 */
package com.iflytek.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class WavFile {
    private static final int HEADER = 44;

    private WavFile() {
    }

    /** 写一个新的 WAV 文件 */
    static void write(File file, byte[] pcm, int sampleRate) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header(pcm.length, sampleRate));
            out.write(pcm);
        }
    }

    /** 文件已是本格式的 WAV 时把 pcm 接在其后并改写长度，否则新写一个 */
    static void append(File file, byte[] pcm, int sampleRate) throws IOException {
        if (!file.exists() || file.length() < HEADER) {
            write(file, pcm, sampleRate);
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            byte[] head = new byte[HEADER];
            raf.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(head, 36, 4, "US-ASCII").equals("data")
                    || readInt(head, 24) != sampleRate) {
                raf.close();
                write(file, pcm, sampleRate);
                return;
            }
            long dataLen = raf.length() - HEADER + pcm.length;
            raf.seek(raf.length());
            raf.write(pcm);
            raf.seek(0);
            raf.write(header(dataLen, sampleRate));
        }
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static byte[] header(long dataLen, int sampleRate) {
        int channels = 1;
        int bits = 16;
        long byteRate = (long) sampleRate * channels * bits / 8;
        long riffLen = dataLen + 36;
        return new byte[]{
                'R', 'I', 'F', 'F',
                (byte) riffLen, (byte) (riffLen >> 8), (byte) (riffLen >> 16), (byte) (riffLen >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                16, 0, 0, 0, 1, 0, (byte) channels, 0,
                (byte) sampleRate, (byte) (sampleRate >> 8), (byte) (sampleRate >> 16), (byte) (sampleRate >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                (byte) (channels * bits / 8), 0, (byte) bits, 0,
                'd', 'a', 't', 'a',
                (byte) dataLen, (byte) (dataLen >> 8), (byte) (dataLen >> 16), (byte) (dataLen >> 24)};
    }
}
