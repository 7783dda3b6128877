/*
 * Multi C-FIND handler whose methods do nothing, so subclasses override only the response kinds
 * they need.
 */
package com.garberex.dicom.scu;

public class BasicMultiCFindSCUHandler implements MultiCFindSCUHandler {

    public void pendingResponse(CFindItemResult itemResult) {
    }

    public void successResponse(CFindItemResult itemResult) {
    }

    public void failedResponse(CFindItemResult itemResult) {
    }

    public void cancelledResponse(CFindItemResult itemResult) {
    }
}
