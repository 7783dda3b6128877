/*
 * Builds the outcome of an association negotiation by copying the request's presentation contexts
 * and association items. It then stamps each context with the result that the peer's Acknowledge
 * reports for the same presentation context id. Extended negotiations are rebuilt as fresh objects
 * of the request's own classes, filled from the matching acknowledge data when the peer returned
 * any. Unlike the request, this result keeps its presentation contexts and their ids unchanged
 * when items are removed.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.ExtendedNegotiation;
import com.garberex.dicom.network.PresentationContext;
import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.AssociationRequest;
import com.garberex.dicom.scu.AssociationResult;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.dicom.scu.SOPClassExtendedNegotiation;

import java.util.Iterator;

/**
 * A base class that represents association result.
 * Implements all neded properties.
 */
public class BasicAssociationResult extends BasicAssociationRequest implements AssociationResult
{

    /**
     * Creates result object
     * @param associationRequest - original association request
     * @param ack - acknowledge
     */
    public BasicAssociationResult(AssociationRequest associationRequest, Acknowledge ack)
    {
        // Must run first, because updatePresentationContexts walks the contexts that this copy
        // puts in place.
        super(associationRequest);

        updatePresentationContexts(ack);

        // Extended negotiations are read from the original request, because the copy constructor
        // does not carry them over and the inherited map starts empty.
        updateExtendedNegotiations(associationRequest.getExtendedNegotiations(),ack);
    }

    /**
     * Updates presentation contexts.
     * @param ack Acknowledge
     */
    private void updatePresentationContexts(Acknowledge ack)
    {
        // The cast requires every context to be a BasicSCUPresentationContext, the type that has
        // setResult. Matching is by presentation context id, so these ids must be the ones the
        // request sent.
        Iterator it =  presentationContexts.values().iterator();
        while(it.hasNext())
        {
            BasicSCUPresentationContext presentationContext = (BasicSCUPresentationContext) it.next();
            int pcid = presentationContext.getPresentationContextId();

            PresentationContext ackPresentationContext = ack.findPresentationContext(pcid);
            presentationContext.setResult(ackPresentationContext.getResult());
        }
    }

    /**
     * Updates result extended negotiations.
     * @param requestExtendedNegotiations
     * @param ack - acknowledge
     */
    private void updateExtendedNegotiations(SOPClassExtendedNegotiation[] requestExtendedNegotiations, Acknowledge ack)
    {
        for (int i = 0; i < requestExtendedNegotiations.length; i++)
        {
            // A new object of the request item's concrete class is created through its no-argument
            // constructor. For the following cast to work, that class must extend
            // BasicExtendedNegotiation. The SOP class UID is then copied across.
            SOPClassExtendedNegotiation returnedSOPClassExtendedNegotiation = createNewInstance(requestExtendedNegotiations[i]);
            ((BasicExtendedNegotiation)returnedSOPClassExtendedNegotiation).setSOPClassUID(requestExtendedNegotiations[i].getSOPClassUID());
            ExtendedNegotiation returnedExtendedNegotation = findExtendedNegotiation(ack, requestExtendedNegotiations[i].getSOPClassUID());
            // When the peer returned nothing for this SOP class, fromBytes is not called, and the
            // object keeps whatever state its no-argument constructor gave it.
            if (returnedExtendedNegotation != null)
            {
                returnedSOPClassExtendedNegotiation.fromBytes(returnedExtendedNegotation.getData());
            }
            // The map is keyed by SOP class UID, so getExtendedNegotiations on this result returns
            // the peer's answers rather than the proposals.
            extendedNegotiations.put(requestExtendedNegotiations[i].getSOPClassUID(), returnedSOPClassExtendedNegotiation);
        }
    }

    private ExtendedNegotiation findExtendedNegotiation(Acknowledge ack,SOPClassUID sopClassUID)
    {
        // Linear scan that returns the first acknowledge item whose abstract syntax equals the
        // UID, or null when none matches.
        for (int i=0 ; i< ack.getExtendedNegotiations().length; i++)
        {
            if (sopClassUID.equals(ack.getExtendedNegotiations()[i].getAbstractSyntax()))
            {
                return ack.getExtendedNegotiations()[i];
            }
        }
        return null;
    }

    private SOPClassExtendedNegotiation createNewInstance(SOPClassExtendedNegotiation sopClassExtendedNegotiation)
    {
        try
        {
            // Class.newInstance needs an accessible no-argument constructor. Any failure is
            // rethrown as an AssertionError instead of a checked exception.
            return sopClassExtendedNegotiation.getClass().newInstance();
        }
        catch(Exception ex)
        {
            throw new AssertionError(ex);
        }
    }

    /**
     * @return Returns true if at least one presentation context has been accepted, false otherwise
     */
    public boolean isAccepted()
    {
        // Returns true at the first accepted context; an empty result, or one where every context
        // was refused, gives false.
        SCUPresentationContext[] presentationContexts = getPresentationContexts();
        for(int i = 0; i < presentationContexts.length; i++)
        {
            if(presentationContexts[i].isAccepted())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the given association item; presentation contexts are kept.
     * @param associationItem
     */
    public void removeAssociationItem(AssociationItem associationItem)
    {
        // Overrides the request's version: the item is removed, but its presentation context stays
        // and no ids are renumbered, so ids remain as the acknowledge reported them.
        associationItems.remove(associationItem);
    }

}
