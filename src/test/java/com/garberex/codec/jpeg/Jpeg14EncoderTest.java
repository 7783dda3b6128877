/*
 * Round-trip tests for lossless JPEG: each test encodes pixels with Jpeg14Encoder, decodes them
 * with Jpeg14Decoder and requires the exact original bytes back. Seeded Random instances make
 * every input repeatable, so a failure can be reproduced.
 */
package com.garberex.codec.jpeg;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class Jpeg14EncoderTest {

    // odd sizes, so the first row, the first column and the byte padding all count
    private static final int W = 37, H = 23;

    @Test
    public void grayscale8bitRoundTrip() throws Exception {
        byte[] pixels = new byte[W * H];
        new Random(8).nextBytes(pixels);
        for (int i = 0; i < W; i++) pixels[i] = (byte) 0xFF; // a flat run: short codes, stuffed 0xFF bytes
        assertArrayEquals(pixels, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode8bitGrayscale(pixels, W, H)));
    }

    @Test
    public void grayscale16bitFullRangeRoundTrip() throws Exception {
        Random random = new Random(16);
        int[] extremes = {0, 0xFFFF, 0x8000, 0x7FFF, 1};
        byte[] pixels = new byte[2 * W * H];
        for (int i = 0; i < W * H; i++) {
            // jumps of 32768 (category 16) and 65535, among random values
            int v = i % 3 == 0 ? random.nextInt(0x10000) : extremes[random.nextInt(extremes.length)];
            // 16-bit samples are stored low byte first, so the decoder must return them in that
            // little-endian order.
            pixels[2 * i] = (byte) v;
            pixels[2 * i + 1] = (byte) (v >> 8);
        }
        assertArrayEquals(pixels, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode16bitGrayscale(pixels, W, H)));
    }

    @Test
    public void colorRoundTripIsColorByPixel() throws Exception {
        Random random = new Random(24);
        byte[] r = new byte[W * H], g = new byte[W * H], b = new byte[W * H];
        random.nextBytes(r);
        for (int i = 0; i < W * H; i++) {
            g[i] = (byte) (i / W * 11); // smooth planes next to a noisy one
            b[i] = (byte) (255 - i % W);
        }
        byte[] rgb = new byte[3 * W * H];
        // The encoder takes three separate planes, but the expected result interleaves them as R,
        // G, B per pixel; that interleaved layout is what the decoder must return.
        for (int i = 0; i < W * H; i++) {
            rgb[3 * i] = r[i];
            rgb[3 * i + 1] = g[i];
            rgb[3 * i + 2] = b[i];
        }
        assertArrayEquals(rgb, new Jpeg14Decoder().decode(new Jpeg14Encoder().encode24bitColor(r, g, b, W, H)));
    }
}
