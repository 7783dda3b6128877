package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.BufferedImageTools;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelDecoder;
import com.garberex.log.JdtLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Implementation of a pixel decoder that hands the pixel bytes over to an ImageReader.
 */
public abstract class DispatchingPixelDecoder extends PixelDecoder {

    /**
     * The logger is keyed to this base class, so every subclass logs under the same name.
     */
    protected JdtLogger log = Jdt.getJdtLoggerFactory()
                                 .getJdtLogger(DispatchingPixelDecoder.class);

    /**
     * Stays null when no reader matched in the constructor. In that case readPixels throws and
     * getSupportedImageTypes returns an empty array.
     */
    protected ImageReader imageReader;
    protected String readerClassName;

    /**
     * Create a DispatchingPixelDecoder that will dispatch all pixel bytes to an imageio ImageReader. Based on the given
     * mimeType, several imagereaders can be available. If the given className is null, the first imagereader will be
     * used; otherwise the imagereader whose classname matches the given className will be used. If no
     * matching imagereader can be found then no imagereader is set and decoding fails.
     *
     * @param mimeType  The mimetype such as "image/jpg" of the images that this decoder will decode. Use a mimetype that can
     *                  be handled by
     *                  an imageIO imagereader.  Based on the given
     *                  mimeType, several imagereaders can be available. Use the classname parameter if a specific
     *                  imagereader (based on the classname) should be used.
     * @param className the full classname of the imagereader that should be used. Use null if the first available imagereader
     *                  should be used.  If the given className is not null and the classname of the imagereader matches the
     *                  given className then this
     *                  imagereader will be used. If no matching imagereader can be found then no imagereader will be
     *                  used.
     */
    public DispatchingPixelDecoder(String mimeType, String className) {
        // No downstream pixel reader is passed, because the ImageReader itself produces the
        // finished image.
        super(null);
        this.readerClassName = className;
        // Readers are examined in the order ImageIO returns them, and the first acceptable one
        // wins.
        Iterator readers = ImageIO.getImageReadersByMIMEType(mimeType);
        while (readers.hasNext()) {
            ImageReader reader = (ImageReader) readers.next();

            // A null class name accepts any reader. Otherwise the fully qualified class name must
            // match exactly.
            if ((readerClassName == null)
                    || readerClassName.equals(reader.getClass().getName())) {
                // maybe this is a bit risky
                // and should changed from string compare to somehing else
                this.imageReader = reader;
                // Returning here keeps later readers in the iteration from replacing the first
                // match.
                return;
            }

        }

    }

    public RenderableImage readPixels(PixelData pixelData, int width, int height)
                               throws DicomImageException {

        if (imageReader != null) {
            log.info(this.getClass()
                         .getName() + " will use ImageReader "
                              + imageReader.getClass()
                                           .getName());

            try {
                //    Read pixeldata into bytearray input stream.
                ByteArrayInputStream bin = new ByteArrayInputStream(pixelData.getPixelBytes(),
                                                                   pixelData.getOffset(),
                                                                   pixelData.getLength());
                // The stream wraps only the bytes from getOffset to getOffset + getLength. It
                // caches in memory so the reader can seek back within what it has read.
                MemoryCacheImageInputStream iInputStream = new MemoryCacheImageInputStream(bin);

                // release the stream of the previous frame, then set stream, read default params and read
                closeInput();
                imageReader.setInput(iInputStream);
                // Default parameters decode the whole image with no subsampling or region.
                ImageReadParam param = imageReader.getDefaultReadParam();
                // Only image index 0 of the stream is decoded.
                BufferedImage decodedImage = imageReader.read(0, param);
                return BufferedImageTools.toRenderableImage(decodedImage,	pixelData.isConvertSampleModelToRGB());
            } catch (IOException ex) {
                // Only IOExceptions are wrapped. Runtime exceptions from the reader propagate
                // unchanged.
                throw new DicomImageException("error decompressing pixel data",
                                              ex);
            }
        } else {
            // With a null class name the message shows "null", which means no reader is registered
            // for the MIME type at all.
            throw new DicomImageException("codec not found: "
                                          + readerClassName);
        }
    }

    public ImageTypeSpecifier[] getSupportedImageTypes() {
        if (imageReader != null) {
            try {
                List imageTypes = new ArrayList();

                // Only the types of image 0 are queried.
                Iterator it = imageReader.getImageTypes(0);

                while (it.hasNext()) {
                    imageTypes.add(it.next());
                }

                return (ImageTypeSpecifier[]) imageTypes.toArray(new ImageTypeSpecifier[imageTypes.size()]);
            } catch (IOException ex) {
                // A failed query is logged and falls through to the empty result rather than
                // throwing.
                log.warn("error getting imagetypes: " + ex.getMessage());
            } catch (IllegalStateException ex) {
                log.warn("error getting imagetypes: " + ex.getMessage());
            }
        }

        return new ImageTypeSpecifier[0];
    }

    /**
     * ImageIO readers must not be used after dispose, so readPixels must not be called after this.
     */
    public void dispose() {
        if (imageReader != null) {
            try {
                closeInput();
            } catch (IOException ex) {
                log.warn("error closing input: " + ex.getMessage());
            }
            imageReader.dispose();
        }
    }

    private void closeInput() throws IOException {
        if (imageReader.getInput() instanceof ImageInputStream) {
            ((ImageInputStream) imageReader.getInput()).close();
        }
    }

}
