/*
 * Builds the image the DICOM reader returns from a RenderableImage. Grayscale data gets a gray
 * ComponentColorModel sized from its grayscale index, other data keeps the RenderableImage's own
 * color model, and the pixel buffer is wrapped in a DicomBufferedImage that records the real
 * minimum and maximum pixel values. Depending on the read param, palette or YCbCr images are then
 * copied into 8-bit sRGB rasters. Finally either the DicomBufferedImage itself is returned,
 * optionally with overlays drawn in, or the 8-bit rendering from createDefaultImage.
 */
package com.garberex.dicom.iioplugin;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.impl.AutoWindowTransformation;
import com.garberex.log.JdtLogger;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Factory to create a <code>DicomBufferedImage</code>.
 * <p>
 */
public class DicomBufferedImageFactory {

	/** logger */
	private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			DicomBufferedImageFactory.class);

	/**
	 * Prepares a new DicomBufferedImage for the dicom image object
	 * 
	 * @param renderableImage
	 *                an index to the pixel data and finally the source image
	 * @param dicomImageReadParam
	 *                the <code>DicomImageReadParam</code> the image read process is parametrized
	 *                with
	 * @return a new <code>DicomBufferedImage</code>
	 */
	public static BufferedImage createDicomBufferedImage(RenderableImage renderableImage,
			DicomImageReadParam dicomImageReadParam) {

		ColorModel colorModel = null;

		if (renderableImage.getGrayscaleIndex() != null) {

			// pixelDepth sets the component size of the color model, and storageBits chooses the storage.
			// More than 8 bits, for example 12, means TYPE_USHORT; 8 or fewer means TYPE_BYTE.
			int pixelDepth = renderableImage.getGrayscaleIndex().getPixelDepth();
			int storageBits = renderableImage.getGrayscaleIndex().getBits();

			int dataType = storageBits > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;

			colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
					new int[] {pixelDepth}, false, false, Transparency.OPAQUE, dataType);
		} else {
			// For non-grayscale data this may be an IndexColorModel or a YCbCr model, which the
			// conversion branches below test for.
			colorModel = renderableImage.getColorModel();
		}

		// The raster wraps the RenderableImage's own DataBuffer and sample model at origin 0,0, so
		// this image shares pixel storage with renderableImage instead of holding a copy.
		DicomBufferedImage dicomBufferedImage = new DicomBufferedImage(renderableImage,
				colorModel, Raster.createWritableRaster(renderableImage.getSampleModel(),
						renderableImage.getDataBuffer(), new Point(0, 0)));

		if (renderableImage.getGrayscaleIndex() != null) {
			/* set minimum and maximum pixel value in grayscale image */
			GrayscaleIndex gi = renderableImage.getGrayscaleIndex();
			// The modality LUT is given a copy of the index, so the index held by renderableImage
			// is not the one passed to transform; the range below is measured on the
			// modality-transformed values.
			if (renderableImage.getModalityLutTransformation() != null) {
				gi = gi.copy();
				gi = renderableImage.getModalityLutTransformation().transform(gi);
			}
			GrayscaleIndex.PixelRange realRange = AutoWindowTransformation.getRealPixelRange(renderableImage
					.getDataBuffer(), renderableImage.getSampleModel(), gi);
			// renderTo8bitLut in DicomBufferedImage reads these values back through
			// getMinimumPixelValue and getMaximumPixelValue.
			dicomBufferedImage.setMaximumPixelValue(realRange.getMaximum());
			dicomBufferedImage.setMinimumPixelValue(realRange.getMinimum());
		}

		// Both branches wrap the converted raster in a new DicomBufferedImage over the same
		// renderableImage; the minimum and maximum set above are not carried over to that new
		// instance.
		if (dicomImageReadParam.isPaletteColorAsRGB() && renderableImage.getColorModel() instanceof IndexColorModel) {
			log.info("converting palette color image to RGB");
			BufferedImage bufferedImage = convertIndexedImageToRGB(dicomBufferedImage);
			dicomBufferedImage = new DicomBufferedImage(renderableImage, bufferedImage.getColorModel(), bufferedImage.getRaster());
		} else if( dicomImageReadParam.isYBRAsRGB() && renderableImage.getColorModel() != null && renderableImage.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_YCbCr ) {
			log.info("converting YBR color image to RGB");
			BufferedImage bufferedImage = convertYBRImageToRGB(dicomBufferedImage);
			dicomBufferedImage = new DicomBufferedImage(renderableImage, bufferedImage.getColorModel(), bufferedImage.getRaster());
		}

		// With this option set, the raw DicomBufferedImage is returned, with overlays drawn in its
		// highest level if overlaysOnDicomBufferedImage is set. Otherwise a rendered 8-bit image is
		// returned, with overlays drawn in.
		if (dicomImageReadParam.isCreateDicomBufferedImage()) {
			if (dicomImageReadParam.isOverlaysOnDicomBufferedImage()) {
				// The overlay value is the largest value the first component can hold: a component
				// size of 12 gives (1 << 12) - 1 = 4095, a size of 8 gives 255.
				dicomBufferedImage.applyOverlays((1 << dicomBufferedImage.getColorModel().getComponentSize(0)) - 1);
			}
			return dicomBufferedImage;
		} else {
			// createDefaultImage runs the grayscale transformations, renders to 8 bits and draws
			// overlays at 255.
			return dicomBufferedImage.createDefaultImage(dicomImageReadParam.isAutoWindowLevel());
		}

	}

	/**
	 * Converts a given DicomBufferedImage with IndexedColorModel to a BufferedImage with ComponentColorModel
	 * using TYPE_RGB (8bit).
	 * 
	 * @param dicomBufferedImage The given image
	 * @return a BufferedImage with sRGB Component ColorModel
	 */
	private static BufferedImage convertIndexedImageToRGB(
			DicomBufferedImage dicomBufferedImage) {

		// The caller tests the RenderableImage's color model, while this tests the
		// DicomBufferedImage's own, so a mismatch fails here.
		if (((dicomBufferedImage.getColorModel() instanceof IndexColorModel) == false)) {
			throw new IllegalArgumentException("unsupported colormodel for conversion to RGB");
		}

		int width = dicomBufferedImage.getSampleModel().getWidth();
		int height = dicomBufferedImage.getSampleModel().getHeight();

		// Omitting the bits array gives three 8-bit sRGB bands, one byte per red, green and blue
		// sample.
		ColorModel colorModel = new ComponentColorModel(ColorSpace
				.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);
		WritableRaster targetRaster = colorModel.createCompatibleWritableRaster(width, height);

		int[] targetSamples = new int[3];
		int sourcePixel;

		Raster sourceRaster = dicomBufferedImage.getRaster();
		int rY = sourceRaster.getMinY();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// getRGB resolves the palette index through the IndexColorModel into packed ARGB;
				// the masks drop alpha, so 0xFF336699 becomes red 51, green 102, blue 153.
				sourcePixel = dicomBufferedImage.getRGB(x, y);
				targetSamples[0] = (sourcePixel & 0x00FF0000) >> 16;
				targetSamples[1] = (sourcePixel & 0x0000FF00) >> 8;
				targetSamples[2] = (sourcePixel & 0x000000FF);
				targetRaster.setPixel(x, y, targetSamples);
			}
			rY++;
		}

		return new BufferedImage(colorModel, targetRaster, false, null);
	}

	/**
	 * Reads each three-sample pixel from the source raster, converts it with convertYBRtoRGB and
	 * writes it into a new 8-bit sRGB raster of the same width and height.
	 */
	private static BufferedImage convertYBRImageToRGB( DicomBufferedImage dicomBufferedImage ) {
		int width = dicomBufferedImage.getSampleModel().getWidth();
		int height = dicomBufferedImage.getSampleModel().getHeight();

		ColorModel colorModel = new ComponentColorModel(ColorSpace
				.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);
		WritableRaster targetRaster = colorModel.createCompatibleWritableRaster(width, height);

		int[] sourceSamples = new int[3];
		int[] targetSamples = new int[3];

		Raster sourceRaster = dicomBufferedImage.getRaster();
		int rY = sourceRaster.getMinY();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// getPixel fills and returns the same array, so one buffer is reused for every
				// pixel.
				sourceSamples = sourceRaster.getPixel(x, y, sourceSamples);
				convertYBRtoRGB( sourceSamples, targetSamples );
				targetRaster.setPixel(x, y, targetSamples);
			}
			rY++;
		}

		return new BufferedImage(colorModel, targetRaster, false, null);

	}

	/**
	 * Sample 0 is taken as luminance and samples 1 and 2 as chroma centered on 128; each result is
	 * clamped to 0..255, then truncated by the int cast. With Y 100 and both chroma 128, every
	 * output is 100; raising sample 2 to 228 lifts red to about 240.
	 */
	private static void convertYBRtoRGB( int[] sourceSamples, int[] targetSamples ) {
		targetSamples[0] = (int)Math.max( 0, Math.min( 255, (double) sourceSamples[0] - 3.681999032610751e-05 * ((double) sourceSamples[1] - 128.0D ) + 1.4019875769352639 * ((double) sourceSamples[2] - 128.0D )));
		targetSamples[1] = (int)Math.max( 0, Math.min( 255, (double) sourceSamples[0] - 0.34411328131331737 * ((double) sourceSamples[1] - 128.0D ) - 0.7141038211151132 * ((double) sourceSamples[2] - 128.0D )));
		targetSamples[2] = (int)Math.max( 0, Math.min( 255,  (double) sourceSamples[0] + 1.7719781167370596 * ((double) sourceSamples[1] - 128.0D ) - 0.0001345834129159976 * ((double) sourceSamples[2] - 128.0D )));
 	}
}
