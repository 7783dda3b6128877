/*
 * Read-only view of one presentation context: its ID, abstract syntax, transfer syntax, acceptance
 * flag and result code.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;

/**
 * Represents a presentation context. 
 */
public interface SCUPresentationContext {
	
	public int getPresentationContextId();
	
	public SOPClassUID getAbstractSyntax();
	
	public TransferSyntaxUID getTransferSyntax();
	
	public boolean isAccepted();
	
	public int getResult();
	
	
}
