/*
 * Receives each C-FIND item result, split by pending, success, failure or cancellation.
 */
package com.garberex.dicom.scu;

public interface MultiCFindSCUHandler {
	
	void pendingResponse(CFindItemResult result);
	
	void successResponse(CFindItemResult result);
	
	void failedResponse(CFindItemResult result);
	
	void cancelledResponse(CFindItemResult result); 
	
}
