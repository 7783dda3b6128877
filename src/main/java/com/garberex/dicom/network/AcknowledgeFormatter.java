package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Codec for associate acknowledge PDUs; every failure surfaces as a PduException.
 */
class AcknowledgeFormatter implements PduCodec {

    /**
     * Default constructor.
     */
    protected AcknowledgeFormatter() {
    }

    /**
     * Encodes a <code>PduMessage</code> into an associate accept
     * <code>PduBuffer</code>. If the encodeable does not represent an associate
     * acknowledgment then a <code>PduException</code> is thrown.
     * 
     * @param thePdu The <code>PduMessage</code> to be encoded.
     * @exception PduException Thrown if the encodeable is not an associate
     *                reponse or cannot be encoded due to some problem.
     */
    public void encode (PduMessage thePdu, PduBuffer theBuffer)
    throws PduException {

        // Both the type code 2 and the Acknowledge class are required; a message matching only one
        // of them is rejected.
        if (thePdu.getType() == PduItemTypes.TYPE_ASSOCIATE_AC
                && thePdu instanceof Acknowledge) {
            try {
                AcknowledgeCodec codec =
                    new AcknowledgeCodec((Acknowledge)thePdu);
                ByteArrayOutputStream out =
                    new ByteArrayOutputStream(codec.getEncodedLength());
                codec.writeTo(out);
                theBuffer.setBuffer(out.toByteArray());
            } catch (IllegalValueException e) {
                throw new PduException(e);
            } catch (IOException e) {
                throw new PduException(e);
            }
        } else {
            throw new PduException("class " + this.getClass().getName()
                    + " can only format Associate Acknowledge PDU");
        }

    }

    /**
     * Creates a <code>PduMessage</code> from the given byte array. The byte
     * array should contain an associate acknowledgement PDU delimited by the PDU
     * header. If the PDU written in the array is not well-formed then a
     * <code>PduException</code> is thrown.
     * 
     * @return PduMessage The <code>PduMessage</code> represented in the
     *         <code>PduBuffer</code>.
     * @exception PduException Thrown if the associate accept PDU cannot
     *                be read properly.
     */
    public PduMessage decode (PduBuffer theBuffer) throws PduException {
        AcknowledgeCodec codec = new AcknowledgeCodec();
        try {
            // Only the first getPduLength() bytes are decoded; anything past them in the buffer is
            // ignored.
            ByteArrayInputStream in = new ByteArrayInputStream(theBuffer
                    .getBuffer(), 0, theBuffer.getPduLength());
            codec.readFrom(in);
            in.close();
            return codec.getAcknowledge();
        } catch (IllegalValueException e) {
            throw new PduException(e);
        } catch (UnknownUIDException e) {
            throw new PduException(e);
        } catch (IOException e) {
            throw new PduException(e);
        }
    }

}
