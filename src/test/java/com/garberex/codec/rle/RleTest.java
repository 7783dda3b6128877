/*
 * Tests the Rle decoder on hand-built RLE streams. The rle helper writes the 64-byte header as
 * sixteen little-endian 32-bit ints, a segment count followed by segment offsets, and then appends
 * the segments. The tests check the byte order of 16-bit pixels, decoding into one plane per
 * segment, and that encoder output decodes back to its input.
 */
package com.garberex.codec.rle;

import static org.junit.Assert.assertArrayEquals;

import com.garberex.codec.packbits.PackBitsDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class RleTest {

    /** The 64 byte RLE header (segment count, then offsets) followed by the segments. */
    private static ByteArrayInputStream rle(byte[]... segments) {
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        int[] header = new int[16];
        header[0] = segments.length;
        // Offsets start at 64, just after the header, and each one adds the length of the previous
        // segment. For example, segments of 6 and 8 bytes get offsets 64 and 70.
        for (int i = 0, offset = 64; i < segments.length; offset += segments[i++].length) {
            header[i + 1] = offset;
        }
        for (int v : header) {
            // Each int is written low byte first, and ByteArrayOutputStream.write keeps only the
            // low 8 bits of its argument.
            rle.write(v);
            rle.write(v >> 8);
            rle.write(v >> 16);
            rle.write(v >> 24);
        }
        for (byte[] segment : segments) {
            rle.write(segment, 0, segment.length);
        }
        return new ByteArrayInputStream(rle.toByteArray());
    }

    @Test
    public void readsSixteenBitSegmentsFromTheirOffsets() throws Exception {
        // 3 x 2 pixels of 16 bits: segment 1 holds the high bytes, segment 2 the low bytes (PS3.5 G.2)
        byte[] high = {0x12, 0x12, 0x12, 0x12, 0x34, 0x56};
        byte[] low = {0x01, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80, 0x02};
        // replicate run of 4, literal run of 2: 5 bytes, so the segment is padded to 6
        byte[] segment1 = {(byte) -3, 0x12, 1, 0x34, 0x56, 0};
        // a no-op byte (-128), then a literal run of 6
        byte[] segment2 = {(byte) -128, 5, 0x01, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80, 0x02};

        Rle decoder = new Rle();
        decoder.setDimension(3, 2);
        byte[] expected = new byte[12];
        for (int i = 0; i < 6; i++) {
            // Decoded 16-bit pixels are little-endian: the low-byte segment fills the even
            // positions and the high-byte segment the odd ones.
            expected[2 * i] = low[i];
            expected[2 * i + 1] = high[i];
        }
        assertArrayEquals(expected, decoder.read(rle(segment1, segment2)));
    }

    @Test
    public void decodesRgbSegmentsIntoOnePlaneEach() throws Exception {
        Rle decoder = new Rle();
        decoder.setDimension(2, 1);
        byte[][] planes = new byte[3][2];
        // Header byte 1 starts a literal run of two bytes, and -1 repeats the next byte twice, so
        // the second plane becomes {20, 20}.
        decoder.decodePlanes(rle(new byte[] {1, 10, 11, 0}, new byte[] {-1, 20}, new byte[] {1, 30, 31, 0}), planes);
        assertArrayEquals(new byte[][] {{10, 11}, {20, 20}, {30, 31}}, planes);
    }

    @Test(timeout = 10000)
    public void encodedInputDecodesToItself() throws Exception {
        byte[] noise = new byte[2048];
        new Random(7).nextBytes(noise);
        for (byte[] input : new byte[][] {{1, 2, 3}, {1, 2, 3, 3, 3}, noise}) {
            Rle rle = new Rle();
            rle.setDimension(input.length, 1);
            // The output of rle.encode and of PackBitsDecoder.compress is each wrapped as a
            // single-segment stream and must decode to the input; the timeout fails the test if
            // decoding never finishes.
            assertArrayEquals(input, rle.read(rle(rle.encode(new ByteArrayInputStream(input)))));
            assertArrayEquals(input, rle.read(rle(new PackBitsDecoder().compress(new ByteArrayInputStream(input)))));
        }
    }
}
