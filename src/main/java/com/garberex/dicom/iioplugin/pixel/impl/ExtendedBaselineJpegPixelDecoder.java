package com.garberex.dicom.iioplugin.pixel.impl;

/**
 * Pixeldecoder for jpeg extended images.
 */
public class ExtendedBaselineJpegPixelDecoder extends DispatchingPixelDecoder {

    /**
     * Only the native CLib JPEG reader is accepted. Without it, readPixels throws "codec not
     * found".
     */
    public ExtendedBaselineJpegPixelDecoder() {
        // TODO does the baseline decoding of the CLibJPEGImageReader
        // also work for extended mode??
        super("image/jpeg",
              "com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader");
    }

}
