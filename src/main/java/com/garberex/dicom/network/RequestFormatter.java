package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Codec for associate request PDUs; every failure surfaces as a PduException.
 */
class RequestFormatter implements PduCodec {

    /**
     * Default constructor.
     */
    protected RequestFormatter() {
    }

    /**
     * Encodes a <code>PduMessage</code> into an associate request
     * <code>PduBuffer</code>. If the encodeable does not represent an
     * associate requests a <code>PduException</code> is thrown.
     * 
     * @exception PduException Thrown if the encodeable is not an associate
     *                request or cannot be encoded due to some problem.
     */

    public void encode (PduMessage thePdu, PduBuffer theBuffer)
    throws PduException {
        // Both the type code 1 and the Request class are required; a message matching only one of
        // them is rejected.
        if (thePdu.getType() == PduItemTypes.TYPE_ASSOCIATE_RQ && thePdu instanceof Request) {
            try {
                AssociationRequest request = new AssociationRequest((Request)thePdu);
                // Presized to the request's computed length, so the stream does not need to grow.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(request.getLength());
                request.write(baos);
                theBuffer.setBuffer(baos.toByteArray());
            } catch (IllegalValueException e) {
                throw new PduException(e);
            } catch (IOException e) {
                throw new PduException(e);
            }
        } else {
            throw new PduException("class " + this.getClass().getName() + " can only format Associate Requests");
        }

    }

    /**
     * Decodes a byte arrays containing an associate request PDU. If the array
     * does not represent an associate request message or there is some other
     * error a <code>PduException</code> is thrown.
     * 
     * @return PduMessage The <code>PduMessage</code> represented in the byte
     *         array.
     * @exception PduException Thrown if the byte array does not contain a
     *                associate request Pdu or if it cannot be decoded due to
     *                other reasons.
     */
    public PduMessage decode (PduBuffer theBuffer) throws PduException {
        AssociationRequest request = new AssociationRequest();
        try {
            // Only the first getPduLength() bytes are decoded; anything past them in the buffer is
            // ignored.
            ByteArrayInputStream bais = new ByteArrayInputStream(theBuffer.getBuffer(), 0, theBuffer.getPduLength());
            request.read(bais);
            bais.close();
            return request.getRequest();
        } catch (IllegalValueException e) {
            throw new PduException(e);
        } catch (UnknownUIDException e) {
            throw new PduException(e);
        } catch (IOException e) {
            throw new PduException(e);
        }
    }

}
