/*
 * Wraps 8-bit unsigned grayscale samples as a RenderableImage without converting them. readPixels
 * describes the byte buffer taken from PixelData, and createImage describes a byte buffer built
 * elsewhere. Both use a one-band pixel-interleaved sample model whose scanline stride equals the
 * width, paired with an 8-bit GrayscaleIndex.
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

public class SingleByteUnsignedGrayscalePixelReader
implements PixelReader, ImageCreator {
    
    public SingleByteUnsignedGrayscalePixelReader() {
    }
    
    public RenderableImage readPixels(PixelData pixelData, int width, int height) {
        DataBufferByte dataBuffer = pixelData.toDataBuffer();
        
        // A copied buffer is treated as starting at its first pixel; otherwise the sample model
        // begins getOffset() bytes into the shared buffer.
        int offset = pixelData.isShouldCopyPixelData()
            ? 0
            : pixelData.getOffset();
        
        return new RenderableImage(dataBuffer,
                new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width, new int[] {offset}),
                new GrayscaleIndex(8));
    }
    
    public RenderableImage createImage(DataBuffer dataBuffer, int width, int height) throws DicomImageException {
        // Only byte buffers fit the 8-bit model built here and the type this reader reports.
        if (dataBuffer.getDataType() != DataBuffer.TYPE_BYTE) throw new DicomImageException("expecting a DataBuffer of type BYTE");
        
        return new RenderableImage(dataBuffer,
                new PixelInterleavedSampleModel(dataBuffer.getDataType(), width, height, 1, width, new int[] {0}),
                new GrayscaleIndex(8));
    }
    
    /**
     * One type: unsigned 8-bit grayscale in a byte buffer.
     */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        return new ImageTypeSpecifier[] {ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false)};
    }
    
    /**
     * Nothing to release; the reader holds no resources.
     */
    public void dispose() {
    }
}
