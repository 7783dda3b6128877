/*
 * Decodes lossless JPEG pixel data in two stages: Jpeg14Decoder expands the compressed bytes into
 * raw pixel bytes, which are wrapped in a new PixelData and handed to the pixel reader given at
 * construction, which builds the image.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelDecoder;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.io.IOException;

/**
 * Lossless jpeg pixel decoder.
 */
public class LosslessJpegPixelDecoder extends PixelDecoder {

    public LosslessJpegPixelDecoder(PixelReader pixelReader) {
        super(pixelReader);
    }

    public RenderableImage readPixels(PixelData pd, int width, int height)
                               throws DicomImageException {
        try {
            Jpeg14Decoder jpegDecoder = new Jpeg14Decoder();
            // The compressed bytes are taken from pd and decoded in a single call; an IOException
            // from the decoder is rethrown as a DicomImageException.
            byte[] data = jpegDecoder.decode(pd.toByteArray(false));
            // The conversion flags are carried over from pd so the downstream reader applies the
            // same RGB and sample-model handling, and the new data spans the whole decoded array
            // from offset 0.
            PixelData pixelData = new PixelData(false,
                                                pd.isConvertRGBtoColorByPixel(),
                                                pd.isConvertSampleModelToRGB(),
                                                data,
                                                0, data.length);

            return pixelReader.readPixels(pixelData, width, height);
        } catch (IOException ex) {
            throw new DicomImageException("unable to decode lossless jpeg pixel data",
                                          ex);
        }
    }

}
