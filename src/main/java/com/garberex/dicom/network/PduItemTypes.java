package com.garberex.dicom.network;

/**
 * The PDU type codes.
 */
class PduItemTypes {

    /** Associate Request PDU. */
    static final int TYPE_ASSOCIATE_RQ = 0x01;
    /** Associate Accept PDU. */
    static final int TYPE_ASSOCIATE_AC = 0x02;
    /** Associate Reject PDU. */
    static final int TYPE_ASSOCIATE_RJ = 0x03;
    /** P-Data PDU. */
    static final int TYPE_P_DATA = 0x04;
    /** Release Request PDU. */
    static final int TYPE_RELEASE_RQ = 0x05;
    /** Release Response PDU. */
    static final int TYPE_RELEASE_RP = 0x06;
    /** Abort PDU. */
    static final int TYPE_ABORT = 0x07;
}
