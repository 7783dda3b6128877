/*
 * Converts between Reject messages and the associate-reject PDU bytes, leaving the field layout to
 * RejectPdu in both directions. encode fills the PduBuffer with the ten bytes RejectPdu writes,
 * and decode parses the buffer back into a Reject. Both wrap I/O and value failures in
 * PduException.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class AssociateRejectCodec implements PduCodec
    {
    protected AssociateRejectCodec()
        {
        }

    public void encode(PduMessage msg, PduBuffer pdu) throws PduException
        {
        // The type code and the class are both checked because the cast below needs a Reject, and
        // a matching type code alone does not ensure that.
        if ((msg.getType() == PduItemTypes.TYPE_ASSOCIATE_RJ) && (msg instanceof Reject))
            {
            try
                {
                Reject reject = (Reject) msg;

                RejectPdu rp =
                    new RejectPdu(
                        reject.getResult(),
                        reject.getSource(),
                        reject.getReason());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                rp.write(baos);
                pdu.setBuffer(baos.toByteArray());

                } catch (IOException e)
                {
                throw new PduException(e);
                }
            }
        else
            {
            throw new PduException(
                "class "
                    + this.getClass().getName()
                    + " can only format Associate Reject PDU");
            }

        }

    public PduMessage decode(PduBuffer pdu) throws PduException
        {
        RejectPdu rp = new RejectPdu();

        try
            {
            // Only the first getPduLength() bytes are exposed to RejectPdu, so any bytes past that
            // length in the array are ignored.
            ByteArrayInputStream bais =
                new ByteArrayInputStream(
                    pdu.getBuffer(),
                    0,
                    pdu.getPduLength());
            rp.read(bais);
            bais.close();

            return rp.toReject();

            } catch (IllegalValueException e)
            {
            throw new PduException(e);
            } catch (IOException e)
            {
            throw new PduException(e);
            }
        }
    }
