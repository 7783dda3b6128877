package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.log.JdtLogger;

/**
 * Inverts the scale of a {@link GrayscaleIndex}. MONOCHROME1 means the minimum
 * value represents the maximum brightness. Therefore a white background would
 * be interpreted as black.
 * 
 */
public class Monochrome1Transformation implements GrayscaleTransformation {

	/** logger */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(Monochrome1Transformation.class);

	/* (non-Javadoc)
	 * @see com.garberex.dicom.iioplugin.transform.GrayscaleTransformation#transform(com.garberex.dicom.iioplugin.image.GrayscaleIndex)
	 */
	@Override
	public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
		if (grayscaleIndex != null) {
			int[] grayscaleValues = grayscaleIndex.getGrayscaleValues();
			// Inverts within the current pixel range, so the steps that set it must run first.
			int min = grayscaleIndex.getPixelRange().getMinimum();
			int max = grayscaleIndex.getPixelRange().getMaximum();
			// A new array replaces the old one instead of changing it in place.
			grayscaleIndex.setGrayscaleValues(reverse(grayscaleValues, min, max));
		} else {
		    log.warn("unable to perform Monochrome1Transformation");
		}
		return grayscaleIndex;
	}

    /**
     * reverse
     *
     * @param grayscaleValues   int[]
     * @param min               int
     * @param max               int
     * @return int[]
     */
	private int[] reverse(int[] grayscaleValues, int min, int max) {
		int[] reversed = new int[grayscaleValues.length];
		for (int i = 0; i < reversed.length; i++) {
			// Mirrors values within the range: with [0,255], 0 becomes 255 and 200 becomes 55.
			reversed[i] = max - grayscaleValues[i] + min;
		}
		return reversed;
	}

}
