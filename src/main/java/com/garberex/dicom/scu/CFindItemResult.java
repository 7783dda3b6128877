/*
 * One C-FIND response: its command, the returned dataset and the status code.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.StatusCode;

public interface CFindItemResult {

    Command       getResponse();
    DicomObject   getDataset();
    StatusCode    getStatusCode();
}
