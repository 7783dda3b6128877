package com.garberex.dicom.network;

/**
 * A message of the DICOM upper layer service, as read from and written to an {@link AssociationIO}.
 */
public interface ULServiceMessage {

    /**
     * Returns the message type: 1001 Request, 1002 Acknowledge, 1003 Reject, 1004 Dimse,
     * 1005 ReleaseRequest, 1006 ReleaseResponse, 1007 Abort.
     */
    public int getMessageType();
}
