/*
 * One planned transfer within an association: the request, its presentation context and whether
 * that context was accepted.
 */
package com.garberex.dicom.scu;

public interface AssociationItem {
    SCUPresentationContext getPresentationContext();
    boolean isAccepted();
    CStoreItemRequest getCStoreItemRequest();
}
