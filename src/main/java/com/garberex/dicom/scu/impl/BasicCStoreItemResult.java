package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.CStoreItemResult;

public class BasicCStoreItemResult implements CStoreItemResult
{

    private Command storeResponse;

    private AssociationItem associationItem;

    public BasicCStoreItemResult(Command storeResponse, AssociationItem associationItem)
    {
        this.storeResponse = storeResponse;
        this.associationItem = associationItem;
    }

    /**
     * @return Returns result status.
     */
    public int getStatus()
    {
        // -1 marks a status that could not be read.
        try
        {
            // (0000,0900) Status
            return storeResponse.getI(2304);
        }
        catch(DicomException e)
        {
            return -1;
        }
    }

    /**
     * @return Returns true if store response status is 0, false otherwise
     */
    public boolean isSuccess()
    {
        // Any non-zero status, including -1 for an unreadable one, is not a success.
        return getStatus() == 0;
    }

    /**
     * @return Returns C-STORE command.
     */
    public Command getStoreResponse()
    {
        return storeResponse;
    }

    /**
     * @return Returns association item used by this response.
     */
    public AssociationItem getAssociationItem()
    {
        return associationItem;
    }
}
