/*
 * Maps each entry of a GrayscaleIndex through a modality LUT. It works in place on the index's
 * value array and returns the same index. Before the loop it resets the pixel range to the span
 * the LUT's bit depth allows.
 */
package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex.PixelRange;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.log.JdtLogger;

/**
 * Applies ModalityLUT to a {@link GrayscaleIndex}.
 * 
 */
public class ModalityLutLookupTransformation implements GrayscaleTransformation {

    /** logger */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(ModalityLutLookupTransformation.class);

	private LUT lut;

    /**
     * Constructor ModalityLutLookupTransformation
     *
     * @param modalityLut   LUT
     */
	public ModalityLutLookupTransformation(LUT modalityLut) {
		lut = modalityLut;
	}

	/* (non-Javadoc)
	 * @see com.garberex.dicom.iioplugin.transform.GrayscaleTransformation#transform(com.garberex.dicom.iioplugin.image.GrayscaleIndex)
	 */
	@Override
	public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
		// A null index is only logged and returned as null.
		if (grayscaleIndex != null) {
			int[] grays = grayscaleIndex.getGrayscaleValues();
			// The output range is 0 to 2^bits-1: a 12-bit LUT gives [0,4095].
			grayscaleIndex.setPixelRange(new PixelRange(0, (1<<lut.getNumberOfBits()) - 1));
			for (int i = 0; i < grays.length; i++) {
				// The lookup key is the entry minus the index offset. The offset itself is left
				// unchanged, and every entry is overwritten in place.
				grays[i] = lut.lookup(grays[i] - grayscaleIndex.getOffset());
			}
		} else {
		    log.warn("unable to perform ModalityLutLookupTransformation");
		}

		return grayscaleIndex;
	}

}
