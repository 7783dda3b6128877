/*
 * Adapts an ImageInputStream to the InputStream API so that code taking an InputStream can read an
 * image stream. Each read is passed straight through, and the wrapper keeps no buffer or position
 * of its own.
 */
package com.garberex.dicom.iioplugin.input;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

/**
 * An <code>InputStream</code> that reads from an <code>ImageInputStream</code>.
 */
public class ImageInputStreamWrapper extends InputStream {

    ImageInputStream stream;

    public ImageInputStreamWrapper(ImageInputStream stream) {
        this.stream = stream;
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at the end, exactly as ImageInputStream.read gives
     * it.
     */
    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

}
