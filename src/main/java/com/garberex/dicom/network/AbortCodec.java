/*
 * Converts between Abort messages and their byte form in a PduBuffer, and leaves the byte layout
 * to AbortPdu in both directions. encode builds an AbortPdu from the message's source and reason,
 * writes it to a memory stream and installs the bytes with setBuffer, which checks the length
 * header. decode parses only the first getPduLength() bytes of the buffer and converts the result
 * with toAbort. Checked exceptions from either path are wrapped in PduException.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class AbortCodec implements PduCodec {

    protected AbortCodec() {
    }
    
    public void encode(PduMessage message, PduBuffer buffer) throws PduException {
        // Both the type code and the runtime class must match, because a matching type code alone
        // would still let the cast below throw ClassCastException.
        if (message.getType() == PduItemTypes.TYPE_ABORT && message instanceof Abort) {
            try {
                Abort abort = (Abort)message;
                AbortPdu abortPdu =  new AbortPdu(abort.getSource(), abort.getReason());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                abortPdu.write(out);
                buffer.setBuffer(out.toByteArray());
            }
            catch (IOException ex) {
                throw new PduException(ex);
            }
        }
        else {
            throw new PduException("class " + getClass().getName()+ " can only format Abort PDU");
        }
    }
    
    public PduMessage decode(PduBuffer buffer) throws PduException {
        AbortPdu abort = new AbortPdu();
        
        try {
            // PduBuffer.read only ever grows its array, so the array can be longer than the
            // current PDU; limiting the stream to the declared length keeps bytes left over from
            // an earlier, longer PDU out of the parse.
            ByteArrayInputStream in = new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.getPduLength());
            abort.read(in);
            in.close();
            return abort.toAbort();
        }
        catch (IllegalValueException ex) {
            throw new PduException(ex);
        }
        catch (IOException ex) {
            throw new PduException(ex);
        }
    }

}
