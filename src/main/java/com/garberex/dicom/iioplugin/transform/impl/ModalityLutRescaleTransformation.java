package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex.PixelRange;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.log.JdtLogger;

/**
 * Applies "Modality LUT Rescale Slope" and "Modality LUT Rescale Intercept"
 * defined in the DICOM image to each pixel of a {@link GrayscaleIndex}.
 * 
 */
public class ModalityLutRescaleTransformation implements GrayscaleTransformation {

	/** logger */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(ModalityLutRescaleTransformation.class);

	private double rescaleSlope;
	private double rescaleIntercept;

    /**
     * Constructor ModalityLutRescaleTransformation
     * 
     * @param rescaleSlope      Double
     * @param rescaleIntercept  Double
     */
	public ModalityLutRescaleTransformation(Double rescaleSlope, Double rescaleIntercept) {
		// A missing slope or intercept falls back to 1.0 and 0.0, leaving values unchanged.
		this.rescaleSlope = (rescaleSlope == null) ? 1.0 : rescaleSlope;
		this.rescaleIntercept = (rescaleIntercept == null) ? 0.0 : rescaleIntercept;
	}

	/* (non-Javadoc)
	 * @see com.garberex.dicom.iioplugin.transform.GrayscaleTransformation#transform(com.garberex.dicom.iioplugin.image.GrayscaleIndex)
	 */
	@Override
	public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
		if (grayscaleIndex != null) {
			int[] grays = grayscaleIndex.getGrayscaleValues();
			// The range comes from the first and last entries and must be taken before the loop
			// below overwrites them.
			grayscaleIndex.setPixelRange(new PixelRange(applySlopeAndIntercept(grays[0]),
					applySlopeAndIntercept(grays[grays.length - 1])));
			// Only the slope scales the offset, so value minus new offset still carries the
			// intercept: offset 1024 with slope 0.5 becomes 512.
			double rescaledOffset = rescaleSlope * grayscaleIndex.getOffset();
			grayscaleIndex.setOffset((int) Math.round(rescaledOffset));
			for (int i = 0; i < grays.length; i++) {
				grays[i] = applySlopeAndIntercept(grays[i]);
			}
		} else {
		    log.warn("unable to perform ModalityLutRescaleTransformation");
		}
		return grayscaleIndex;
	}

    /**
     * apply slope and intercept
     *
     * @param gray  int
     * @return int
     */
	private int applySlopeAndIntercept(int gray) {
		return applySlopeAndIntercept(gray, rescaleSlope, rescaleIntercept);
	}

    /**
     * Apply slope and intercept
     *
     * @param gray              int
     * @param rescaleSlope      double
     * @param rescaleIntercept  double
     * @return int
     */
	public static int applySlopeAndIntercept(int gray, double rescaleSlope, double rescaleIntercept) {
		// The cast truncates toward zero: 7 * 0.5 gives 3, and -7 * 0.5 gives -3.
		return (int) ((double) gray * rescaleSlope + rescaleIntercept);
	}

    /**
     * Reverse apply slope and intercept
     *
     * @param gray              int
     * @param rescaleSlope      double
     * @param rescaleIntercept  double
     * @return int
     */
	public static int reverseApplySlopeAndIntercept(int gray, double rescaleSlope, double rescaleIntercept) {
		// Inverse of applySlopeAndIntercept: gray 40, intercept -1024, slope 2 give 532.
		return (int) (((double) gray - rescaleIntercept) / rescaleSlope);
	}

}
