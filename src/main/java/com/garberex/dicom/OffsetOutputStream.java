package com.garberex.dicom;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that keeps track of the offset from the beginning of the
 * stream.
 */
public class OffsetOutputStream extends FilterOutputStream {

    /**
     * The offset within the outputstream.
     */
    private long offset;

    /**
     * Creates a stream that writes to the given output stream.
     *
     * @param out the output stream to which the Data Elements will be encoded.
     */
    public OffsetOutputStream(OutputStream out) {
        this(out, 0);
    }

    /**
     * Creates a stream that writes to the given output stream.
     *
     * @param beginoff the offset
     */
    public OffsetOutputStream(OutputStream out, long beginoff) {
        super(out);
        offset = beginoff;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        offset += len;
        out.write(b, off, len);
    }

    public void write(int b) throws IOException {
        offset++;
        out.write(b);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(ByteArray byteArray) throws IOException {
        for (int i = 0; i < byteArray.arrays(); i++) {
            write(byteArray.getArray(i));
        }
    }

    /**
     * This function returns the current offset to the beginning of the stream.
     *
     * @return the offset in the output stream
     */
    public long getOffset() {
        return offset;
    }
}
