package com.garberex.tool;

import java.io.ByteArrayOutputStream;

/**
 * In ByteArrayOutputStream, the method toByteArray() always allocates a new array and copies data 
 * from the internal byte[] to it, to prevent user tampering. But rather than making a copy, this 
 * class simply returns a reference to the internal byte[]. Changes to the returned array therefore
 * change the internal buffer, and the array may be longer than size().
 */
public class RByteArrayOutputStream extends ByteArrayOutputStream {
    @Override
    public byte[] toByteArray() {
        // Only the first size() bytes hold written data. A later write that grows the buffer
        // replaces buf, so an array returned earlier no longer sees new bytes.
        return this.buf;
    }
}
