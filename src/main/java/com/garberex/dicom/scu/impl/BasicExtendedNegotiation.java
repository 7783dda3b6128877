/*
 * Base for extended negotiation items that stores the SOP class UID and leaves conversion to and
 * from bytes to subclasses.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.scu.SOPClassExtendedNegotiation;

public abstract class BasicExtendedNegotiation implements SOPClassExtendedNegotiation
{
    private SOPClassUID sopClassUID;

    public BasicExtendedNegotiation(SOPClassUID sopClassUID)
    {
        this.sopClassUID = sopClassUID;
    }

    public SOPClassUID getSOPClassUID()
    {
        return sopClassUID;
    }

    /**
     * BasicAssociationResult calls this to set the UID after creating an instance through a
     * no-argument constructor.
     */
    public void setSOPClassUID(SOPClassUID sopClassUID)
    {
        this.sopClassUID = sopClassUID;
    }

    public abstract byte[] getBytes();

    public abstract void fromBytes(byte[] bytes);
}
