/*
 * Multi C-STORE progress listener with empty methods; it never vetoes a store and ignores byte
 * counts, so subclasses override only what they need.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;

public class BasicMultiCStoreProgressListener 
    implements MultiCStoreProgressListener {

    @Override
    public void itemWillStore(AssociationItem associationItem, 
                              DicomObject dataset) 
        throws StoreContinueVetoException {
        
    }

    @Override
    public void itemStored(CStoreItemResult storeItemResult) 
        throws StoreContinueVetoException {
        
    }

    @Override
    public void bytesSent(long numberOfBytesSent) {
    }

    @Override
    public void bytesTotal(long totalNumberOfBytes) {
    }

}
