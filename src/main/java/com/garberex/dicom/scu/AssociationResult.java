/*
 * Result of association negotiation: whether it was accepted, with the negotiated contexts,
 * extended negotiations and items, which can be removed.
 */
package com.garberex.dicom.scu;

public interface AssociationResult {
    boolean isAccepted();
    SCUPresentationContext[] getPresentationContexts();
    SOPClassExtendedNegotiation[] getExtendedNegotiations();
    AssociationItem[] getAssociationItems();
    void removeAssociationItem(AssociationItem associationItem);
}
