/*
 * Stand-in, not part of the toolkit's own code: Jpeg2000PixelDecoder asks ImageIO for a JPEG 2000
 * reader of exactly this class name, which no package registry serves. This class only gives that
 * name to the JPEG 2000 reader of Maven Central's com.github.jai-imageio:jai-imageio-jpeg2000,
 * which does all the work.
 */
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.spi.ImageReaderSpi;

public class J2KImageReader extends com.github.jaiimageio.jpeg2000.impl.J2KImageReader {

    public J2KImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }
}
