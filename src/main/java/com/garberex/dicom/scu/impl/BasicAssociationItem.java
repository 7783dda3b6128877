package com.garberex.dicom.scu.impl;

import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.CStoreItemRequest;
import com.garberex.dicom.scu.SCUPresentationContext;

/**
 * An object that represents item from association result.
 * Holds CStoreItemRequest and if it matched some SCUPresentationContext holds that objects too.
 */
public class BasicAssociationItem implements AssociationItem
{

    private CStoreItemRequest cStoreItemRequest;

    /**
     * Null when the request matched no presentation context.
     */
    private SCUPresentationContext presentationContext;

    /**
     * Creates AssociationItem object
     * @param cStoreItemRequest The cStoreItemRequest
     * @param presentationContext The presentation context
     */
    public BasicAssociationItem(CStoreItemRequest cStoreItemRequest, SCUPresentationContext presentationContext)
    {
        this.cStoreItemRequest = cStoreItemRequest;
        this.presentationContext = presentationContext;
    }

    /**
     * @return Returns Store Item Request.
     */
    public CStoreItemRequest getCStoreItemRequest()
    {
        return cStoreItemRequest;
    }

    /**
     * @return Returns presentation context
     */
    public SCUPresentationContext getPresentationContext()
    {
        return presentationContext;
    }

    /**
     * @return Returns true if the item has a presentation context and it is accepted, false otherwise
     */
    public boolean isAccepted()
    {
        // A null context counts as not accepted.
        return (presentationContext != null) && getPresentationContext().isAccepted();
    }

    /**
     * Checks if two AssociationItem objects are equal.
     * Attempts to check by cStoreItemRequest and presentation context properties.
     * @param o Object to check
     * @return Returns true if objects are equal.
     */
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

        BasicAssociationItem that = (BasicAssociationItem) o;

        // cStoreItemRequest must not be null; equals and hashCode dereference it without a check.
        if(!cStoreItemRequest.equals(that.cStoreItemRequest))
        {
            return false;
        }
        // Two null contexts count as equal.
        if((presentationContext != null) ? (!presentationContext.equals(that.presentationContext)) : (that.presentationContext != null))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns hash code.
     * @return Hash code
     */
    public int hashCode()
    {
        int result = cStoreItemRequest.hashCode();
        // Uses the same fields equals compares, so equal items hash equally; a null context adds
        // 0.
        result = 31 * result + (presentationContext != null ? presentationContext.hashCode() : 0);
        return result;
    }
}
