// Stand-in for ExoPlayer v1's Mp4Extractor (the library is not available here).
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.Extractor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the duration in the movie header (mvhd, version 0 or 1) inside the moov box. Data that
 * does not start with an ftyp box is not MP4.
 */
public final class Mp4Extractor implements Extractor {
    @Override
    public long readDurationMs(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        try {
            for (int box = 0; ; box++) {
                // A box: 32-bit size (1: a 64-bit size follows; 0: up to the end), type, content.
                long size = data.readInt() & 0xffffffffL;
                byte[] bytes = new byte[4];
                data.readFully(bytes);
                String type = new String(bytes, "ISO-8859-1");
                long headerSize = 8;
                if (size == 1) {
                    size = data.readLong();
                    headerSize = 16;
                }
                if (box == 0 && !type.equals("ftyp")) {
                    return ExoPlayer.UNKNOWN_TIME;
                }
                if (type.equals("mvhd")) {
                    int version = data.readUnsignedByte();
                    // flags, then creation and modification times
                    skip(data, version == 1 ? 3 + 16 : 3 + 8);
                    long timescale = data.readInt() & 0xffffffffL;
                    long duration = version == 1 ? data.readLong() : data.readInt() & 0xffffffffL;
                    // all bits set: unknown
                    boolean unknown = duration == (version == 1 ? -1L : 0xffffffffL);
                    return timescale == 0 || unknown ? ExoPlayer.UNKNOWN_TIME : duration * 1000 / timescale;
                }
                if (!type.equals("moov")) {
                    // moov's own boxes are read next; any other box is skipped.
                    if (size < headerSize) {
                        return ExoPlayer.UNKNOWN_TIME;
                    }
                    skip(data, size - headerSize);
                }
            }
        } catch (EOFException e) {
            return ExoPlayer.UNKNOWN_TIME;
        }
    }

    private static void skip(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                if (input.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
