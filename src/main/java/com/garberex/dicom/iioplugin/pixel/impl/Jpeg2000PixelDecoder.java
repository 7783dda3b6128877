/*
 * Decodes JPEG 2000 pixel data through the image/jpeg2000 ImageIO reader of class J2KImageReader.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

/**
 * Pixeldecoder for jpeg 2000 images.
 */
public class Jpeg2000PixelDecoder extends DispatchingPixelDecoder {

    public Jpeg2000PixelDecoder() {
        super("image/jpeg2000",
              "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader");
    }

}
