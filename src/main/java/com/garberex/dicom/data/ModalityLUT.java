/*
 * Builds a LUT from the modality LUT tags with no segmented data (tag -1), reading the first
 * mapped value as signed for twos-complement pixels.
 */
package com.garberex.dicom.data;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

public class ModalityLUT extends LUT {
	
	
	public ModalityLUT(DicomObject dicomLutObject,PixelRepresentation pixelRepresentation) throws DicomException {

		
		super(
				pixelRepresentation == PixelRepresentation.TWOS_COMPLEMENT,
				dicomLutObject, 
				2633730, // (0028,3002) LUT Descriptor
				2633734, // (0028,3006) LUT Data
				-1);
	}

	
}
