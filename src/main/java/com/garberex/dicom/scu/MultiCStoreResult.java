package com.garberex.dicom.scu;

/**
 * Outcome of a multi C-STORE: one result per item plus totals.
 */
public interface MultiCStoreResult {
	
	/**
	 * @return the total size stored in bytes
	 */
	public long getTotalSizeStored();
	
	/**
	 * @return the average speed in bytes/sec
	 */
	public double getAverageSpeed();
	
	/**
	 * @param item the identifier of the request item object
	 */	
	public CStoreItemResult getItemResult(AssociationItem item);

	/**
	 * All item results, one per stored item.
	 */
	public CStoreItemResult[] getItemResults();
	
}
