package com.garberex.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A PushbackInputStream that counts the number of bytes read. Note that the
 * following methods are overridden or added:
 * <ul>
 * <li>markSupported() - mark is not supported by this stream.</li>
 * <li>readFully(byte[]) - reads until the array is full and counts the
 * bytes.</li>
 * <li>skipBytes(int) - skips exactly the given number of bytes using this
 * stream's skip()-method.</li>
 * <li>read(), read(byte[], int, int) - adjust number of bytes read.</li>
 * </ul>
 */
class CountingInputStream extends PushbackInputStream {

    /**
     * Buffer of 8096 bytes, not used by this class.
     */
    private byte[] buffer = new byte[8096];

    /**
     * The number of bytes read up till now, since the construction of this
     * stream. Attention: in case the stream contains X bytes, X+1 is returned
     * when the EOF was reached.
     */
    private long count = 0;

    private long lastRead;

    protected long markCount = 0;

    /**
     * Constructor. Creates an input stream with a default (4 bytes) pushback
     * buffer.
     * 
     * @param is
     *                original input stream
     */
    public CountingInputStream(InputStream is) {
        this(is, 0);
    }

    /**
     * Constructor. Creates a new input stream and starts the number of bytes
     * with start, for when the caller knows how many bytes were already read.
     * 
     * @param is
     *                original input stream
     * @param start
     *                start count
     */
    public CountingInputStream(InputStream is, int start) {
        super(is, 4);
        count = start;
    }

    /**
     * Reads a byte from the stream.
     * 
     * @return The byte read or -1 when End of File (EOF) was reached
     */
    public int read() throws IOException {
        count++;
        return super.read();
    }

    /**
     * Unread a byte.
     */
    public void unread(int b) throws IOException {
        count--;
        super.unread(b);
    }

    /**
     * Read bytes into a given byte buffer (of length b.length).
     * 
     * @param b
     *                byte array
     * @return number of bytes read
     * @exception IOException
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public void unread(byte[] b) throws IOException {
        unread(b, 0, b.length);
    }

    /**
     * Read bytes into a given byte buffer, starting at off and length len.
     * 
     * @param b
     *                byte array
     * @param off
     *                offset in array
     * @param len
     *                amount of bytes to read
     * @return number of bytes read
     * @exception IOException
     */
    public int read(byte[] b, int off, int len) throws IOException {
        lastRead = super.read(b, off, len);
        if (lastRead > 0) {
            count += lastRead;
        }
        return (int) lastRead;
    }

    public void unread(byte[] b, int off, int len) throws IOException {
        super.unread(b, off, len);
        count -= len;
    }

    /**
     * Skips n bytes. Returns the number of bytes actually skipped.
     * 
     * @param n
     *                number of bytes to skip
     * @return number of bytes read
     * @exception IOException
     */
    public long skip(long n) throws IOException {
        lastRead = super.skip(n);
        count += lastRead;
        return lastRead;
    }

    /**
     * Mark is not supported by this stream; always returns false.
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Reads b.length bytes from this counting stream into the specified
     * byte array, starting at the current stream pointer.This method reads
     * repeatedly from the stream, until all the bytes are read. This method
     * blocks until all the bytes are read, the end of the stream is detected,
     * or an exception is thrown.
     */
    public void readFully(byte b[]) throws IOException {
        count += b.length;
        final int length = b.length;

        int start = 0;
        int read = 0;
        while (start < length) {
            if ((read = super.read(b, start, length - start)) == -1) {
                throw new EOFException();
            }
            start += read;
        }
    }

    /**
     * Skips exactly n bytes, reading single bytes when skip() makes no
     * progress.
     */
    public int skipBytes(int n) throws IOException {
        long total = 0;
        long current = 0;

        while ((total < n) && ((current = this.skip(n - total)) > 0)) {
            total += current;
        }

        // the skip()-method of the used stream may stop skipping
        // before EOF is reached. So we read the rest of the stream,
        // to make sure that the count is correct.
        while (total < n) {
            if (super.read() == -1) { // EOF reached?
                throw new EOFException();
            }
            count++;
            total++;
        }

        return (int) total; // it is already checked
    }

    /**
     * Returns the number of bytes read up till so far.
     * 
     * @return number of bytes read.
     */
    public long getCount() {
        return count;
    }

    protected void setMark() {
        markCount = count;
    }

    protected long getCountSinceMark() {
        return count > markCount ? count - markCount : 0;
    }
}
