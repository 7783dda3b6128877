package com.garberex.codec.rle;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RleTest {

    @Test
    public void readsSixteenBitSegmentsFromTheirOffsets() throws Exception {
        // 3 x 2 pixels of 16 bits: segment 1 holds the high bytes, segment 2 the low bytes (PS3.5 G.2)
        byte[] high = {0x12, 0x12, 0x12, 0x12, 0x34, 0x56};
        byte[] low = {0x01, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80, 0x02};
        // replicate run of 4, literal run of 2: 5 bytes, so the segment is padded to 6
        byte[] segment1 = {(byte) -3, 0x12, 1, 0x34, 0x56, 0};
        // a no-op byte (-128), then a literal run of 6
        byte[] segment2 = {(byte) -128, 5, 0x01, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80, 0x02};

        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        int[] header = new int[16];
        header[0] = 2;
        header[1] = 64;
        header[2] = 64 + segment1.length;
        for (int v : header) {
            rle.write(v);
            rle.write(v >> 8);
            rle.write(v >> 16);
            rle.write(v >> 24);
        }
        rle.write(segment1);
        rle.write(segment2);

        Rle decoder = new Rle();
        decoder.setDimension(3, 2);
        byte[] expected = new byte[12];
        for (int i = 0; i < 6; i++) {
            expected[2 * i] = low[i];
            expected[2 * i + 1] = high[i];
        }
        assertArrayEquals(expected, decoder.read(new ByteArrayInputStream(rle.toByteArray())));
    }
}
