/*
 * Builds a LUT from tags the caller names, including a segmented data tag, reading the first
 * mapped value as signed for twos-complement pixels.
 */
package com.garberex.dicom.data;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

public class PaletteColorLUT extends LUT {

	public PaletteColorLUT(
			PixelRepresentation pixelRepresentation, 
			DicomObject dicomLutObject, 
			int lutDescriptorTag,
			int lutDataTag, 
			int segmentedLutDataTag) throws DicomException {
		
		super(
				pixelRepresentation == PixelRepresentation.TWOS_COMPLEMENT,
				dicomLutObject,
				lutDescriptorTag, 
				lutDataTag,
				segmentedLutDataTag);
	}

}
