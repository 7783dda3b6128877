/*
 * Stand-in, not part of the toolkit's own code: registers J2KImageReader (see there) with ImageIO
 * through META-INF/services/javax.imageio.spi.ImageReaderSpi. Everything but the reader it makes
 * is the provider of com.github.jai-imageio:jai-imageio-jpeg2000.
 */
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.ImageReader;

public class J2KImageReaderSpi extends com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi {

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new J2KImageReader(this);
    }
}
