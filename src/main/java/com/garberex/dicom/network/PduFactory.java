/*
 * Maps a PDU type code to its codec, and PduReader uses it to pick the decoder for each PDU it
 * reads.
 */
package com.garberex.dicom.network;

/**
 * Returns the shared codec for a PDU type.
 *
 */
class PduFactory
    {
    /**
     * Each codec is built once and returned to every caller, so one object serves every PDU of its
     * type.
     */
    private static final RequestFormatter associateRequestCodec =
        new RequestFormatter();

    private static final AcknowledgeFormatter associateAcceptCodec =
        new AcknowledgeFormatter();

    private static final AssociateRejectCodec associateRejectCodec =
        new AssociateRejectCodec();

    private static final AbortCodec abortCodec =
        new AbortCodec();

    private static final PDataTFCodec pdataCodec =
        new PDataTFCodec();

    private static final ReleaseRequestCodec releaseRequestCodec =
        new ReleaseRequestCodec();

    private static final ReleaseResponseCodec releaseResponseCodec =
        new ReleaseResponseCodec();

    /**
     * Codes 0x01 to 0x07 each map to one codec. Any other code, such as 0x00 or 0x08, raises
     * PduException instead of returning null.
     */
    public static final PduCodec getCodec(int type) throws PduException
        {
        switch (type)
            {
        case 0x01:
            return associateRequestCodec;

        case 0x02:
            return associateAcceptCodec;

        case 0x03:
            return associateRejectCodec;

        case 0x04:
            return pdataCodec;

        case 0x05:
            return releaseRequestCodec;

        case 0x06:
            return releaseResponseCodec;

        case 0x07:
            return abortCodec;

        default:
            throw new PduException("Unknown pdu type: " + type);
            }
        }
    }
