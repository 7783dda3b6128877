/*
 * Encodes and decodes the fixed 10-byte release request PDU: type 0x05, one reserved byte, a
 * 4-byte length field holding 4, then four reserved bytes. decode checks only the declared length.
 */
package com.garberex.dicom.network;

class ReleaseRequestCodec implements PduCodec {

    protected ReleaseRequestCodec() {
    }
    
    public void encode(PduMessage message, PduBuffer buffer) throws PduException  {
        if (message.getType() == PduItemTypes.TYPE_RELEASE_RQ && message instanceof ReleaseRequest) {
            // The array length equals 6 plus the encoded length of 4, which is 10, so it passes
            // setBuffer's size check.
            buffer.setBuffer(new byte[] {
                0x05, // PDU-type
                0x00, // reserved
                0x00, 0x00, 0x00, 0x04, // PDU length
                0x00, 0x00, 0x00, 0x00});   // reserved
        }
        else {
            throw new PduException("class " + getClass().getName()+ " can only format release request PDU");
        }
    }
    
    public PduMessage decode(PduBuffer buffer) throws PduException {
        // getPduLength includes the 6-byte header, so subtracting 6 gives back the length field,
        // and any value other than 4 is rejected.
        int pduLength = buffer.getPduLength() - 6;
        if (pduLength != 4)
            throw new PduException("Incorrect pdu length " + pduLength + "for release request , should be 4");
        return new ReleaseRequest();
    }

}
