/*
 * Replaces each Lut entry in place by the VOI lookup table's output for that entry minus the Lut's
 * offset, and returns the same Lut object.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.Lut;
import com.garberex.dicom.iioplugin.image.Lut.Range;
import com.garberex.dicom.iioplugin.transformation.Transformation;
import com.garberex.dicom.lut.LookupTable;
import com.garberex.log.JdtLogger;

public class VoiLutLookupTransformation implements Transformation {

	protected JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(
			VoiLutLookupTransformation.class);

	private LookupTable lut;

	public VoiLutLookupTransformation(LookupTable lut) {
		this.lut = lut;
	}

	public Lut transform(Lut lut) {
		if (lut != null) {
			int[] values = lut.getValues();
			// The range max is one past the table's maximum, so table values 0..255 give Range(0,
			// 256), whose getWidth is 257.
			lut.setRange(new Range(this.lut.getMinValue(), this.lut.getMaxValue() + 1));
			for (int i = 0; i < values.length; i++) {
				values[i] = this.lut.lookup(values[i] - lut.getOffset());
			}
		}
		else {
			logger.warn("unable to perform VoiLutLookupTransformation");
		}
		return lut;
	}

}
