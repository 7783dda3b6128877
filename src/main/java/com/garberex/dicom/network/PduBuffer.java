package com.garberex.dicom.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An PduBuffer contains and manages a buffer of bytes read or to be
 * written into streams.
 */
class PduBuffer {

    /**
     * The maximum number of bytes this buffer is allowed to contain.
     * The {@link #read(java.io.InputStream) read} method will not allow
     * more than this number of bytes to be read into the buffer. This
     * keeps the buffer from making itself unreasonably big.
     */
    static final int maxPduLength = 1048576;
    
    private byte[] buffer = new byte[6];

    /**
     * Create an empty buffer.
     */
    public PduBuffer() {
    }

    /**
     * Return the type of the PDU.
     * @return  the type of the PDU as an integer number
     */
    public int getType() {
        return buffer[0] & 0xff;
    }

    /**
     * Return the length of the PDU.
     * @return  the length of the PDU
     */
    public int getPduLength() {
        return 6 + (((buffer[2] & 0xff) << 24) | ((buffer[3] & 0xff) << 16) | ((buffer[4] & 0xff) << 8) | ((buffer[5] & 0xff) << 0));
    }

    /**
     * Return the internal buffer being used. This buffer may be larger
     * than the PDU actually read.
     * @return  the internal buffer
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Set the contents of this byte array. The given array must have
     * the exact size required for the pdu length it contains, and the
     * array length must be at least 6.
     * @param buffer    the byte array (buffer)
     * @throws  PduException if the given buffer length is less than 6
     *                          or the given buffer length is not 
     *                          exactly 6 + the PDU length contained
     *                          in the given buffer
     */
    public void setBuffer(byte[] buffer) throws PduException {
        if (buffer.length < 6) {
            throw new PduException("byte array length must be >= 6");
        }
        int pduLength = ((buffer[2] & 0xff) << 24) | ((buffer[3] & 0xff) << 16) | ((buffer[4] & 0xff) << 8) | ((buffer[5] & 0xff) << 0);
        
        if (buffer.length != 6 + pduLength) {
            throw new PduException("byte array length different from pdu length + 6");
        }
        this.buffer = buffer;
    }

    /**
     * Read bytes from the stream into the buffer. This method will make
     * sure the buffer is large enough to store the bytes read. First,
     * the method reads the first 6 bytes of the PDU, and determines
     * the length of the PDU, length(PDU) = 6 + (bytes 3, 4, 5 & 6 of PDU).
     * Then it reads the remaining bytes from the stream.
     * @param in    the input stream read the bytes from
     * @throws EOFException if the stream ends before all bytes
     *                          could be read
     * @throws IOException  if the stream throws an i/o exception, or
     *                          if the length of the PDU is more than
     *                          the maximum allowed length
     */
    public void read(InputStream in) throws IOException {
        ensureCapacity(6);
        readFully(in, buffer, 0, 6);
        int type = buffer[0] & 0xff;
        int pduLength = ((buffer[2] & 0xff) << 24) | ((buffer[3] & 0xff) << 16) | ((buffer[4] & 0xff) << 8) | ((buffer[5] & 0xff) << 0);
        
        if ((pduLength & 0xffffffffL) > maxPduLength) {
            throw new IOException("Specified length (" + pduLength + ") of PDU exceeds limit: " + maxPduLength);
        }
        ensureCapacity(6 + pduLength);
        readFully(in, buffer, 6, pduLength);
    }

    /**
     * Read bytes from the given input stream into the given byte
     * array. The start index gives the index in the byte array at
     * which the first byte must be placed. Subsequent bytes will be
     * placed at start+1, start+2 and so on. The length len gives the
     * number of bytes to read. 
     * @param in    the input stream; not <code>null</code>
     * @param target the byte array to read the bytes into
     * @param start the index in the byte array at which the first
     *                  byte must be placed
     * @param len   the number of bytes to read
     * @throws EOFException if the stream ends before all bytes
     *                          could be read
     * @throws IOException  if the stream throws an i/o exception
     */
    private void readFully(InputStream in, byte[] target, int start, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int count = in.read(target, total + start, len - total);
            if (count < 0) {
                throw new EOFException();
            }

            total += count;
        }
    }

    /**
     * Make sure the internal buffer is large enough to contain the
     * given number of bytes. If the buffer is smaller, a buffer of the
     * required size is allocated and the current contents of the old
     * buffer are copied to the new buffer.
     * @param length    the minimum size required to contain the data
     */
    private void ensureCapacity(int length) {
        if (buffer.length < length) {
            byte[] newBuffer = new byte[length];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = newBuffer;
        }
    }

    /**
     * Write the buffer into the given output stream.
     * @param out   the stream to write the buffer into
     * @throws IOException  when thrown by the output stream
     */
    public void write(OutputStream out) throws IOException {
        out.write(buffer, 0, getPduLength());
    }

}
