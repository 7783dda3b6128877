/*
 * Turns two-byte signed grayscale samples into unsigned values. The constructor derives the bit
 * count, a shift and a bias from bitsStored, and readPixels then picks a path. Above 8 bits, each
 * pixel is built from a byte pair, with the high byte sign-extended to the stored width and the
 * bias added, into a DataBufferUShort. At 8 bits or fewer, only the first byte of each pair is
 * kept and moved up by 128 into a DataBufferByte. Both paths end in createImage, which attaches a
 * one-band model and a GrayscaleIndex given the stored bits, container depth and bias.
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
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;

import javax.imageio.ImageTypeSpecifier;

public class TwoByteSignedGrayscalePixelReader
implements PixelReader, ImageCreator {
    
    /**
     * shift is only read on the path above 8 bits; for 12 bits it is 28, so a left then right
     * shift by 28 keeps the four low bits of the high byte.
     */
    protected int bits, len, shift;
    
    private int offset;
    
    public TwoByteSignedGrayscalePixelReader(int bitsStored) {
        /* handle the input parameters */
        bits  = bitsStored;                                                              // bits in input bitmap  e.g. 10
        len   = 1 << bitsStored;                                                         // 2^^bits e.g. 1024 distinct values
        shift = 32 - (bitsStored - 8);                                                   // for 10 bits: 30 (positive shift)
        // Bias that moves the signed stored range onto unsigned values. For 12 bits it is 2048,
        // which turns -2048..2047 into 0..4095. For 8 bits it is 128, the shift the byte path makes.
        offset = 1 << (bits - 1);
    }
    
    public RenderableImage readPixels(PixelData pixelData, int width, int height)
    throws DicomImageException {
        if (bits > 8) return readPixelsIntoUShortBuffer(pixelData, width, height);
        else return readPixelsIntoByteBuffer(pixelData, width, height);
    }
    
    private RenderableImage readPixelsIntoUShortBuffer(PixelData pixelData, int width, int height)
    throws DicomImageException {
        // Rejects negative sizes, and products that would overflow the int array length, before
        // anything is allocated.
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE)
            throw new DicomImageException("invalid image dimensions " + width + "x" + height);
        
        short[] outputShorts = new short[width * height];
        
        /* extract all the pixels */
        for (int i = 0; i < outputShorts.length; i++) {
            // Bytes are stored low first. Example for 12 bits: high byte 0x0F keeps 1111, whose
            // top bit is the sign, so it becomes -1; with low byte 0x00 the sample is -256.
            int highByte = pixelData.getByteValue((2 * i) + 1) << shift >> shift;              // do proper sign extension
            int lowByte = pixelData.getByteValue(2 * i) & 0xFF;             // low byte as unsigned
            
            // Continuing the example: -256 + 2048 = 1792. For 16 bits the bias is 32768 and the
            // sum reaches 65535; the short cast keeps that bit pattern, and the unsigned buffer
            // reads it back as 65535.
            outputShorts[i] = (short) ((highByte << 8) + lowByte + offset);
        }
        
        DataBuffer dataBuffer = new java.awt.image.DataBufferUShort(outputShorts, outputShorts.length);
        
        return createImage(dataBuffer, width, height);
    }
    
    private RenderableImage readPixelsIntoByteBuffer(PixelData pixelData, int width, int height)
    throws DicomImageException {
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE)
            throw new DicomImageException("invalid image dimensions " + width + "x" + height);
        
        byte[] outputBytes = new byte[width * height];
        
        for (int i = 0; i < outputBytes.length; i++) {
            // Subtracting 128 and truncating to a byte maps signed -128..127 onto unsigned 0..255;
            // stored -1 gives -129, whose low byte is 127.
            outputBytes[i] = (byte) (pixelData.getByteValue(2 * i) - 128);
        }
        
        DataBuffer dataBuffer = new java.awt.image.DataBufferByte(outputBytes, outputBytes.length);
        
        return createImage(dataBuffer, width, height);
    }
    
    /**
     * The buffer must hold width * height samples in row order with no padding, since the stride
     * equals width.
     */
    public RenderableImage createImage(DataBuffer dataBuffer, int width, int height) throws DicomImageException {
        return new RenderableImage(dataBuffer,
                new PixelInterleavedSampleModel(dataBuffer.getDataType(), width, height, 1, width, new int[] {0}),
                new GrayscaleIndex(bits, (bits > 8) ? 16 : 8, offset));
    }
    
    /**
     * In the byte case the reported sample depth is bits, not 8.
     */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        return (bits > 8) ?
            new ImageTypeSpecifier[] {ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_USHORT, false)}
        : new ImageTypeSpecifier[] {ImageTypeSpecifier.createGrayscale(bits, DataBuffer.TYPE_BYTE, false)};
    }
    
    public void dispose() {
    }
}
