/*
 * Contract for turning PixelData of a given width and height into a RenderableImage, for reporting
 * the image types produced, and for releasing resources.
 */
package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import javax.imageio.ImageTypeSpecifier;

public interface PixelReader {
    public RenderableImage readPixels(PixelData imageData, int width, int height) throws DicomImageException;
    public ImageTypeSpecifier[] getSupportedImageTypes();
    public void dispose();
}
