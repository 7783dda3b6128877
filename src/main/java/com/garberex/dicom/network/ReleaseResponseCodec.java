/*
 * Handles the release-response PDU, which carries no fields. encode writes a fixed 10-byte buffer,
 * and decode checks only the length.
 */
package com.garberex.dicom.network;

class ReleaseResponseCodec implements PduCodec
    {
    protected ReleaseResponseCodec()
        {
        }

    public void encode(PduMessage responseMessage, PduBuffer pdu) throws PduException
        {
        if ((responseMessage.getType() == PduItemTypes.TYPE_RELEASE_RP)
            && (responseMessage instanceof ReleaseResponse))
            {

            // The bytes are type 0x06, a reserved byte, the big-endian length 4, then four
            // reserved zero bytes.
            pdu.setBuffer(new byte[]
                {
                    0x06, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00,
                });

            }
        else
            {
            throw new PduException(
                "class "
                    + this.getClass().getName()
                    + " can only format release response PDU");
            }
        }

    public PduMessage decode(PduBuffer pdu) throws PduException
        {
        // The 6 header bytes are left out of the count. A 10-byte PDU gives 4 and passes, while a
        // 12-byte PDU gives 6 and is rejected.
        int plen = pdu.getPduLength() - 6;

        if (plen != 4)
            {
            throw new PduException(
                "Incorrect pdu length "
                    + plen
                    + "for release response , should be 4");
            }

        return new ReleaseResponse();
        }
    }
