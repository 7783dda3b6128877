package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream-level association I/O. It turns PDUs into upper-layer service messages and routes DIMSE
 * messages through the negotiated presentation contexts.
 */
public class AssociationIO {
    private InputStream inputStream;
    private PduReader pduReader;
    private PDataReader dimseReader;

    private OutputStream outputStream;
    private PduWriter pduWriter;
    private DimseChunkWriter dimseWriter;
    private int userMaxPduLength = -1;
    private int peerMaxPduLength = -1;
    private boolean writeSeqUndefLength = true;
    private boolean separateDataPdu = true;

    private Acknowledge negotiatedAcknowledge;

    public AssociationIO(InputStream is, OutputStream os) {
        inputStream = is;
        outputStream = os;
        pduReader = new PduReader(inputStream);
        dimseReader = new PDataReader(pduReader);
        pduWriter = new PduWriter(os);
        dimseWriter = new DimseChunkWriter(os);
    }

    public ULServiceMessage read()
                          throws IOException, PduException, 
                                 AbortException, DicomException {

        // A P-DATA PDU can only be resolved after an Acknowledge has been seen. That happens by
        // reading one here or by writing one through write().
        PduMessage msg = pduReader.readPdu();
        // PDU types: 1 associate request, 2 associate acknowledge, 4 P-DATA-TF
        if (msg.getType() == 1) {
            // The peer's maximum PDU size is used for outgoing DIMSE fragments unless the user has
            // set one.
            peerMaxPduLength = ((Request) msg).getMaxPduSize();
        } else if (msg.getType() == 2) {
            peerMaxPduLength = ((Acknowledge) msg).getMaxPduSize();
            negotiatedAcknowledge = (Acknowledge) msg;
        }

        if (msg.getType() != 4) {
            return (ULServiceMessage) msg;
        } else { // PDataTFPdu
            ULServiceMessage dimse = dimseReader.readDimse((PDataTfPdu) msg);

            // Only DIMSE messages (type 1004) may arrive inside P-DATA.
            if (dimse.getMessageType() != 1004) {
                throw new PduException("unexpected pdu received: " +
                                       dimse);
            }

            Dimse dcmse = (Dimse) dimse;
            PresentationContext pc = negotiatedAcknowledge.findPresentationContext(dcmse.getPresentationContextId());

            if (pc == null) {
                throw new PduException("received Dimse refers to unknown presentation context ID: " +
                                       dcmse.getPresentationContextId());
            }

            if (pc.getResult() != 0) {
                throw new PduException("received Dimse refers to presentation context ID with different status than ACCEPTED");
            }

            // The data set is decoded with the transfer syntax accepted for its presentation
            // context.
            dcmse.setDatasetTransferSyntax(pc.getAcceptedTS().getConstant());

            return dcmse;
        }
    }

    public void write(ULServiceMessage message)
               throws IOException, PduException, 
                      DicomException {
        // On the acceptor side, the Acknowledge being sent is the one that later reads and writes
        // are checked against.
        if (message.getMessageType() == 1002) {
            negotiatedAcknowledge = (Acknowledge) message;
        }

        if (message.getMessageType() != 1004) {
            pduWriter.write((PduMessage) message);
        } else { // Dimse
            Dimse dcmse = (Dimse) message;
            PresentationContext pc = negotiatedAcknowledge.findPresentationContext(dcmse.getPresentationContextId());

            if (pc == null) {
                throw new PduException("no presentation context found in Acknowledge with pc id: " +
                                       dcmse.getPresentationContextId());
            }

            if (pc.getResult() != 0) {
                throw new PduException("presentation context specified in Dimse does not have status ACCEPTED");
            }

            // A user-set length takes precedence over the peer's. -1 means the user has not set
            // one.
            int pdusize = (userMaxPduLength == -1) ? peerMaxPduLength
                                                   : userMaxPduLength;

            // A size of 0 is replaced by 0x4000, so fragments are cut at 16384 bytes.
            pdusize = (pdusize == 0) ? 0x4000 : pdusize;

            dimseWriter.write2((Dimse) message, pdusize,
                               writeSeqUndefLength, separateDataPdu,
                               pc.getAcceptedTS().getConstant());
        }
    }

    /**
     * @return true if Dataset goes into a complete separate PDU (default) or false
     *         if DataSet goes into same PDU as command.
     */
    public boolean isSeparateDataPDU() {
        return separateDataPdu;
    }

    /**
     * @param sep if set to true - forces Dimse to go into a separate PDU. If
     *        set to false force combine into one PDU
     */
    public void setSeparateDataPDU(boolean sep) {
        separateDataPdu = sep;
    }

    /**
     * @return whether this object will write DataSets with sequences with
     *         undefined length
     */
    public boolean isWriteSeqUndefLength() {
        return writeSeqUndefLength;
    }

    /**
     * Sets whether DataSets are written with sequences of undefined length.
     */
    public void setWriteSeqUndefLength(boolean flag) {
        writeSeqUndefLength = flag;
    }

    /**
     * @return -1 if max pdu length is not set by user else the value of the pdu
     *         length set by user
     */
    public int getMaxPduLength() {
        return userMaxPduLength;
    }

    /**
     * Sets the maximum PDU length in bytes used when writing a Dimse
     */
    public void setMaxPduLength(int length) {
        // 0 is accepted here, and write() later turns it into 0x4000.
        if (length < 0) {
            throw new IllegalArgumentException("length must be > 0");
        }

        userMaxPduLength = length;
    }
}
