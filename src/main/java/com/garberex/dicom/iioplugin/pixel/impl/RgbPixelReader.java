/*
 * Builds an opaque sRGB image of 8-bit samples over RGB pixel bytes and picks the layout from the
 * planar configuration given at construction. Interleaved data (RGBRGB...) gets a three-band
 * pixel-interleaved sample model. Planar data (all red, then all green, then all blue) gets a
 * component sample model with one offset per plane. When the PixelData asks for it, planar data is
 * instead copied into interleaved order first. getSupportedImageTypes reports an interleaved or
 * banded type, chosen only by the planar configuration.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.log.JdtLogger;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * Pixel reader for RGB images.
 */
public class RgbPixelReader implements PixelReader {

    private static JdtLogger log = Jdt.getJdtLoggerFactory()
                                      .getJdtLogger(RgbPixelReader.class);

    /**
     * Fixed at construction; it decides both the layout built in readPixels and the type reported
     * by getSupportedImageTypes.
     */
    private PlanarConfiguration planarConfiguration;

    private static final ColorSpace COLOR_SPACE = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    /**
     * Creates a new RgbPixelReader object.
     *
     * @param planarConfiguration the planar configuration of the pixel data
     */
    public RgbPixelReader(PlanarConfiguration planarConfiguration) {
        this.planarConfiguration = planarConfiguration;
    }

    public RenderableImage readPixels(PixelData pixelData,
                                              int width, int height)
                                       throws DicomImageException {
        //  Check if the rgb is separated pixel by pixel (RBGRGBRGB) or color by plane (RRRRRRRGG....).
        if (planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL) {
            // The band offsets are taken relative to the buffer returned by toDataBuffer: 0 when
            // the pixel data is copied, and getOffset into the shared byte array when it is not.
            int offset = pixelData.isShouldCopyPixelData() ? 0 : pixelData.getOffset();
            // Pixel stride 3 and scanline stride 3*width: for width 4, each row holds 12 bytes,
            // and pixel (x=1, y=2) starts at offset + 2*12 + 1*3 = offset + 27, with red, green
            // and blue in the next three bytes.
            SampleModel sampleModel = new PixelInterleavedSampleModel(java.awt.image.DataBuffer.TYPE_BYTE,
                                                                      width,
                                                                      height,
                                                                      3,
                                                                      3
                                                                      * width,
                                                                      new int[] {
                                                                          offset,
                                                                          offset + 1,
                                                                          offset + 2,
                                                                      });
			ColorModel colorModel = new ComponentColorModel(
                    COLOR_SPACE, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

			return new RenderableImage(pixelData.toDataBuffer(), sampleModel, colorModel);
        } else
         {
            if (planarConfiguration == PlanarConfiguration.COLOR_BY_PLANE) {
                //  In case of COLOR_BY_PLANE we upcast the pixelData to a ComponentSampleModel with the offset of every
                // color plane.
                long pixelCount = (long) width * height;
                // Multiplying in long keeps width*height*3 from overflowing int, and negative
                // sizes are rejected; for example, a 512x512 frame needs at least 786432 bytes.
                if ((width < 0) || (height < 0)
                        || ((pixelCount * 3) > pixelData.getLength())) {
                    throw new DicomImageException("pixel data length " + pixelData.getLength()
                                                  + " too short for image of " + width
                                                  + "x" + height + " pixels");
                }
                // The cast is lossless after the check, because three times this count is at most
                // an int length.
                int bandLength = (int) pixelCount;

                // In the conversion path the planes are copied into a new interleaved array, so
                // the image no longer shares the source bytes.
                if (pixelData.isConvertRGBtoColorByPixel()) {
					log.info("converting RGB pixels to color by pixel");
					int offset=0; // the converted pixels are always a fresh array, so the offset
							// starts at the beginning.
					return new RenderableImage(
							 new DataBufferByte(
								convertToColorByPixel(pixelData.getPixelBytes(), 
                                    pixelData.getOffset(),
                                    pixelData.getLength(),
                                    bandLength), pixelData.getLength()), 
                                    new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 
											width, 
											height, 
											3, 
											3 * width, 
											new int[] { offset, offset +1, offset +2 } ), 
                                    new ComponentColorModel(COLOR_SPACE, false, false, Transparency.OPAQUE,DataBuffer.TYPE_BYTE) ); 
					
                } else {

					int offset = pixelData.isShouldCopyPixelData() ? 0 : pixelData.getOffset();
					// The band offsets point to the start of each plane: for a 4x4 frame at offset
					// 0, bandLength is 16, so red starts at 0, green at 16 and blue at 32, each
					// plane read with pixel stride 1 and scanline stride width.
					return new RenderableImage(pixelData.toDataBuffer(), 
							new ComponentSampleModel(DataBuffer.TYPE_BYTE, 
								width, 
								height, 
								1, 
								width, 
								new int[] { offset, offset + bandLength, offset +
									(2 * bandLength) }), 
								new ComponentColorModel(COLOR_SPACE, false, false, 
									Transparency.OPAQUE, DataBuffer.TYPE_BYTE)); 
                }
            }
			// Reached for any planar configuration other than the two handled, including null.
			throw new DicomImageException("unknown planar configuration: " +
                                                                planarConfiguration);
        }
    }
	public void dispose() {
		// Don't think there is anything to do here!

	}

    /**
     * Any configuration other than COLOR_BY_PIXEL, including an unknown one, reports the banded
     * type, with all three bands in bank 0.
     */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        return new ImageTypeSpecifier[] {
                planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL ? ImageTypeSpecifier.createInterleaved(
                    COLOR_SPACE, new int[] { 0, 1, 2 }, DataBuffer.TYPE_BYTE, false,
                    false)
                : ImageTypeSpecifier.createBanded(COLOR_SPACE,
                                                              new int[] { 0, 0, 0 },
                                                              new int[] { 0, 1, 2 },
                                                              DataBuffer.TYPE_BYTE,
                                                              false, false)
        };
    }

    private DataBufferByte creatDataBufferFromPixels(PixelData pixelData) {
        return pixelData.isShouldCopyPixelData() ? new DataBufferByte(pixelData.toByteArray(true),
                                                                      pixelData.getLength())
               : new DataBufferByte(pixelData.getPixelBytes(),
                                    pixelData.getLength());
    }

    /**
     * Converts color by plane pixels (RRR..GGG..BBB..) to color by pixel (RGBRGB..).
     *
     * @param pixels     the source pixel bytes
     * @param offset     the offset of the pixel data in the source bytes
     * @param length     the length of the pixel data
     * @param bandLength the number of bytes in one color plane
     *
     * @return the interleaved pixel bytes
     */
    private byte[] convertToColorByPixel(byte[] pixels, int offset, int length,
                                         int bandLength) {
        // The output has the same length as the input, and the loop runs length/3 times, taking
        // byte i of each plane; with bandLength 2, the source R0 R1 G0 G1 B0 B1 becomes R0 G0 B0
        // R1 G1 B1.
        byte[] newPixels = new byte[length];

        for (int i = 0; i < (length / 3); i++) {
            newPixels[3 * i] = pixels[offset + i];
            newPixels[(3 * i) + 1] = pixels[offset + i + bandLength];
            newPixels[(3 * i) + 2] = pixels[offset + i + (2 * bandLength)];
        }

        return newPixels;
    }

}
