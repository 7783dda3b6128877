/*
 * Turns a BufferedImage into PixelData. Gray images get an identity Lut over their raw samples, so
 * later transformations can edit the table instead of the pixels. Every other color space keeps
 * its own data buffer, sample model and color model. convertToGrayscaleIndex falls back to that
 * plain wrap when the Lut's IndexColorModel rejects the raster. isGrayscale is a separate
 * per-pixel RGB test.
 */
package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.Jdt;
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

public class ImageConverter {

	protected static JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(ImageConverter.class);

	/**
	 * The path is chosen only by the color space type. Any non-TYPE_GRAY image is wrapped
	 * unchanged, even an RGB image whose pixels are all gray.
	 */
	public static PixelData convert(BufferedImage bi) {
		if (bi.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
			return convertToGrayscaleIndex(bi);
		}
		else {
			return toPixelData(bi);
		}
	}

	private static PixelData toPixelData(BufferedImage bi) {
		return new PixelData(bi.getData().getDataBuffer(), bi.getSampleModel(), bi.getColorModel());
	}

	private static PixelData convertToGrayscaleIndex(BufferedImage bi) {
		// The first component's size becomes the Lut bit depth, and Lut throws
		// IllegalArgumentException for depths below 8.
		int bits = bi.getColorModel().getComponentSize(0);
		int bufferType = bi.getColorModel().getTransferType();
		
		DataBuffer dataBuffer = bi.getData().getDataBuffer();
		SampleModel sampleModel = bi.getSampleModel();
		
		Lut lut;
		if (bufferType == DataBuffer.TYPE_SHORT) {
			// shift signed samples into the unsigned range
			int offset = 1 << (bits - 1);
			lut = new Lut(bits, offset);
			short[] data = ((DataBufferShort) dataBuffer).getData();
			for (int i = 0; i < data.length; i++) {
				// The cast wraps. For 16 bits the offset is 32768, so -32768 becomes 0 and 32767
				// becomes -1, which the unsigned buffer below reads as 65535.
				data[i] = (short)(data[i] + offset);
			}
			dataBuffer = new DataBufferUShort(data, data.length);
			// The sample model is rebuilt as one band with pixel stride 1 and scanline stride
			// equal to the width, so the unsigned buffer lines up with a single-channel index
			// raster.
			sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, sampleModel.getWidth(), sampleModel.getHeight(), 1, sampleModel.getWidth(), new int[] { 0 });
		}
		else {
			lut = new Lut(bits);
		}
		ColorModel cm = lut.createColorModel();
		if (cm.isCompatibleRaster(Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0)))
				& cm.isCompatibleSampleModel(sampleModel)) {
			logger.info("converted colormodel to " + bits + " bit GrayscaleIndex");
			return new PixelData(dataBuffer, sampleModel, lut);
		}
		logger.info(bits + " bit GrayscaleIndex not compatible with input image, leaving as is");
		return toPixelData(bi);
	}

	public static boolean isGrayscale(BufferedImage bufferedImage) {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				// getRGB returns ARGB and isGrayPixel masks off alpha. An image with no pixels
				// counts as gray.
				int pixel = bufferedImage.getRGB(i, j);
				if (!isGrayPixel(pixel)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isGrayPixel(int pixel) {
		int red = (pixel & 0xFF0000) >> 16;
		int green = (pixel & 0xFF00) >> 8;
		int blue = pixel & 0xFF;
		return red == green && green == blue;
	}

}
