package com.garberex.dicom.network;

/**
 * Represents a release response message.
 *
 * @see ReleaseRequest
 */
public class ReleaseResponse implements PduMessage, ULServiceMessage
{

    /**
     * PDU type 6, while getMessageType returns the separate code 1006.
     */
    public int getType()
    {
        return 6;
    }

    public int getMessageType()
    {
        return 1006;
    }
}
