package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.data.Overlay;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.impl.OverlayTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates transformations for overlays. Detects all overlays for the specified
 * frame and creates {@link OverlayTransformation} objects for them.
 * 
 */
public class OverlayTransformationFactory {
	/**
	 * Create Transformations.
	 * 
	 * @param renderableImage
	 *            {@link RenderableImage}
	 * @param dicomImageObject
	 *            {@link DicomImageObject}
	 * @param frameIndex
	 *            index of the frame for which the transformations are created
	 * @param overlayMask
	 *            bit mask of the overlay groups allowed for rendering
	 * @throws DicomException
	 */
	public static void addTransformations(RenderableImage renderableImage, DicomImageObject dicomImageObject,
			int frameIndex, int overlayMask) throws DicomException {
		Overlay[] overlays = dicomImageObject.getOverlays();
		List<OverlayTransformation> overlayTransformations = new ArrayList<OverlayTransformation>();
		for (Overlay overlay : overlays) {
			// frameIndex 2 with origin 1 selects overlay frame 2; frames before the origin give a
			// negative index and are skipped.
			int overlayIndex = frameIndex - overlay.getImageFrameOrigin() + 1;
			// Overlay groups step by 2 in the low byte: 0x6000 gives bit 0, 0x6002 bit 1, 0x601E
			// bit 15.
			int overlayBit = 1 << ((overlay.getGroup() & 0x00FF) >> 1);
			if ((overlayIndex >= 0) && (overlayIndex < overlay.getNumberOfFramesInOverlay())
					&& (overlayMask & overlayBit) != 0) {
				overlayTransformations.add(
						new OverlayTransformation(overlay, overlayIndex, dicomImageObject.getColumns()));
			}
		}
		// Always an array, empty when no overlay matches the frame and mask.
		renderableImage.setOverlayTransformations(overlayTransformations.toArray(new OverlayTransformation[0]));
	}

}
