package com.garberex.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Pushback input stream that keeps track of the offset from the beginning of
 * the stream.
 *
 */
class OffsetInputStream extends PushbackInputStream {

    private long offset = 0;
    private long temp;
    protected long counter = 0;

    /**
     * This constructor will initialise the input stream
     *
     * @param in the input stream
     */
    public OffsetInputStream(InputStream in) {
        this(in, 0);
    }

    /**
     * This constructor will initialise the input stream
     *
     * @param beginoff the begin offset
     */
    public OffsetInputStream(InputStream in, int beginoff) {
        // pushback buffer of 4 bytes
        super(in, 4);
        this.offset = beginoff;
    }

    public int read() throws IOException {
        offset++;
        return super.read();
    }

    public void unread(int b) throws IOException {
        offset--;
        super.unread(b);
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public void unread(byte[] b) throws IOException {
        unread(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        temp = super.read(b, off, len);
        if (temp > 0) {
            offset += temp;
        }
        return (int) temp;
    }

    public void unread(byte[] b, int off, int len) throws IOException {
        super.unread(b, off, len);
        offset -= len;
    }

    public long skip(long n) throws IOException {
        temp = super.skip(n);
        offset += temp;
        return temp;
    }

    public boolean markSupported() {
        return false;
    }

    public void readFully(byte[] b) throws IOException {
        int n = 0;
        offset += b.length;
        int count = 0;
        while (n < b.length) {
            count = super.read(b, n, b.length - n);
            if (count == -1) {
                throw new EOFException();
            }
            n += count;
        }
    }

    public void readFully(ByteArray byteArray) throws IOException {
        for (int i = 0; i < byteArray.arrays(); i++) {
            readFully(byteArray.getArray(i));
        }
    }

    /**
     * Skips n bytes, reading single bytes when skip makes no progress.
     *
     * @param n
     */
    public int skipBytes(long n) throws IOException {
        long pos;
        long skipped;
        int byteValue;

        pos = 0;
        while (pos < n) {
            skipped = skip(n - pos);
            if (skipped == 0) {
                byteValue = super.read();
                if (byteValue == -1) {
                    throw new EOFException();
                }
                pos++;
                offset++;
                continue;
            }
            pos += skipped;
        }
        return (int) pos;
    }

    /**
     * This function returns the current offset from the beginning of the stream.
     *
     * @return the offset in the input stream
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Sets the counter to the current offset, so that getCounter returns the
     * number of bytes read since then.
     */
    protected void resetCounter() {
        counter = offset;
    }

    protected long getCounter() {
        if (offset > counter) {
            return offset - counter;
        }
        else {
            return 0;
        }
    }

}
