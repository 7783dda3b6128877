/*
 * Applies a linear slope/intercept rescale to every Lut entry in place and resets the range to the
 * rescaled ends.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.Lut;
import com.garberex.dicom.iioplugin.image.Lut.Range;
import com.garberex.dicom.iioplugin.transformation.Transformation;
import com.garberex.log.JdtLogger;

public class RescaleTransformation implements Transformation {

	protected JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(
			RescaleTransformation.class);

	private double slope, intercept;

	public RescaleTransformation(double slope, double intercept) {
		this.slope = slope;
		this.intercept = intercept;
	}

	public Lut transform(Lut lut) {
		if (lut != null) {
			int[] values = lut.getValues();
			// The range is taken from the first and last entries before the loop overwrites them,
			// so the array must not be empty. With a negative slope, min exceeds max, and getWidth
			// absorbs this through abs.
			lut.setRange(new Range(rescale(values[0]), rescale(values[values.length - 1])));

			for (int i = 0; i < values.length; i++) {
				values[i] = rescale(values[i]);
			}

		}
		else {
			logger.warn("unable to perform ModalityLutRescaleTransformation");
		}
		return lut;
	}

	private int rescale(int original) {
		// The cast truncates toward zero: slope 0.5 and intercept 0 map 3 to 1 and -3 to -1.
		return (int) (original * slope + intercept);
	}

}
