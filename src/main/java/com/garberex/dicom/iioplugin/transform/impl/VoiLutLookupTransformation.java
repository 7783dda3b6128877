/*
 * Maps each entry of a GrayscaleIndex through a VOI LUT. It overwrites the values in place and
 * returns the same index. The pixel range is reset to the LUT's minimum and maximum.
 */
package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex.PixelRange;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.log.JdtLogger;

/**
 * Applies VOI LUT to a {@link GrayscaleIndex}.
 * 
 */
public class VoiLutLookupTransformation implements GrayscaleTransformation {

	/** logger */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(VoiLutLookupTransformation.class);

	private LUT lut;

	/**
     * Constructor VoiLutLookupTransformation
	 *
	 * @param voiLut LUT
	 */
	public VoiLutLookupTransformation(LUT voiLut) {
		lut = voiLut;
	}

	/* (non-Javadoc)
	 * @see com.garberex.dicom.iioplugin.transform.GrayscaleTransformation#transform(com.garberex.dicom.iioplugin.image.GrayscaleIndex)
	 */
	@Override
	public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
        if (grayscaleIndex != null) {
            int[] grays = grayscaleIndex.getGrayscaleValues();
            // This range replaces the one left by the modality stage, and the MONOCHROME1
            // inversion later reads it as its min and max.
            grayscaleIndex.setPixelRange(new PixelRange(lut.getMin(), lut.getMax()));
            for (int i = 0; i < grays.length; i++) {
                // The key is the entry minus the index offset, so the LUT is addressed by
                // offset-corrected values.
                grays[i] = lut.lookup(grays[i] - grayscaleIndex.getOffset());
            }
        } else {
            log.warn("unable to perform VoiLutLookupTransformation");
        }
		return grayscaleIndex;
	}

}
