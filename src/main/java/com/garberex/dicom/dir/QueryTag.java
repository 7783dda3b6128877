package com.garberex.dicom.dir;

import com.garberex.dicom.DataElement;

/**
 * Chooses the elements of a directory record that a query looks at.
 */
public interface QueryTag {

  boolean matches(DataElement dataElement);
}
