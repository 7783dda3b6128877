package com.garberex.dicom.network;

/** 
 * Interface which can be implemented and registered to the {@link AssociationIO}
 * class. During the sending of Dimses the class which implements this interface
 * will be notified of the number of dataset bytes sent so far.
*/
public interface AssociationIOProgressListener {

	/**
	 * Will be invoked when while writing data bytes. The value of <code>totalNrSent</code> is
	 * the total number of data bytes so far written to the network. 
	 * 
	 * @param totalNrSent	The total number of dataset bytes so far written.
	 */
	void dataBytesSent(long totalNrSent);
	
}
