/*
 * Reads signed 8-bit grayscale pixels by shifting each byte by 128 into a fresh array. It then
 * wraps that array in a one-band byte image whose GrayscaleIndex color model is built with 8 and
 * 128. readPixels produces the buffer, and createImage, which accepts any byte-typed DataBuffer,
 * supplies the sample and color models.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.ImageCreator;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * Pixel reader for signed 8 bit grayscale images; shifts the values into the unsigned range.
 */
public class SingleByteSignedGrayscalePixelReader implements PixelReader, ImageCreator {

    public SingleByteSignedGrayscalePixelReader() {
    }

    public RenderableImage readPixels(PixelData pixelData, int width,
                         int height) throws DicomImageException {
        long pixelCount = (long) width * height;
        // The long product keeps width*height from overflowing int, and negative sizes are
        // rejected; a 100x100 frame needs at least 10000 bytes, and any bytes beyond that are
        // ignored.
        if ((width < 0) || (height < 0)
                || (pixelCount > pixelData.getLength())) {
            throw new DicomImageException("pixel data length " + pixelData.getLength()
                                          + " too short for image of " + width
                                          + "x" + height + " pixels");
        }
        byte[] outputBytes = new byte[(int) pixelCount];

        for (int i = 0; i < outputBytes.length; i++) {
            // The addition shifts each value by 128 and the cast keeps the low 8 bits, so a signed
            // -128 becomes unsigned 0, 0 becomes 128 and 127 becomes 255.
            outputBytes[i] = (byte) (pixelData.getByteValue(i) + 128);
        }

        DataBufferByte buffer = new DataBufferByte(outputBytes, outputBytes.length);
        return createImage(buffer, width, height);
    }

    public RenderableImage createImage(DataBuffer dataBuffer, int width,
                          int height) throws DicomImageException {
        // Only byte buffers are accepted, because the sample model takes the buffer's type and the
        // color model is for 8 bits.
        if (dataBuffer.getDataType() != DataBuffer.TYPE_BYTE) {
            throw new DicomImageException("expecting a DataBuffer of type BYTE");
        }

        // Band offset 0 and scanline stride width mean the buffer must hold the frame row by row
        // from its first element, as the array built in readPixels does.
        return new RenderableImage(dataBuffer,
                                        new PixelInterleavedSampleModel(dataBuffer.getDataType(),
                                                                        width,
                                                                        height,
                                                                        1,
                                                                        width,
                                                                        new int[] {
                                                                            0,
                                                                        }),
                                        new GrayscaleIndex(8, 128));
    }
    /**
     * A single unsigned 8-bit grayscale type is reported, matching the shifted values rather than
     * the signed input.
     */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        return new ImageTypeSpecifier[] {
                ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false)
        };
    }

	public void dispose() {
		// Don't think there is anything to do here!

	}

}
