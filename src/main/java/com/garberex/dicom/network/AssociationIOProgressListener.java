package com.garberex.dicom.network;

/** 
 * Interface which can be implemented and registered to the {@link AssociationIO}
 * class. During the sending of Dimses the class which implements this interface
 * will be notified of the number of dataset bytes sent so far.
*/
public interface AssociationIOProgressListener {

	/**
	 * Will be invoked when while writing data bytes. The value of <code>bytesSent</code> is
	 * the number of data bytes written to the network since the previous call. 
	 * 
	 * @param bytesSent	The number of dataset bytes written since the previous call.
	 */
	void dataBytesSent(long bytesSent);
	
}
