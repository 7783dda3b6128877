/*
 * Presents YCbCr byte pixel data as a RenderableImage in an ICC color space loaded once when the
 * class loads. readPixels refuses to work without that color space, then dispatches on the
 * photometric interpretation. YBR_FULL wraps the existing buffer with a sample model chosen by the
 * planar configuration. YBR_FULL_422 first expands each two-pixel group into a new array of three
 * bytes per pixel, then sends that array through the YBR_FULL path. getSupportedImageTypes reports
 * the matching layout, or nothing when the profile failed to load.
 */
package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.log.JdtLogger;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BandedSampleModel;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.io.InputStream;

import javax.imageio.ImageTypeSpecifier;

/**
 * @invar log != null
 * @invar photoMetricInterpretation == YBR_FULL or YBR_FULL_422
 */
public class YbrPixelReader
implements PixelReader {
    
    /**
     * @invar log != null
     */
    private static final JdtLogger log =
    Jdt.getJdtLoggerFactory().getJdtLogger(YbrPixelReader.class);
    
    /**
     * @invar planarConfiguration invar element in <code>{<em>(planar conf = pixel | planar conf = plane)</em>}</code>
     */
    private PlanarConfiguration planarConfiguration;
    
    /**
     * @invar | element in {YBR_FULL, YBR_FULL_422}
     */
    private PhotometricInterpretation photometricInterpretation;
    
    /**
     * Shared by all instances; stays null if the profile cannot be loaded, which readPixels and
     * getSupportedImageTypes both check.
     */
    private static ColorSpace COLOR_SPACE;
    
    static {
        // fetch YBR_FULL ICC color space
        try {
            // The resource is looked up relative to this class's package, and try-with-resources
            // closes the stream once the profile is read.
            try (InputStream in = YbrPixelReader.class.getResourceAsStream("YCC601.pf")) {
                COLOR_SPACE =
                    new ICC_ColorSpace(ICC_Profile.getInstance(in));
            }
        } catch (Exception e) {
            // The error is logged rather than rethrown, so the class still loads; the failure then
            // surfaces as a DicomImageException from readPixels.
            log.error("unable to load YCbCr ICC profile", e);
        }
    }
    
    /**
     * @param photometricInterpretation Photometric interpretation of the representation of the samples.
     * @param planarConfiguration Modus that should be used to represent the pixeldata.
     * @pre photometricInterpretation #isNotNull();
     * @pre planarConfiguration #isNotNull();
     */
    public YbrPixelReader(PlanarConfiguration planarConfiguration,
        PhotometricInterpretation photometricInterpretation) {
        this.planarConfiguration = planarConfiguration;
        this.photometricInterpretation = photometricInterpretation;
    }
    
    public RenderableImage readPixels(PixelData pixelData, int width, int height)
    throws DicomImageException {
        // Checked first, so neither path builds a color model from a null color space.
        if (COLOR_SPACE == null) throw new DicomImageException("unable to read YBR image: ICC profile not found");
        
        if (photometricInterpretation == PhotometricInterpretation.YBR_FULL)
            return readPixelsYbrFull(pixelData, width, height);
        else if (photometricInterpretation == PhotometricInterpretation.YBR_FULL_422)
            return readPixelsYbrFull422(pixelData, width, height);
        else throw new DicomImageException("unable to read YBR images with photometric interpretation <" +photometricInterpretation+ ">");
    }
    
    private RenderableImage readPixelsYbrFull(PixelData pixelData, int width, int height)
    throws DicomImageException {
        DataBufferByte dataBuffer = pixelData.toDataBuffer();
        
        // Same rule as the grayscale readers: a copied buffer starts at the first pixel, otherwise
        // samples start getOffset() bytes in.
        int offset = pixelData.isShouldCopyPixelData() ? 0 : pixelData.getOffset();
        
        SampleModel sampleModel = null;
        if (planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL) {
            // Y, Cb and Cr of a pixel sit in three adjacent bytes, so a row of width 4 spans 12
            // bytes.
            sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 3, 3 * width, new int[]{offset, offset + 1, offset + 2});
        } else if (planarConfiguration == PlanarConfiguration.COLOR_BY_PLANE) {
            int bandLength = width * height;
            // The three bands lie one after another in bank 0. For a 4x2 image bandLength is 8, so
            // the bands start at offset, offset + 8 and offset + 16.
            sampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, width, height, width, new int[]{0, 0, 0}, new int[]{offset, offset + bandLength, offset + (2 * bandLength)});
        }
        
        // Three byte components with no alpha, fully opaque, interpreted through the ICC color
        // space.
        ColorModel colorModel = new ComponentColorModel(COLOR_SPACE, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
        
        return new RenderableImage(dataBuffer, sampleModel, colorModel);
    }
    
    private RenderableImage readPixelsYbrFull422(PixelData pixelData, int width, int height)
    throws DicomImageException {
        // The expansion below assumes interleaved groups, so plane-ordered 422 data is rejected.
        if (planarConfiguration == PlanarConfiguration.COLOR_BY_PLANE)
            throw new DicomImageException("illegal value of planar configuration (color by plane) for photometric interpretation YBR_FULL_422");
        
        // Checks that three bytes per pixel still fit in an int-sized array.
        if (width < 0 || height < 0 || (long) width * height * 3 > Integer.MAX_VALUE)
            throw new DicomImageException("invalid image dimensions " + width + "x" + height);
        
        byte[] ybrFullBuffer = new byte[width * height * 3];
        
        // each group Y1 Y2 Cb Cr expands to Y1 Cb Cr Y2 Cb Cr
        for (int i = 0, j = 0; i + 3 < pixelData.getLength() && j + 6 <= ybrFullBuffer.length; i++, i += 3) {
            // The loop advances i by 4 (i++ then i += 3) and j by 6. It stops when a full input
            // group or six output bytes no longer fit, and any unwritten output stays zero.
            // Example: input 10, 20, 30, 40 becomes 10, 30, 40, 20, 30, 40.
            ybrFullBuffer[j++] = pixelData.getByteValue(i);
            ybrFullBuffer[j++] = pixelData.getByteValue(i + 2);
            ybrFullBuffer[j++] = pixelData.getByteValue(i + 3);
            // The second pixel of the pair reuses the same Cb and Cr.
            ybrFullBuffer[j++] = pixelData.getByteValue(i + 1);
            ybrFullBuffer[j++] = pixelData.getByteValue(i + 2);
            ybrFullBuffer[j++] = pixelData.getByteValue(i + 3);
        }
        
        // The new PixelData keeps the input's two conversion flags. Only COLOR_BY_PIXEL reaches
        // here, so the interleaved model is built over the expanded array.
        return readPixelsYbrFull(new PixelData(false, pixelData.isConvertRGBtoColorByPixel(), pixelData.isConvertSampleModelToRGB(), ybrFullBuffer, 0, ybrFullBuffer.length), width, height);
    }
    
    /**
     * @post result != null
     */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        // Returns an empty array, not null, when the profile is missing.
        if (COLOR_SPACE == null) return new ImageTypeSpecifier[0];
        
        // COLOR_BY_PIXEL gives an interleaved specifier; any other configuration gives a banded
        // one.
        return new ImageTypeSpecifier[]{(planarConfiguration == PlanarConfiguration.COLOR_BY_PIXEL) ?
            ImageTypeSpecifier.createInterleaved(COLOR_SPACE, new int[]{0, 1, 2}, DataBuffer.TYPE_BYTE, false, false) :
            ImageTypeSpecifier.createBanded(COLOR_SPACE, new int[]{0, 1, 2}, new int[]{0, 0, 0}, DataBuffer.TYPE_BYTE, false, false)
        };
    }
    
    /**
     * Nothing to release; the color space is static and shared.
     */
    public void dispose() {
    }
}
