package com.garberex.dicom.data;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

public class VoiLUT extends LUT {

	public VoiLUT(DicomObject dicomLutObject, PixelRepresentation pixelRepresentation) throws DicomException {

		// Read like the modality LUT: the first mapped value is signed only for two's complement
		// pixels, and there is no segmented form.
		super(
				pixelRepresentation == PixelRepresentation.TWOS_COMPLEMENT,
				dicomLutObject,
				2633730, // (0028,3002) LUT Descriptor
				2633734, // (0028,3006) LUT Data
				-1);
	}

}
