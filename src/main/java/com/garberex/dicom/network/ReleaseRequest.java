package com.garberex.dicom.network;

/**
 * Represents a release request message.
 *
 * @see ReleaseResponse
 */
public class ReleaseRequest implements PduMessage, ULServiceMessage
{

    /**
     * PDU type 5, while getMessageType returns the separate code 1005.
     */
    public int getType()
    {
        return 5;
    }

    public int getMessageType()
    {
        return 1005;
    }
}
