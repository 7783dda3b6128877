/*
 * Decodes RLE-compressed pixel data in two stages: the Rle codec, given the frame size, expands
 * the compressed bytes into a raw byte array. The array is wrapped in a new PixelData and passed
 * to the pixel reader given at construction, which builds the image.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.codec.rle.Rle;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelDecoder;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Rle pixeldecoder.
 */
public class RlePixelDecoder extends PixelDecoder {

    /**
     * Creates a new RlePixelDecoder object.
     *
     * @param pixelReader the pixel reader for the decoded pixels
     */
    public RlePixelDecoder(PixelReader pixelReader) {
        super(pixelReader);
    }

    public RenderableImage readPixels(PixelData pd, int width,
                                      int height) throws DicomImageException {
        try {
            Rle rleDecoder = new Rle();

            rleDecoder.setDimension(width, height);

            // Only the getLength bytes starting at getOffset are exposed to the decoder, so bytes
            // of the shared array outside this frame are not read.
            byte[] data = rleDecoder.read(new ByteArrayInputStream(pd.getPixelBytes(),
                                                                   pd.getOffset(),
                                                                   pd.getLength()));
            // The decoded array is used from offset 0 to its end, and the two conversion flags are
            // copied from pd so the downstream reader treats the frame as the source data asked.
            PixelData pixelData = new PixelData(false,
                                                pd.isConvertRGBtoColorByPixel(),
                                                pd.isConvertSampleModelToRGB(),
                                                data,
                                                0, data.length);

            return pixelReader.readPixels(pixelData, width, height);
        } catch (IOException ex) {
            // Read failures from the codec surface as a DicomImageException that keeps the
            // IOException as its cause.
            throw new DicomImageException("unable to decode lossless rle pixel data",
                                          ex);
        }
    }

}
