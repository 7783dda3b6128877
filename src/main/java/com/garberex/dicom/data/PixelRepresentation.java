package com.garberex.dicom.data;

/**
 * The values of Pixel Representation (0028,0103). There is one instance per value, so instances
 * are compared with ==.
 */
public class PixelRepresentation {

	public static final PixelRepresentation UNSIGNED_INTEGER = new PixelRepresentation(0);

	public static final PixelRepresentation TWOS_COMPLEMENT = new PixelRepresentation(1);

	private int value;

	private PixelRepresentation(int value) {
		this.value = value;
	}

	/**
	 * Returns the PixelRepresentation for the given DICOM value, or null for an unknown one.
	 */
	public static PixelRepresentation get(int value) {
		switch (value) {
		case 0:
			return UNSIGNED_INTEGER;
		case 1:
			return TWOS_COMPLEMENT;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return "PixelRepresentation [" + value + "]";
	}
}
