package com.garberex.dicom.iioplugin.pixel.impl;

/**
 * Pixeldecoder for jpeg baseline images.
 */
public class BaselineJpegPixelDecoder extends DispatchingPixelDecoder {

    public BaselineJpegPixelDecoder() {
        // A null class name accepts whichever reader ImageIO lists first for "image/jpeg".
        super("image/jpeg", null);
    }

}
