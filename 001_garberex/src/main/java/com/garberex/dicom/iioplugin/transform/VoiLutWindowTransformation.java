/*
 * Maps each Lut entry in place through a linear window, given by center and width, onto the Lut's
 * current range.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.Lut;
import com.garberex.dicom.iioplugin.image.Lut.Range;
import com.garberex.dicom.iioplugin.transformation.Transformation;
import com.garberex.log.JdtLogger;

public class VoiLutWindowTransformation implements Transformation {

	protected JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(
			VoiLutWindowTransformation.class);

	private double windowCenter, windowWidth;

	public VoiLutWindowTransformation(double windowCenter, double windowWidth) {
		this.windowCenter = windowCenter;
		this.windowWidth = windowWidth;
	}

	public Lut transform(Lut lut) {
		 if (lut != null) {
 			int[] values = lut.getValues();
 			for (int i = 0; i < values.length; i++) {
				values[i] = applyWindow(values[i], lut.getOffset(), lut.getRange());
 			}
		}
		else {
			logger.warn("unable to perform VoiLutWindowTransformation");
		}
		return lut;
	}

	private int applyWindow(int original, int offset, Range range) {
		// values outside the window map to the range bounds, values inside are scaled linearly
		double lowerBound = windowCenter - 0.5 - (windowWidth - 1) / 2;
		double upperBound = windowCenter - 0.5 + (windowWidth - 1) / 2;
		// The offset is taken from the entry value, so Luts built with an offset are windowed in
		// signed units. With width 1 both bounds equal center - 0.5, every value takes a bound,
		// and the division is never reached.
		double x = (double) original - offset;
		if (x <= lowerBound) {
			return range.getMin();
		}
		else if (x >= upperBound) {
			return range.getMax();
		}
		else {
			return (int) (((x - (windowCenter - 0.5)) / (windowWidth - 1) + 0.5) * range.getWidth() + range.getMin());
		}
	}

}
