/*
 * Wraps an ordered array of pixel readers and uses the first one that decodes a frame without
 * throwing. The array is given directly or built by reflection from class names. Each class is
 * instantiated with a constructor taking the base PixelReader, or else with a no-argument one.
 * Classes that cannot be loaded, are not PixelReaders or cannot be instantiated are dropped
 * without notice. readPixels tries the readers in order, getSupportedImageTypes concatenates their
 * types and dispose passes on to each.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.log.JdtLogger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageTypeSpecifier;

/**
 * Pixel reader that tries each of its pixel readers in turn until one succeeds.
 */
public class RetryingPixelReader implements PixelReader {

    private JdtLogger log = Jdt.getJdtLoggerFactory()
                               .getJdtLogger(getClass());

    /**
     * Order matters, because earlier readers get the first chance in readPixels; if the array is
     * empty, every readPixels call fails.
     */
    private PixelReader[] pixelReaders;

    /**
     * Creates a new RetryingPixelReader object.
     *
     * @param readers the pixel readers to try, in order
     */
    public RetryingPixelReader(PixelReader[] readers) {
        this.pixelReaders = readers;
    }

    public RetryingPixelReader(
                               PixelReader basePixelReader, String[] pixelDecoderClassNames) {
        this(createPixelReaders(basePixelReader, pixelDecoderClassNames));
    }

    private static PixelReader[] createPixelReaders(PixelReader basePixelReader,
                                                    String[] pixelDecoderClassNames) {
        List pixelReaders = new ArrayList(pixelDecoderClassNames.length);

        for (int i = 0; i < pixelDecoderClassNames.length; i++) {
            String pixelDecoderClassName = pixelDecoderClassNames[i];

            try {
                Class pixelDecoderClass = Class.forName(pixelDecoderClassName);

                // Classes that do not implement PixelReader are skipped without an error.
                if (PixelReader.class.isAssignableFrom(pixelDecoderClass)) {
                    // first try for a constructor that takes a PixelReader
                    try {
                        Constructor pixelReaderConstructor = pixelDecoderClass.getConstructor(new Class[] {
                                                                                                  PixelReader.class
                                                                                              });
                        // Any exception here, whether the constructor is missing or it throws,
                        // falls back to the no-argument constructor below.
                        pixelReaders.add(pixelReaderConstructor.newInstance(new Object[] {
                                                                                basePixelReader
                                                                            }));
                    } catch (Exception e) //NOPMD
                     {
                        // try for a default (no arg) constructor if the PixelReader one doesn't exist
                        Constructor noArgConstructor = pixelDecoderClass.getConstructor(new Class[] {
                                                                                        });
                        // If the no-argument constructor is also missing or throws, the outer
                        // catch drops this class and the loop continues with the next name.
                        pixelReaders.add(noArgConstructor.newInstance(new Object[] {
                                                                      }));
                    }
                }
            } catch (Exception e) {
                // ignore the class
            }
        }

        return (PixelReader[]) pixelReaders.toArray(new PixelReader[pixelReaders.size()]);
    }

    public RenderableImage readPixels(PixelData pd, int width,
                                      int height) throws DicomImageException {
        for (int i = 0; i < pixelReaders.length; i++) {
            PixelReader reader = pixelReaders[i];

            try {
                log.debug("trying pixel reader: " + reader.getClass().getName());

                // The first reader that returns an image wins, and later readers are not called
                // for this frame.
                return reader.readPixels(pd, width, height);
            } catch (Throwable t)
             {
                // Throwable is caught, so Error subclasses as well as exceptions move on to the
                // next reader; only the message is logged, not the stack trace.
                log.info(reader.getClass().getName() + " failed ("
                         + t.getMessage() + "), trying next one");
            }
        }

        // Reached when the array is empty or every reader threw.
        throw new DicomImageException("none of the pixel readers were able to decode the data");
    }

	public void dispose() {
		// The null check only covers a null array passed to the array constructor.
		for (int i = 0; (pixelReaders != null) && (i < pixelReaders.length);
				i++) {
			pixelReaders[i].dispose();
		}

	}
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        List specifiers = new ArrayList();

        for (int i = 0; i < pixelReaders.length; i++) {
            PixelReader reader = pixelReaders[i];
            // Types are appended in reader order without removing duplicates, so the same
            // specifier can appear more than once.
            specifiers.addAll(Arrays.asList(reader.getSupportedImageTypes()));
        }

        return (ImageTypeSpecifier[]) specifiers.toArray(new ImageTypeSpecifier[specifiers.size()]);
    }

}
