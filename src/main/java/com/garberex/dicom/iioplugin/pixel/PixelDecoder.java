/*
 * Base for decoders that wrap another PixelReader. It reports the wrapped reader's image types,
 * has an empty dispose, and leaves readPixels to subclasses.
 */
package com.garberex.dicom.iioplugin.pixel;

import javax.imageio.ImageTypeSpecifier;

public abstract class PixelDecoder implements PixelReader {
    protected PixelReader pixelReader;

    public PixelDecoder(PixelReader pixelReader) {
        this.pixelReader = pixelReader;
    }

    public ImageTypeSpecifier[] getSupportedImageTypes() {
		return pixelReader.getSupportedImageTypes();
	}
	
	public void dispose() {}
}
