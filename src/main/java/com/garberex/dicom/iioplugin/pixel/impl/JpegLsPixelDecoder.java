/*
 * Decodes pixel data through the image/jpeg ImageIO reader of class CLibJPEGImageReader, failing
 * if absent.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

/**
 * Pixeldecoder for jpeg-ls images.
 */
public class JpegLsPixelDecoder extends DispatchingPixelDecoder {

    public JpegLsPixelDecoder() {
        super("image/jpeg",
              "com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader");
    }

}
