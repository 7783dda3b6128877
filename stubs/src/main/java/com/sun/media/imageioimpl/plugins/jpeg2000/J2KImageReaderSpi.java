/*
 * Stand-in, not part of the toolkit's own code: registers J2KImageReader (see there) with ImageIO
 * through META-INF/services/javax.imageio.spi.ImageReaderSpi. It asks the provider of
 * com.github.jai-imageio:jai-imageio-jpeg2000 whether it can decode a stream, and without that
 * library on the class path it decodes nothing, so ImageIO still works.
 */
package com.sun.media.imageioimpl.plugins.jpeg2000;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class J2KImageReaderSpi extends ImageReaderSpi {

    public J2KImageReaderSpi() {
        super("jai-imageio", "1.4.0", new String[] {"jpeg 2000", "JPEG 2000", "jpeg2000", "JPEG2000"},
                new String[] {"jp2"}, new String[] {"image/jp2", "image/jpeg2000"},
                "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader",
                new Class[] {ImageInputStream.class}, null, false, null, null, null, null, false, null, null,
                null, null);
    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        try {
            return new com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi().canDecodeInput(source);
        } catch (LinkageError libraryMissing) {
            return false;
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new J2KImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "JPEG 2000 Image Reader (jai-imageio)";
    }
}
