package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;

/**
 * Listener for the progress of a multi C-STORE.
 */
public interface MultiCStoreProgressListener {
	
	/**
	 * Called with the item and its dataset just before it is sent.
	 * 
	 * @param item the input, not the result object 
	 * @param dicomObject the corresponding dicom object 
	 * @throws StoreContinueVetoException to veto continuing the store
	 */
	void itemWillStore(AssociationItem item, DicomObject dicomObject) throws StoreContinueVetoException;
	
	/**
	 * Called with the result just after the item was sent.
	 * @param result the result object 
	 * @throws StoreContinueVetoException to veto continuing the store
	 */
	void itemStored(CStoreItemResult result) throws StoreContinueVetoException;
		
	/**
	 * Total number of bytes the store is expected to send.
	 */
	public void bytesTotal(long size);
	
	/**
	 * Number of bytes sent, in the same unit as bytesTotal.
	 */
	public void bytesSent(long size);
	
	
}
