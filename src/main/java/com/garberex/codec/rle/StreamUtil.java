package com.garberex.codec.rle;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little endian values of the RLE header (DICOM Part 5, annex G).
 */
public class StreamUtil {

    /**
     * reads a 32 bit little endian integer
     * @param inStream
     * @return the value read
     * @throws <code>IOException</code> when the stream ends before four bytes are read
     */
    public static int readInt(InputStream inStream)
    throws IOException {
        int b0 = inStream.read();
        int b1 = inStream.read();
        int b2 = inStream.read();
        int b3 = inStream.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException("RLE header ends early");
        }
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * a segment starts at its offset from the 64 byte RLE header; segments of odd length are padded
     * @param afterHeader the bytes that follow the header
     * @param offset the offset of the segment from the start of the header
     * @return the segment and what follows it
     * @throws <code>IOException</code> if the offset lies outside the data
     */
    public static InputStream segment(byte[] afterHeader, int offset)
    throws IOException {
        int start = offset - 64;
        if (start < 0 || start > afterHeader.length) {
            throw new IOException("Invalid RLE segment offset: " + offset);
        }
        return new ByteArrayInputStream(afterHeader, start, afterHeader.length - start);
    }
}
