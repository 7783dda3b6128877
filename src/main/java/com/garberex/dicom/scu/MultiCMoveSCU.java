/*
 * Defines a C-MOVE SCU that sends a move identifier. Priority and a handler are optional
 * overloads. cancelMove stops an ongoing move, and responses reach the handler one by one.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;

import java.io.IOException;

public interface MultiCMoveSCU extends SCU {
	
	public void executeMove(DicomObject dataset) throws IOException, SCUException;
	
	public void executeMove(DicomObject dataset, MultiCMoveSCUHandler handler) throws IOException, SCUException;
	
	/**
	 * @param dataset the move request identifier
	 * @param priority the request priority
	 */
	public void executeMove(DicomObject dataset, int priority) throws IOException, SCUException;
	
	public void executeMove(DicomObject dataset, int priority, MultiCMoveSCUHandler handler) throws IOException, SCUException;
	
	
	
	public void cancelMove() throws IOException, SCUException;
}
