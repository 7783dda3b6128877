/*
 * Extended negotiation data for one SOP class, convertible to and from raw bytes.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.SOPClassUID;

public interface SOPClassExtendedNegotiation
{

    public SOPClassUID getSOPClassUID();

    public byte[] getBytes();

    public void fromBytes(byte[] bytes);

}
