/*
 * Receives each C-MOVE response as it arrives during a move.
 */
package com.garberex.dicom.scu;

public interface MultiCMoveSCUHandler {
	
	void onResponseReceived(CMoveItemResponse response);
	
}
