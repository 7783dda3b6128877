/*
 * A PixelReader that can also turn an already filled DataBuffer of a given width and height into a
 * RenderableImage.
 */
package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import java.awt.image.DataBuffer;

public interface ImageCreator extends PixelReader {
    public RenderableImage createImage(DataBuffer dataBuffer,int width,int height) throws DicomImageException;
}
