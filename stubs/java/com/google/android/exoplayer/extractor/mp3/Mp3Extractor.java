// Stand-in for ExoPlayer v1's Mp3Extractor (the library is not available here).
package com.google.android.exoplayer.extractor.mp3;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.Extractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads MPEG audio (layers I to III): skips the leading ID3v2 tags, then adds up the play time of
 * every frame whose header it finds.
 */
public final class Mp3Extractor implements Extractor {
    // kbit/s by bitrate index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I, layers II and III.
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    /**
     * Only a duration is computed here, from the whole stream held in memory, whereas ExoPlayer's
     * Mp3Extractor parses samples incrementally for playback.
     */
    @Override
    public long readDurationMs(InputStream input) throws IOException {
        byte[] data = readAll(input);
        int pos = 0;
        while (pos + 10 <= data.length && data[pos] == 'I' && data[pos + 1] == 'D' && data[pos + 2] == '3') {
            int tagSize = ((data[pos + 6] & 0x7f) << 21) | ((data[pos + 7] & 0x7f) << 14)
                    | ((data[pos + 8] & 0x7f) << 7) | (data[pos + 9] & 0x7f);
            boolean hasFooter = (data[pos + 5] & 0x10) != 0;
            pos += 10 + tagSize + (hasFooter ? 10 : 0);
        }

        double seconds = 0;
        boolean found = false;
        // Every frame found is counted and Xing or VBRI headers are not used, unlike ExoPlayer's
        // extractor, which reads them for seeking and duration.
        while (pos + 4 <= data.length) {
            int header = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                    | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            int version = (header >>> 19) & 3; // 0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1
            int layer = 4 - ((header >>> 17) & 3); // 1 to 3; 4 is reserved
            int bitrateIndex = (header >>> 12) & 0xf;
            int sampleRateIndex = (header >>> 10) & 3;
            if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer == 4
                    || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
                // Not a frame header: look for the next one.
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = SAMPLE_RATES[sampleRateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = 1000 * BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex];
            int padding = (header >>> 9) & 1;
            int frameSize;
            int samples;
            if (layer == 1) {
                frameSize = (12 * bitrate / sampleRate + padding) * 4;
                samples = 384;
            } else if (layer == 3 && !mpeg1) {
                frameSize = 72 * bitrate / sampleRate + padding;
                samples = 576;
            } else {
                frameSize = 144 * bitrate / sampleRate + padding;
                samples = 1152;
            }
            seconds += (double) samples / sampleRate;
            found = true;
            pos += frameSize;
        }
        return found ? Math.round(seconds * 1000) : ExoPlayer.UNKNOWN_TIME;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
