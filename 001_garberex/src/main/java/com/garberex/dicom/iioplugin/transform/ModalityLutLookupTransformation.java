/*
 * Replaces each Lut entry in place by the modality lookup table's output for that entry minus the
 * Lut's offset.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.Lut;
import com.garberex.dicom.iioplugin.image.Lut.Range;
import com.garberex.dicom.iioplugin.transformation.Transformation;
import com.garberex.dicom.lut.LookupTable;
import com.garberex.log.JdtLogger;

public class ModalityLutLookupTransformation implements Transformation {

	protected JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(
			ModalityLutLookupTransformation.class);

	private LookupTable lut;

	public ModalityLutLookupTransformation(LookupTable lut) {
		this.lut = lut;
	}

	public Lut transform(Lut lut) {
		if (lut != null) {
			int[] values = lut.getValues();
			// The range is set before the loop to [0, 2^bitsPerEntry], so 12-bit entries give
			// Range(0, 4096). The same Lut object is returned.
			lut.setRange(new Range(0, 1 << this.lut.getBitsPerEntry()));
			for (int i = 0; i < values.length; i++) {
				values[i] = this.lut.lookup(values[i] - lut.getOffset());
			}
		}
		else {
			logger.warn("unable to perform ModalityLutLookupTransformation");
		}
		return lut;
	}

}
