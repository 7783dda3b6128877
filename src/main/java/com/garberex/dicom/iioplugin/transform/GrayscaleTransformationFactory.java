/*
 * Builds and runs the grayscale display pipeline of an image. addTransformations reads DICOM
 * header values and stores up to three stages on the RenderableImage: a modality stage, a VOI
 * stage and a MONOCHROME1 inversion. applyTransformations later runs the stored stages in that
 * fixed order on the image's GrayscaleIndex, feeding each stage the previous result, and writes
 * the final index back. A stage left null is skipped. Building the VOI stage can rewrite the
 * image's pixel range, so addTransformations has to run before applyTransformations.
 */
package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex.PixelRange;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.impl.AutoWindowTransformation;
import com.garberex.dicom.iioplugin.transform.impl.ModalityLutLookupTransformation;
import com.garberex.dicom.iioplugin.transform.impl.ModalityLutRescaleTransformation;
import com.garberex.dicom.iioplugin.transform.impl.Monochrome1Transformation;
import com.garberex.dicom.iioplugin.transform.impl.VoiLutLookupTransformation;
import com.garberex.dicom.iioplugin.transform.impl.VoiLutWindowTransformation;
import com.garberex.log.JdtLogger;

public class GrayscaleTransformationFactory {

	/** logger */
	private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(GrayscaleTransformationFactory.class);

    /**
     * Add Transformations
     *
     * @param renderableImage   RenderableImage
     * @param dicomImageObject  DicomImageObject
     * @throws DicomException   DicomException
     */
	public static void addTransformations(RenderableImage renderableImage, DicomImageObject dicomImageObject) throws DicomException {
		// Only the two grayscale photometric interpretations get stages here; for any other
		// interpretation nothing is set.
		if ((dicomImageObject.getPhotometricInterpretation() == PhotometricInterpretation.MONOCHROME1) || (dicomImageObject.getPhotometricInterpretation() == PhotometricInterpretation.MONOCHROME2)) {
			renderableImage.setModalityLutTransformation(createModalityLutTransformation(dicomImageObject));
			// This reads the renderableImage's grayscale index, and for MR, XA, XRF and PT it can
			// overwrite that index's pixel range, so the index must already exist when this runs.
			renderableImage.setVoiLutTransformation(createVoiLutTransformation(renderableImage, dicomImageObject));
			renderableImage.setMonochrome1Transformation(createMonochrome1Transformation(dicomImageObject));
		}
	}

    /**
     * Apply transformations
     *
     * @param inputImage            RenderableImage
     * @param autoWindowLevel       boolean
     * @return RenderableImage      applied RenderableImage
     */
    public static RenderableImage applyTransformations (RenderableImage inputImage, boolean autoWindowLevel) {

        // No copy is made: the input image is updated in place and the same object is returned.
        RenderableImage outputImage = inputImage;
        GrayscaleIndex grayscaleIndex = inputImage.getGrayscaleIndex();

        // apply ModalityLutTransformation
        if (outputImage.getModalityLutTransformation() != null) {
            log.info("apply " + outputImage.getModalityLutTransformation().getClass().getName() + " ...");
            grayscaleIndex = outputImage.getModalityLutTransformation().transform(grayscaleIndex);
        }

        // apply VoiLutTransformation
        if (outputImage.getVoiLutTransformation() != null) {
            // When auto windowing is off, an AutoWindowTransformation is not run, and the modality
            // output goes straight to the inversion stage.
            if (!autoWindowLevel && outputImage.getVoiLutTransformation() instanceof AutoWindowTransformation) {
                log.info("skipping " + outputImage.getVoiLutTransformation().getClass().getName() + " ...");
            } else {
                log.info("apply " + outputImage.getVoiLutTransformation().getClass().getName() + " ...");
                grayscaleIndex = outputImage.getVoiLutTransformation().transform(grayscaleIndex);
            }
        }

        // apply Monochrome1
        if (outputImage.getMonochrome1Transformation() != null) {
            log.info("apply " + outputImage.getMonochrome1Transformation().getClass().getName() + " ...");
            grayscaleIndex = outputImage.getMonochrome1Transformation().transform(grayscaleIndex);
        }

        outputImage.setGrayscaleIndex(grayscaleIndex);

        return outputImage;
    }

	private static GrayscaleTransformation createMonochrome1Transformation(DicomImageObject dicomImageObject)
			throws DicomException {
		// MONOCHROME2 gets null, which applyTransformations skips, so only MONOCHROME1 images are
		// inverted.
		if (dicomImageObject.getPhotometricInterpretation() == PhotometricInterpretation.MONOCHROME1) {
			return new Monochrome1Transformation();
		} else {
			return null;
		}
	}

	private static GrayscaleTransformation createModalityLutTransformation(DicomImageObject dicomImageObject)
			throws DicomException {
		try {
			// -> EXACT order of conditionals!!!
			Double rescaleSlope = dicomImageObject.getRescaleSlope();
			Double rescaleIntercept = dicomImageObject.getRescaleIntercept();
			LUT modalityLUT = dicomImageObject.getModalityLUT();
			// Slope and intercept take precedence over a modality LUT. For the four listed
			// modalities the result is null even when a LUT is present, because the LUT branch is
			// never reached.
			if ((rescaleSlope != null) && (rescaleIntercept != null)) {
				String modality = dicomImageObject.getModality();
				// RescaleSlope/Intercept is ignored for MR, XA, XRF and PT
				if ("MR".equals(modality) || "XA".equals(modality) || "XRF".equals(modality) || "PT".equals(modality)) {
					log.info("ignoring rescale slope/intercept for modality " + modality);
					return null;
				} else {
					// Example: with slope 1 and intercept -1024, a stored value of 1024 becomes 0.
					return new ModalityLutRescaleTransformation(rescaleSlope, rescaleIntercept);
				}
			} else if (modalityLUT == null) {
				return null;
			} else {
				return new ModalityLutLookupTransformation(modalityLUT);
			}
		} catch (Exception e) {
			// Any exception while reading the header or building the stage gives null, so the
			// modality stage is skipped instead of the image failing.
			log.warn("Error while constructing ModalityLUT transformation", e);
			return null;
		}
	}

	private static GrayscaleTransformation createVoiLutTransformation(RenderableImage renderableImage,
			DicomImageObject dicomImageObject) throws DicomException {
		try {
			// -> EXACT order of conditionals!!!
			Double windowCenter = dicomImageObject.getWindowCenter();
			Double windowWidth = dicomImageObject.getWindowWidth();
			LUT voiLUT = dicomImageObject.getVoiLUT();
			// The order of precedence is explicit window center and width first, then a VOI LUT,
			// then auto windowing.
			if ((windowCenter != null) && (windowWidth != null)) {
				// the modality LUT is skipped for these modalities, so the
				// windowcenter/width is mapped back through slope/intercept
				String modality = dicomImageObject.getModality();
				if ("MR".equals(modality) || "XA".equals(modality) || "XRF".equals(modality) || "PT".equals(modality)) {
					Double rescaleSlope = dicomImageObject.getRescaleSlope();
					Double rescaleIntercept = dicomImageObject.getRescaleIntercept();
					if ((rescaleSlope != null) && (rescaleIntercept != null)) {
						// invert from rescaleslope/intercept
						windowWidth = windowWidth / rescaleSlope;
						// Example: center 40 and width 400 with slope 2 and intercept -1024 become
						// width 200 and center (40 + 1024) / 2 = 532, in stored pixel units.
						windowCenter = (windowCenter - rescaleIntercept) / rescaleSlope;
						// The first and last index entries are taken as the range ends and mapped
						// back through the same inverse. With slope 2 and intercept -1024, an
						// entry of 0 becomes 512.
						int[] grays = renderableImage.getGrayscaleIndex().getGrayscaleValues();
						PixelRange newPixelRange = new PixelRange(ModalityLutRescaleTransformation
								.reverseApplySlopeAndIntercept(grays[0], rescaleSlope, rescaleIntercept),
								ModalityLutRescaleTransformation.reverseApplySlopeAndIntercept(grays[grays.length - 1],
										rescaleSlope, rescaleIntercept));
						renderableImage.getGrayscaleIndex().setPixelRange(newPixelRange);
						log.info("reversed windowcenter/windowwidth for  " + modality + " to " + windowCenter + "/"
								+ windowWidth + " based on slope/intercept");
					}
				}
				// For the four modalities without slope and intercept, the header window is used
				// unchanged.
				return new VoiLutWindowTransformation(windowCenter, windowWidth);
			} else if (voiLUT != null) {
				return new VoiLutLookupTransformation(voiLUT);
			} else {
				// The window is not computed here; the transformation keeps the image and scans
				// its pixels only when transform runs.
				return new AutoWindowTransformation(renderableImage);
			}
		} catch (Exception e) {
			// A failure here leaves the VOI stage null, so applyTransformations skips windowing
			// altogether.
			log.warn("Error while constructing VoiLUT transformation", e);
			return null;
		}
	}

}
