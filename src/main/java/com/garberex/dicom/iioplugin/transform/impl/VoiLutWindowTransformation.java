/*
 * Applies a linear window to every entry of a GrayscaleIndex in place. Values below the window
 * clamp to the minimum of the index's current pixel range, values above it clamp to the maximum,
 * and values in between are scaled linearly across that range.
 */
package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex.PixelRange;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.log.JdtLogger;

/**
 * Applies VOI LUT windowing to a {@link GrayscaleIndex}.
 * 
 */
public class VoiLutWindowTransformation implements GrayscaleTransformation {

	/** logger */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(VoiLutWindowTransformation.class);

	/**
	 * Held as given; the factory may already have mapped them back into stored pixel units.
	 */
	private double windowCenter;
	private double windowWidth;

	public VoiLutWindowTransformation(double windowCenter, double windowWidth) {
		this.windowCenter = windowCenter;
		this.windowWidth = windowWidth;
	}

	/* (non-Javadoc)
	 * @see com.garberex.dicom.iioplugin.transform.GrayscaleTransformation#transform(com.garberex.dicom.iioplugin.image.GrayscaleIndex)
	 */
	@Override
	public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
        if (grayscaleIndex != null) {
            int[] grays = grayscaleIndex.getGrayscaleValues();
            for (int i = 0; i < grays.length; i++) {
                // The output range is whatever pixel range earlier stages left on the index. It is
                // read for each entry and is not changed here.
                grays[i] = applyWindow(grays[i], grayscaleIndex.getOffset(), grayscaleIndex.getPixelRange());
            }
        } else {
            log.warn("unable to perform VoiLutWindowTransformation");
        }
		return grayscaleIndex;
	}

    /**
     * Apply window
     *
     * @param gray              int
     * @param offset            int
     * @param outputRange       PixelRange
     * @return int
     */
    private int applyWindow(int gray, int offset, PixelRange outputRange) {
		// Example: center 40 and width 400 give min -160 and max 239. Offset-corrected values at
		// or below -160 take the range minimum, and values at or above 239 take the maximum.
		double min = windowCenter - 0.5 - (windowWidth - 1) / 2;
		double max = windowCenter - 0.5 + (windowWidth - 1) / 2;
		double x = (double) gray - offset;
		if( x <= min) {
			return outputRange.getMinimum();
		} else if (x >= max) {
			return outputRange.getMaximum();
		} else {
			// An entry at center - 0.5 maps to the range minimum plus half of getRange(). The int
			// cast truncates the fractional part.
			return (int)((((x-(windowCenter-0.5)) /(windowWidth-1) + 0.5) * outputRange.getRange()) +outputRange.getMinimum());
		}
	}

}
