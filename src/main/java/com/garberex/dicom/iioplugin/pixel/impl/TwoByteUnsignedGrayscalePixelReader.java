/*
 * Reads two-byte unsigned grayscale samples into an image buffer. Above 8 stored bits, each pixel
 * is rebuilt from its low and high bytes, dropping high-byte bits beyond bitsStored, into a
 * DataBufferUShort. At 8 bits or fewer, the first byte of each pair is copied unchanged into a
 * DataBufferByte. Both paths hand the buffer to createImage, which attaches a one-band model with
 * stride width and a GrayscaleIndex with bias 0.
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

public class TwoByteUnsignedGrayscalePixelReader
implements PixelReader, ImageCreator {
    
    /**
     * shift is only read on the path above 8 bits, where it leaves the low bitsStored - 8 bits of
     * the high byte.
     */
    protected int bits, len, shift;
    
    public TwoByteUnsignedGrayscalePixelReader(int bitsStored) {
        bits  = bitsStored;                                                              // bits in input bitmap  e.g. 10
        len   = 1 << bitsStored;                                                         // 2^^bits e.g. 1024 distinct values
        shift = 32 - (bitsStored - 8);                                                   // for 10 bits: 30 (positive shift)
        
    }
    
    public RenderableImage readPixels(PixelData pixelData, int width, int height)
    throws DicomImageException {
        if (bits > 8) return readPixelsIntoUShortBuffer(pixelData, width, height);
        else return readPixelsIntoByteBuffer(pixelData, width, height);
    }
    
    private RenderableImage readPixelsIntoUShortBuffer(PixelData pixelData, int width, int height)
    throws DicomImageException {
        // Guards against negative sizes, and against width * height overflowing an int, before
        // allocation.
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE)
            throw new DicomImageException("invalid image dimensions " + width + "x" + height);
        
        short[] outputShorts = new short[width * height];
        
        /* extract all the pixels */
        for (int i = 0; i < outputShorts.length; i++) {
            // Example for 12 bits: shift 28 turns high byte 0xFF into 0xF, so low byte 0x34 with
            // high byte 0xFF gives (15 << 8) + 0x34 = 3892.
            int highByte = pixelData.getByteValue((2 * i) + 1) << shift >>> shift;             // keep only the stored high bits, zero-extended
            int lowByte = pixelData.getByteValue(2 * i) & 0xFF;             // low byte as unsigned
            
            // At 16 bits the result may exceed 32767; the short cast keeps the bit pattern, and
            // DataBufferUShort reads it back as unsigned.
            outputShorts[i] = (short) ((highByte << 8) + lowByte);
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
            // Only the first byte of each pair is used; the second is ignored.
            outputBytes[i] = pixelData.getByteValue(2 * i);
        }
        
        DataBuffer dataBuffer = new java.awt.image.DataBufferByte(outputBytes, outputBytes.length);
        
        return createImage(dataBuffer, width, height);
    }
    
    public RenderableImage createImage(DataBuffer dataBuffer, int width, int height) throws DicomImageException {
        return new RenderableImage(dataBuffer,
                new PixelInterleavedSampleModel(dataBuffer.getDataType(), width, height, 1, width, new int[] {0}),
                new GrayscaleIndex(bits, (bits > 8) ? 16 : 8, 0));
    }
    
    /**
     * Above 8 bits the specifier reports 16-bit samples whatever bitsStored is.
     */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        return (bits > 8) ?
            new ImageTypeSpecifier[] {ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_USHORT, false)}
        : new ImageTypeSpecifier[] {ImageTypeSpecifier.createGrayscale(bits, DataBuffer.TYPE_BYTE, false)};
    }
    
    public void dispose() {
    }
}
