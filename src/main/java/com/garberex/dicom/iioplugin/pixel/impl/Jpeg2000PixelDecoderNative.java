package com.garberex.dicom.iioplugin.pixel.impl;

/**
 * Pixeldecoder for jpeg 2000 images, using the native codec library.
 */
public class Jpeg2000PixelDecoderNative extends DispatchingPixelDecoder {

    /**
     * Requires the codec-library J2K reader by exact class name. If it is absent, decoding fails.
     */
    public Jpeg2000PixelDecoderNative() {
        super("image/jpeg2000",
              "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLib");
    }

}
