/*
 * Defines a C-FIND SCU that runs a query dataset. Priority and a handler are optional overloads.
 * An ongoing find can be cancelled, and the extended negotiation returned by the peer is exposed.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;

import java.io.IOException;

public interface MultiCFindSCU extends SCU {
	
	
	public MultiCFindResult executeFind(DicomObject data) throws IOException, SCUException;
	
	public MultiCFindResult executeFind(DicomObject data, MultiCFindSCUHandler handler) throws IOException, SCUException;
	
	public MultiCFindResult executeFind(DicomObject data, int priority) throws IOException, SCUException;
	
	public MultiCFindResult executeFind(DicomObject data, int priority, MultiCFindSCUHandler handler) throws IOException, SCUException;
	
	
	public void cancelFind() throws IOException, SCUException;
	
	public CFindExtendedNegotiation getReturnedCFindExtendedNegotiation();
}
