package com.garberex.dicom.data;

import java.util.HashMap;
import java.util.Map;

public class PhotometricInterpretation {

	/**
	 * Must stay declared above the constants. Static fields initialise in textual order and each
	 * constructor call puts itself into this map, so otherwise the map would still be null when
	 * the first constant registers.
	 */
	private static Map photometricInterpretations = new HashMap();

	private String dicomRepresentation;

	public static PhotometricInterpretation MONOCHROME1 = new PhotometricInterpretation("MONOCHROME1");

	public static PhotometricInterpretation MONOCHROME2 = new PhotometricInterpretation("MONOCHROME2");

	public static PhotometricInterpretation PALETTE_COLOR = new PhotometricInterpretation("PALETTE COLOR");

	public static PhotometricInterpretation RGB = new PhotometricInterpretation("RGB");

	public static PhotometricInterpretation YBR_FULL = new PhotometricInterpretation("YBR_FULL");

	public static PhotometricInterpretation YBR_FULL_422 = new PhotometricInterpretation("YBR_FULL_422");

	public static PhotometricInterpretation YBR_PARTIAL_422 = new PhotometricInterpretation("YBR_PARTIAL_422");

	public static PhotometricInterpretation YBR_PARTIAL_420 = new PhotometricInterpretation("YBR_PARTIAL_420");

	public static PhotometricInterpretation YBR_ICT = new PhotometricInterpretation("YBR_ICT");

	public static PhotometricInterpretation YBR_RCT = new PhotometricInterpretation("YBR_RCT");

	// All instances are enumerated in static fields. So the constructor
	// is private.
	private PhotometricInterpretation(String dicomRepresentation) 
	{
		this.dicomRepresentation = dicomRepresentation;
		// store all new instances for later lookup
		photometricInterpretations.put(dicomRepresentation.toLowerCase(), this);
	}

	/**
	 * Returns the PhotometricInterpretation for the specified DICOM string
	 * representation of a PhotometricInterpretation.
	 * 
	 * @return the PhotometricInterpretation for the given string representation
	 */
	public static PhotometricInterpretation get(String dicomRepresentation) {
		if (dicomRepresentation == null) {
			return null;
		}
		// Lookup ignores case, so "rgb" and "RGB" both give RGB. Unknown names and null give null.
		return (PhotometricInterpretation) photometricInterpretations.get(dicomRepresentation.toLowerCase());
	}

	@Override
	public String toString() {
		return "PhotometricInterpretation [" + dicomRepresentation + "]";
	}
}
