/*
 * Windows a Lut to the span of values the image actually holds. It scans the PixelData's buffer
 * through that PixelData's own Lut, then delegates to VoiLutWindowTransformation with a window
 * covering exactly that span.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.Lut;
import com.garberex.dicom.iioplugin.image.Lut.Range;
import com.garberex.dicom.iioplugin.image.PixelData;
import com.garberex.dicom.iioplugin.transformation.Transformation;
import com.garberex.log.JdtLogger;

import java.awt.image.DataBuffer;

public class AutoWindowTransformation implements Transformation {

	private JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(getClass());;

	private PixelData pixelData;

	public AutoWindowTransformation(PixelData pixelData) {
		this.pixelData = pixelData;
	}

	public Lut transform(Lut lut) {
		if (lut != null) {
			// The range is read through pixelData's Lut, while the window is applied to the lut
			// argument; these may be one object or two.
			Range pixelRange = AutoWindowTransformation.computeRange(pixelData.getDataBuffer(),
					pixelData.getLut());
			logger.info("Real pixel range: [" + pixelRange.getMin() + ","
					+ pixelRange.getMax() + "]");

			double windowWidth = pixelRange.getWidth();
			// Example: a real range of [-1024, 3071] gives width 4096 and center 4096 / 2 +
			// (-1024) = 1024.
			double windowCenter = windowWidth / 2d + pixelRange.getMin();
			logger.info("Autmatically adjusting image to WindowCenter/WindowWidth: ["
					+ windowCenter + "," + windowWidth + "]");

			return new VoiLutWindowTransformation(windowCenter, windowWidth).transform(lut);
		}
		else {
			logger.warn("unable to perform AutoWindowTransformation");
		}
		return lut;
	}

	/**
	 * Every buffer element must be a valid index into the Lut's values. An empty buffer returns
	 * Range(Integer.MAX_VALUE, Integer.MIN_VALUE).
	 */
	public static Range computeRange(DataBuffer dataBuffer, Lut lut) {
		int max = Integer.MIN_VALUE;
		int min = Integer.MAX_VALUE;
	
		int size = dataBuffer.getSize();
		for (int i = 0; i < size; i++) {
			int pixelValue = dataBuffer.getElem(i);
			int realValue = lut.getValues()[pixelValue] - lut.getOffset();
			if (realValue > max) {
				max = realValue;
			}
			if (realValue < min) {
				min = realValue;
			}
	
		}
		return new Range(min, max);
	}

}
