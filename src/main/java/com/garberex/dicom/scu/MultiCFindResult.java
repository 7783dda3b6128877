/*
 * Holds the per-item results collected by a multi C-FIND.
 */
package com.garberex.dicom.scu;

public interface MultiCFindResult {
	
  public CFindItemResult[] getResults();
  
}
