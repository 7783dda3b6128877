/*
 * Decodes a P-DATA-TF PDU into a list of PresentationDataValue descriptors that record offsets
 * into the buffer instead of copying the fragments. Parsing starts after the 6-byte PDU header.
 * Each PDV has a 4-byte big-endian length, a context id byte and a control byte, in which bit 0x01
 * marks a command and bit 0x02 the last fragment. The PDV lengths must tile the PDU exactly, or a
 * PduException is thrown. encode throws UnsupportedOperationException.
 */
package com.garberex.dicom.network;

import java.util.ArrayList;

class PDataTFCodec implements PduCodec {

    protected PDataTFCodec() {
    }
    
    public void encode(PduMessage message, PduBuffer buffer) throws PduException {
        throw new UnsupportedOperationException("method not implemented");
    }
    
    public PduMessage decode(PduBuffer buffer) throws PduException {
        byte[] data = buffer.getBuffer();
        int pduLength = buffer.getPduLength();
        
        int pos = 6;
        ArrayList pdvs = new ArrayList();
        while (pos < pduLength) {
            // With fewer than 6 bytes left there is no room for a PDV's length field, context id
            // and control byte.
            if (pduLength - pos < 6) {
                throw new PduException("length of PDataTF pdu inconsistent with lengths of contained PDVs");
            }
            PDataTfPdu.PresentationDataValue pdv = new PDataTfPdu.PresentationDataValue();
            pdv.offset = pos;
            pdv.length = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            // The PDV length counts the context id and control byte, so it must be at least 2, and
            // it must not run past the end of the PDU; for example, with pduLength 20 and pos 6
            // the largest allowed value is 20 - 6 - 4 = 10.
            if (pdv.length < 2 || pdv.length > pduLength - pos - 4) {
                throw new PduException("length of PDataTF pdu inconsistent with lengths of contained PDVs");
            }
            pdv.contextId = data[pos + 4] & 0xff;
            pdv.command = (data[pos + 5] & 0x01) != 0;
            pdv.last = (data[pos + 5] & 0x02) != 0;
            pdvs.add(pdv);
            // Skipping the 4-byte length field plus the PDV length, which already includes the two
            // header bytes, lands on the next PDV.
            pos += 4 + pdv.length;
        }
        if (pos != pduLength) {
            throw new PduException("length of PDataTF pdu inconsistent with lengths of contained PDVs");
        }
        return new PDataTfPdu(pdvs);
    }

}
