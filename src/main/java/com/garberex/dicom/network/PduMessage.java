package com.garberex.dicom.network;

/**
 * Implemented by messages that correspond to PDUs.
 * @see Request
 * @see Response
 */
interface PduMessage 
{
    /** Returns the PDU type of this message. */
    public int getType();
}
