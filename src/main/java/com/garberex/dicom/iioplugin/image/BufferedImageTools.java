package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.transform.impl.OverlayTransformation;
import com.garberex.log.JdtLogger;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Tools for handle {@link BufferedImage}
 * 
 */
public class BufferedImageTools {

  /** logger. */
  protected static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(BufferedImageTools.class);

  /**
   * Converts an {@link BufferedImage} to an {@link RenderableImage}
   * 
   * @param image
   *          the {@link BufferedImage} which is converted
   * @param convertSampleModelToRGB
   *          if true reorder the bands of an sRGB image to RGBRGBRGB...
   * @return image
   */
  public static RenderableImage toRenderableImage(BufferedImage image, boolean convertSampleModelToRGB) {
    ColorSpace colorSpace = image.getColorModel().getColorSpace();
    // Gray images go through GrayscaleIndex; every other color space keeps its color model.
    if (colorSpace.getType() == ColorSpace.TYPE_GRAY) { return createImageFromGray(image); }
    return createNonGrayImage(image, convertSampleModelToRGB);
  }

  /**
   * Create a rgb image.
   * 
   * @param image
   *          the {@link BufferedImage} source
   * @param convertSampleModelToRGB
   *          flag for remapping
   * @return the remapped image
   */
  private static RenderableImage createNonGrayImage(BufferedImage image, boolean convertSampleModelToRGB) {
    // Bands are reordered only for sRGB, pixel interleaved data with the flag set. In every other
    // case the image's own buffer and models are wrapped unchanged.
    if (image.getColorModel().getColorSpace().isCS_sRGB()
        && image.getSampleModel() instanceof PixelInterleavedSampleModel && convertSampleModelToRGB) {

      PixelInterleavedSampleModel origPISM = (PixelInterleavedSampleModel) image.getSampleModel();
      int[] bandOffsets = origPISM.getBandOffsets();

      // Data already in RGB order is passed on without touching any pixel.
      if (!Arrays.equals(bandOffsets, new int[] { 0, 1, 2 })) {
        log.info("converting databuffer to RGBRGBRGB...");
        // change sample model
        PixelInterleavedSampleModel newPISM = new PixelInterleavedSampleModel(
          DataBuffer.TYPE_BYTE,
          origPISM.getWidth(),
          origPISM.getHeight(),
          origPISM.getPixelStride(),
          origPISM.getScanlineStride(),
          new int[] { 0, 1, 2 }
        );

        // The raster is rewritten in place, so the source BufferedImage's data is permuted as
        // well.
        WritableRaster r = image.getRaster();
        int minX = r.getMinX();
        int minY = r.getMinY();

        int[] pSrc;
        int[] pDest;

        pSrc = new int[3];
        pDest = new int[3];

        for (int j = 0; j < r.getHeight(); j++) {
          for (int i = 0; i < r.getWidth(); i++) {
            // The arrays are reused to avoid an allocation per pixel.
            pSrc = r.getPixel(minX + i, minY + j, pSrc);
            // Samples are written back through the old offsets and then read with offsets {0,1,2}.
            // For example, with offsets {2,1,0} the memory B G R becomes R G B.
            pDest[0] = pSrc[bandOffsets[0]];
            pDest[1] = pSrc[bandOffsets[1]];
            pDest[2] = pSrc[bandOffsets[2]];
            r.setPixel(minX + i, minY + j, pDest);
          }
        }

        // This is the same buffer the source image uses, not a copy.
        DataBuffer dbNew = r.getDataBuffer();

        return new RenderableImage(dbNew, newPISM, image.getColorModel());
      }
    }

    DataBuffer db = image.getRaster().getDataBuffer();
    return new RenderableImage(db, image.getSampleModel(), image.getColorModel());
  }

  /**
   * Creates an grayscale image.
   * 
   * @param image
   *          {@link BufferedImage}
   * @return the grayscale image
   */
  private static RenderableImage createImageFromGray(BufferedImage image) {
    final int bits = image.getColorModel().getComponentSize(0);
    final int dataType = image.getColorModel().getTransferType();

    // getData() returns a copy of the raster, so the in-place shift below does not change the
    // source image.
    DataBuffer rawDb = image.getData().getDataBuffer();
    GrayscaleIndex grayIndex;
    SampleModel sm = image.getSampleModel();

    if (dataType == DataBuffer.TYPE_SHORT) {
      // convert shorts to ushorts for GrayscaleIndex
      final int diff = 1 << (bits - 1);
      grayIndex = new GrayscaleIndex(bits, diff);

      // shift the values in place, thereby adding the diff
      short[] shorts = ((DataBufferShort) rawDb).getData();
      for (int i = 0; i < shorts.length; i++) {
        // With 16 bits, diff = 32768 overflows a short. The sum wraps, so -32768 becomes 0 and
        // 32767 becomes -1, which reads as 65535 when unsigned.
        shorts[i] += diff;
      }

      rawDb = new DataBufferUShort(shorts, shorts.length);
      // The new model assumes one band, pixel stride 1 and scanline stride equal to the width.
      sm = new PixelInterleavedSampleModel(
        DataBuffer.TYPE_USHORT, sm.getWidth(), sm.getHeight(), 1, sm.getWidth(), new int[] { 0 }
      );
    } else {
      grayIndex = new GrayscaleIndex(bits);
    }

    ColorModel cmNew = grayIndex.toColorModel();
    WritableRaster writableRaster = Raster.createWritableRaster(sm, rawDb, new Point(0, 0));
    // The model and the raster must both be accepted by the new color model; if not, the gray
    // conversion is dropped.
    boolean compatible = cmNew.isCompatibleRaster(writableRaster);
    compatible &= cmNew.isCompatibleSampleModel(sm);
    if (compatible) {
      log.info("converted colormodel to " + bits + " bit GrayscaleIndex");
      return new RenderableImage(rawDb, sm, grayIndex);
    } else {
      log.info(bits + " bit GrayscaleIndex not compatible with input image, leaving as is");
      // A fresh copy of the original data is taken here, so the shifted values above are
      // discarded.
      return new RenderableImage(image.getData().getDataBuffer(), image.getSampleModel(), image.getColorModel());
    }
  }

  /**
   * Tests if an image is a gray value image.
   * 
   * @param image
   *          to test
   * @return true if is a gray value image
   */
  public static boolean isGrayImage(BufferedImage image) {
    int w = image.getWidth();
    int h = image.getHeight();

    // Every pixel is checked, with an early exit on the first colored one. An image with zero
    // width or height counts as gray.
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < h; j++) {
        // getRGB converts to default sRGB, so this works for any color model.
        int pixel = image.getRGB(i, j);
        if (!isGrayPixel(pixel)) { return false; }
      }
    }

    return true;
  }

  /**
   * Tests a pixel for grayness.
   * 
   * @param pixel
   *          to test
   * @return true if is grey
   */
  private static boolean isGrayPixel(int pixel) {
    // The alpha byte is masked out and does not affect the result.
    int r = (pixel & 0x00FF0000) >> 16;
    int g = (pixel & 0x0000FF00) >> 8;
    int b = pixel & 0x000000FF;
    return r == g && g == b;
  }

  public void applyOverlayTransformations(WritableRaster raster, OverlayTransformation[] transformations) {
    // Any Throwable, including a null array, is logged rather than thrown. The transformations
    // after the one that failed are skipped.
    try {
      for (OverlayTransformation transform : transformations) {
        raster = transform.transform(raster, 255);
      }
    } catch (Throwable e) {
      log.warn("Exception while applying overlays", e);
    }
  }
}
