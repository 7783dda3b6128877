/*
 * Proposed association: presentation contexts, extended negotiations and the items to send, from
 * which items can be removed.
 */
package com.garberex.dicom.scu;

public interface AssociationRequest {
    SCUPresentationContext[] getPresentationContexts();
    SOPClassExtendedNegotiation[] getExtendedNegotiations();
    AssociationItem[] getAssociationItems();
    void removeAssociationItem(AssociationItem associationItem);
}
