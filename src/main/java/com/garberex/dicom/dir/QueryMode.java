package com.garberex.dicom.dir;

/**
 * How a value of a chosen element matches the search pattern of a query.
 */
public interface QueryMode {

  /** value may be null. */
  boolean match(String value, String pattern);
}
