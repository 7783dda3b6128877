package com.garberex.dicom.scu.impl;

import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.AssociationRequest;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.dicom.scu.SOPClassExtendedNegotiation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class that represents association request.
 * Implements all neded properties.
 */
public class BasicAssociationRequest implements AssociationRequest
{

    /**
     * Keyed by the abstract and transfer syntax UID values. Insertion order is kept, so
     * renumbering follows the order of adding. Adding the same pair again replaces the context in
     * its old position.
     */
    protected Map presentationContexts = new LinkedHashMap();

    /**
     * One negotiation per SOP class; a later add for the same class replaces the earlier one.
     */
    protected Map<SOPClassUID, SOPClassExtendedNegotiation> extendedNegotiations = new HashMap<SOPClassUID, SOPClassExtendedNegotiation>();

    /**
     * May hold duplicates; removing an item drops only its first equal occurrence.
     */
    protected List associationItems = new ArrayList();

    /**
     * Creates an empty Association request.
     */
    public BasicAssociationRequest()
    {

    }

    /**
     * Copy constructor. Copies only Presentation Contexts and association Items.
     * @param toCopy
     */
    protected BasicAssociationRequest(AssociationRequest toCopy)
    {
        // Stores the same context and item objects, not copies; extended negotiations are not
        // carried over.
        SCUPresentationContext[] presentationContextArray = toCopy.getPresentationContexts();
        for(int i = 0; i < presentationContextArray.length; i++)
        {
            addPresentationContext(presentationContextArray[i]);
        }

        AssociationItem[] associationItemArray = toCopy.getAssociationItems();
        for(int i = 0; i < associationItemArray.length; i++)
        {
            addAssociationItem(associationItemArray[i]);
        }
    }

    /**
     * Returns presentation contexts.
     * @return Presentation contexts.
     */
    public SCUPresentationContext[] getPresentationContexts()
    {
        return (SCUPresentationContext[]) presentationContexts.values().toArray(new SCUPresentationContext[presentationContexts.size()]);
    }

    /**
     * Adds presentation context to association request.
     * @param presentationContext Presentation context to add
     */
    public void addPresentationContext(SCUPresentationContext presentationContext)
    {
        presentationContexts.put(new PCKey(presentationContext.getAbstractSyntax(), presentationContext.getTransferSyntax()), presentationContext);
    }

    /**
     * Returns extended negotiations.
     * @return Extended negotiations.
     */
    public SOPClassExtendedNegotiation[] getExtendedNegotiations()
    {
        return extendedNegotiations.values().toArray(new SOPClassExtendedNegotiation[extendedNegotiations.size()]);
    }

    /**
     * Adds extended negotiation to association request.
     * @param sopClassExtendedNegotiation
     */
    public void addExtendedNegotiation(SOPClassExtendedNegotiation sopClassExtendedNegotiation)
    {
        extendedNegotiations.put(sopClassExtendedNegotiation.getSOPClassUID(), sopClassExtendedNegotiation);
    }

    /**
     * Returns next avaiable id for presentation context.
     * @return Next avaiable id for presentation context.
     */
    public int nextId()
    {
        // Context IDs are odd: with 0, 1 or 2 contexts this gives 1, 3 or 5. Call it before adding
        // the new context. Re-adding an existing pair does not grow the map, so the returned ID
        // can repeat.
        return (presentationContexts.size() * 2) + 1;
    }

    /**
     * Returns a presentation context which used given abstract StorageSOPClassUID and TransferSyntaxUID.
     * Returns null if such abstract StorageSOPClassUID and TransferSyntaxUID pair is unavaiable.
     * @param abstractSyntax a SOPClassUID
     * @param transferSyntax a TransferSyntaxUID
     * @return Matched presentation context.
     */
    public SCUPresentationContext findPresentationContext(SOPClassUID abstractSyntax, TransferSyntaxUID transferSyntax)
    {
        return (SCUPresentationContext) presentationContexts.get(new PCKey(abstractSyntax, transferSyntax));
    }

    /**
     * Returns proposed association items
     * @return Proposed association ites
     */
    public AssociationItem[] getAssociationItems()
    {
        return (AssociationItem[]) associationItems.toArray(new AssociationItem[associationItems.size()]);
    }

    /**
     * Registers one more item to transfer with association request.
     * @param associationItem
     */
    public void addAssociationItem(AssociationItem associationItem)
    {
        associationItems.add(associationItem);
    }

    /**
     * Removes SCUPresentationContext and association item by given AssociationItem.
     * @param associationItem
     */
    public void removeAssociationItem(AssociationItem associationItem)
    {
        if(! associationItems.contains(associationItem))
        {
            return;
        }

        associationItems.remove(associationItem);

        // An item without a context leaves nothing else to clean up.
        SCUPresentationContext pc = associationItem.getPresentationContext();
        if(pc == null)
        {
            return;
        }

        //check if this pc is used by other association items
        boolean pcStillUsed = false;
        Iterator it = associationItems.iterator();
        while(it.hasNext())
        {
            AssociationItem ai = (AssociationItem) it.next();
            // Matching uses equals, so an equal but distinct context still counts as in use.
            if(pc.equals(ai.getPresentationContext()))
            {
                pcStillUsed = true;
                break;
            }
        }

        if(! pcStillUsed)
        {
            // A context is dropped only when no remaining item refers to it.
            presentationContexts.remove(new PCKey(pc.getAbstractSyntax(), pc.getTransferSyntax()));

            //re-number present presentation contexts
            int id = 1;
            Iterator it1 = presentationContexts.values().iterator();
            while(it1.hasNext())
            {
                ((BasicSCUPresentationContext) it1.next()).setPresentationContextId(id);
                id += 2;
            }
        }
    }

    /**
     * Compares UID string values, so distinct UID objects with equal values match. Both UIDs must
     * be non-null because the constructor reads them.
     */
    private class PCKey
    {

        private String ts;
        private String as;

        private PCKey(SOPClassUID as, TransferSyntaxUID ts)
        {
            this.ts = ts.getValue();
            this.as = as.getValue();
        }

        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            if((o == null) || (getClass() != o.getClass()))
            {
                return false;
            }

            PCKey pcKey = (PCKey) o;

            if(!as.equals(pcKey.as))
            {
                return false;
            }
            if(!ts.equals(pcKey.ts))
            {
                return false;
            }

            return true;
        }

        public int hashCode()
        {
            int result = ts.hashCode();
            result = 31 * result + as.hashCode();
            return result;
        }
    }

}
