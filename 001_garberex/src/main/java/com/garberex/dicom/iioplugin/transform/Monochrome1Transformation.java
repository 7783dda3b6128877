/*
 * Inverts a Lut within its current range, so the lowest value becomes the highest.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.Lut;
import com.garberex.dicom.iioplugin.transformation.Transformation;
import com.garberex.log.JdtLogger;

public class Monochrome1Transformation implements Transformation {

	protected JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(
			Monochrome1Transformation.class);

	public Lut transform(Lut lut) {
		if (lut != null) {
			// A new array replaces the old one, so holders of the old array keep the uninverted
			// values, and the range is unchanged. With range [0, 4095], 0 maps to 4095 and 100 to
			// 3995.
			lut.setValues(invert(lut.getValues(), lut.getRange().getMin(), lut.getRange().getMax()));
		}
		else {
			logger.warn("unable to perform Monochrome1Transformation");
		}
		return lut;
	}

	private int[] invert(int[] originalValues, int min, int max) {
		int[] values = new int[originalValues.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = max - originalValues[i] + min;
		}
		return values;
	}

}
