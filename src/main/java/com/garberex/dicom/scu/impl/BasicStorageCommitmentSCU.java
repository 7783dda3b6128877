/*
 * Sends storage commitment requests over an association negotiated through BasicSCU.
 * addSCUSpecificDetails proposes only the Storage Commitment Push Model SOP class with implicit VR
 * little endian, so callers run createAssociationRequest and associate, then one or more
 * sendStorageCommitmentRequest calls, and release at the end. Each request lists SOP class and
 * instance UIDs pairwise under one transaction UID and returns whether the peer's response status
 * was zero.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.SOPInstance;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.log.JdtLogger;

import java.util.Collections;
import java.util.List;

/**
 * Default implementation of the storage commitment SCU
 */

public class BasicStorageCommitmentSCU extends BasicSCU {

    private final static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(BasicStorageCommitmentSCU.class);

    public BasicStorageCommitmentSCU(String host, int port, String calledAE, String callingAE) {
        super(host, port, calledAE, callingAE);
    }

    /**
     * Takes the next free id from the request; this is the only context this SCU proposes.
     */
    protected void addSCUSpecificDetails(BasicAssociationRequest associationRequest) {
        associationRequest.addPresentationContext(new BasicSCUPresentationContext(associationRequest.nextId(), SOPClass.StorageCommitmentPushModelUID, TransferSyntax.ImplicitVRLittleEndianUID));
    }

    public boolean sendStorageCommitmentRequest(String transactionUID, String sopClassUID, String sopInstanceUID) throws SCUException {
    	// The single-instance form wraps both UIDs in one-element lists and delegates.
    	return sendStorageCommitmentRequest(transactionUID, Collections.singletonList(sopClassUID), Collections.singletonList(sopInstanceUID));
   	}

    /**
     * The checks run in order: cancelled, associated, equal list sizes, then that the push model
     * context exists in the result and was accepted; each failure throws SCUException before
     * anything is sent.
     */
    public boolean sendStorageCommitmentRequest(String transactionUID, List<String> sopClassUIDs, List<String> sopInstanceUIDs) throws SCUException {
        checkCancelled();
        if (getAssociationResult() == null) throw new SCUException("SCU not associated");
        if (sopClassUIDs.size() != sopInstanceUIDs.size())
        	throw new SCUException("lists op sop classes and sop instances must be of equal size.");

        SCUPresentationContext storageCommitmentPresentationContext = getAssociationResult().findPresentationContext(SOPClass.StorageCommitmentPushModelUID, 
        		TransferSyntax.ImplicitVRLittleEndianUID);
        if (storageCommitmentPresentationContext == null) throw new SCUException("Storage Commitment SOP class was not negotiated");
        if (!storageCommitmentPresentationContext.isAccepted()) throw new SCUException("Storage Commitment SOP class was not accepted by remote AE");

        try {
            // create pdu
            Command storageCommitmentRequestCommand = Command.createNEventReportReq(SCUFactory.getMessageID(), SOPClass.StorageCommitmentPushModel, UID.getUIDEntry(SOPInstance.StorageCommitmentPushModel).getValue(), 0x01, true);
            storageCommitmentRequestCommand = Command.createNActionReq(SCUFactory.getMessageID(), SOPClass.StorageCommitmentPushModel, UID.getUIDEntry(SOPInstance.StorageCommitmentPushModel).getValue(), 0x1, true);
            DicomObject data = new DicomObject();
            // Transaction UID (0008,1195)
            data.setString(0x81195, transactionUID, 0);
            // fills the Referenced SOP Sequence (0008,1199)
            for (int i = 0; i < sopClassUIDs.size(); ++i) {
            	// Item i pairs sopClassUIDs[i] with sopInstanceUIDs[i], which is why the sizes
            	// must match; for example two classes and two instances give two sequence items,
            	// and empty lists give none.
            	DicomObject item = new DicomObject();
            	item.setString(0x081150, sopClassUIDs.get(i), 0); // Referenced SOP Class UID
            	item.setString(0x081155, sopInstanceUIDs.get(i), 0); // Referenced SOP Instance UID
            	data.addSequenceItem(0x81199, item); // Referenced SOP Sequence
            }
            Dimse storageCommitmentRequestDimse = new Dimse(storageCommitmentPresentationContext.getPresentationContextId(), storageCommitmentRequestCommand, data);

            // send pdu
            getAssociationIO().write(storageCommitmentRequestDimse);

            // receive pdu
            ULServiceMessage ulServiceMessage = getAssociationIO().read();

            // Exactly one message is read as the answer; the result is true only for status
            // 0x0000, and any other status returns false rather than throwing.
            if (ulServiceMessage instanceof Dimse) {
                Command storageCommitmentResponse = ((Dimse) ulServiceMessage).getCommand();

                log.debug("storage commitment response status: " + storageCommitmentResponse.getStatus());

                return storageCommitmentResponse.getStatus() == 0x0000;

            } else {
                throw new SCUException("unexpected pdu received: " + ulServiceMessage.getClass());
            }
        } catch (Exception e) {
            // Every failure inside the try, including the unexpected-message case above and I/O
            // errors, reaches the caller wrapped in a new SCUException.
            throw new SCUException(e);
        }
    }
}
