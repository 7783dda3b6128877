package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;

/**
 * Implementations in this package update the given index and return that same instance.
 */
public interface GrayscaleTransformation {
	/**
	 * Transforms grayscale values.
	 * 
	 * @param grayscaleIndex
	 *            {@link GrayscaleIndex}
	 * @return transformed {@link GrayscaleIndex}
	 */
	GrayscaleIndex transform(GrayscaleIndex grayscaleIndex);
}
