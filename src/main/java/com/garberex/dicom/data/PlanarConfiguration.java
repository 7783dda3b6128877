package com.garberex.dicom.data;

/**
 * The values of Planar Configuration (0028,0006). There is one instance per value, so instances
 * are compared with ==.
 */
public class PlanarConfiguration {

	/** R1G1B1 R2G2B2 ... */
	public static final PlanarConfiguration COLOR_BY_PIXEL = new PlanarConfiguration(0);

	/** R1R2R3 ... G1G2G3 ... B1B2B3 ... */
	public static final PlanarConfiguration COLOR_BY_PLANE = new PlanarConfiguration(1);

	private int value;

	private PlanarConfiguration(int value) {
		this.value = value;
	}

	/**
	 * Returns the PlanarConfiguration for the given DICOM value, or null for an unknown one.
	 */
	public static PlanarConfiguration get(int value) {
		switch (value) {
		case 0:
			return COLOR_BY_PIXEL;
		case 1:
			return COLOR_BY_PLANE;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return "PlanarConfiguration [" + value + "]";
	}
}
