package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.CMoveItemResponse;
import com.garberex.dicom.scu.MultiCMoveSCU;
import com.garberex.dicom.scu.MultiCMoveSCUHandler;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.dicom.scu.SCUProgressEvent;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * See comment for {@link MultiCMoveSCU}.
 */
public class BasicMultiCMoveSCU extends BasicSCU implements MultiCMoveSCU {

    private static final JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(BasicMultiCMoveSCU.class);

    /**
     * Put into every C-MOVE request as the AE that receives the moved objects.
     */
    private String destinationAE;

    private SOPClassUID sopClass;

    /**
     * Current running c-move. Needed for cancelling.
     */
    private Command moveRequest;

    /**
     * Set by cancel(true) while a move runs: that move reads on to its final response and then
     * cancels this SCU itself, so the release is read on its own thread.
     */
    private boolean cancelAfterMove;

    /**
     * Initialise move scu.
     * 
     * @param remoteHost
     *            the host of the DICOM SCP.
     * @param remotePort
     *            the port of the DICOM SCP.
     * @param remoteAET
     *            the AE-title of the DICOM SCP.
     * @param myAET
     *            the AE-title of the calling AE.
     * @param destinationAET
     *            the AE-title of the DICOM AE to deliver the move-objects to.
     */
    public BasicMultiCMoveSCU(String remoteHost, int remotePort, String remoteAET, String myAET,
            String destinationAET) {
        // Defaults to the Study Root MOVE model.
        this(remoteHost, remotePort, remoteAET, myAET, destinationAET,
                SOPClass.StudyRootQueryRetrieveInformationModelMOVEUID);
    }

    /**
     * Initialise move scu.
     * 
     * @param remoteHost
     *            the host of the DICOM SCP.
     * @param remotePort
     *            the port of the DICOM SCP.
     * @param remoteAET
     *            the AE-title of the DICOM SCP.
     * @param myAET
     *            the AE-title of the calling AE.
     * @param destinationAET
     *            the AE-title of the DICOM AE to deliver the move-objects to.
     * @param sopClass
     *            the abstract syntax, see {@link SOPClassUID}.
     */
    public BasicMultiCMoveSCU(String remoteHost, int remotePort, String remoteAET, String myAET,
            String destinationAET, SOPClassUID sopClass) {
        super(remoteHost, remotePort, remoteAET, myAET);
        this.destinationAE = destinationAET;
        this.sopClass = sopClass;
    }

    /**
     * Add the presentationcontext to the association request.
     */
    @Override
    protected void addSCUSpecificDetails(BasicAssociationRequest aBasicAssociationRequest) {
        // ID 1 is the only presentation context offered, and both the move request and the
        // C-CANCEL are written on context 1. Only Implicit VR Little Endian is proposed.
        aBasicAssociationRequest.addPresentationContext(new BasicSCUPresentationContext(1, sopClass,
                TransferSyntax.ImplicitVRLittleEndianUID));
    }

    /**
     * Execute a C-Move operation with the given parameters.
     * 
     * @param moveCriteria
     *            the DicomObject with the "move"-criteria.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public void executeMove(DicomObject moveCriteria) throws IOException, SCUException {
        // Priority 0 and a handler that ignores every response are used.
        executeMove(moveCriteria, Command.MEDIUM_PRIORITY, new EmptyResponseHandler());
    }

    /**
     * Execute a C-Move operation with the given parameters.
     * 
     * @param moveCriteria
     *            the DicomObject with the "move"-criteria.
     * @param handler
     *            MultiCMoveSCUHandler, overwrite to process the received move results, one by one.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public void executeMove(DicomObject moveCriteria, MultiCMoveSCUHandler handler) throws IOException,
            SCUException {
        executeMove(moveCriteria, Command.MEDIUM_PRIORITY, handler);
    }

    /**
     * Execute a C-Move operation with the given parameters.
     * 
     * @param moveCriteria
     *            the DicomObject with the "move"-criteria.
     * @param priority
     *            the priority of the job.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public void executeMove(DicomObject moveCriteria, int priority) throws IOException, SCUException {
        executeMove(moveCriteria, priority, new EmptyResponseHandler());
    }

    /**
     * Execute a C-Move operation with the given parameters.
     * 
     * @param moveCriteria
     *            the DicomObject with the "move"-criteria.
     * @param priority
     *            the priority of the job.
     * @param handler
     *            MultiCMoveSCUHandler, overwrite to process the received move results, one by one.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public void executeMove(DicomObject moveCriteria, int priority, MultiCMoveSCUHandler handler)
            throws IOException, SCUException {
        try {
            int messageID = SCUFactory.getMessageID();

            // create C-MOVE-request...
            synchronized (this) {
                // Set under the lock so that a cancelMove on another thread sees either null or
                // this complete request.
                moveRequest = Command.createCMoveReq(messageID, sopClass.getConstant(), priority,
                        destinationAE);

                // encapsule criteria into DIMSE
                Dimse requestDimse = new Dimse(1, moveRequest, moveCriteria);

                // write request
                fireSCUProgressStart(SCUProgressEvent.C_MOVE_REQUEST);
                getAssociationIO().write(requestDimse);
                fireSCUProgressEnd(SCUProgressEvent.C_MOVE_REQUEST);
            }

            // wait for responses. Responses can be pending and a final response
            // when all move operations are finished. The receiver is notified.
            while (true) {
                // read a response pdu and notify the handler
                fireSCUProgressStart(SCUProgressEvent.C_MOVE_RESPONSE);
                // The read runs outside the lock on this, so cancelMove from another thread can
                // send C-CANCEL while this thread waits.
                ULServiceMessage response = getAssociationIO().read();
                fireSCUProgressEnd(SCUProgressEvent.C_MOVE_RESPONSE);

                // Only messages handled as a Dimse keep the loop going; an abort or any other
                // message ends the move with SCUException.
                switch (response.getMessageType()) {
                    case 1004:
                        boolean isFinalReponse = handleCMoveResponse((Dimse) response, handler);
                        if (isFinalReponse) {
                            return;
                        }
                        break;
                    case 1007:
                        log.error("abort received when expecting dimse: " + response);
                        throw new SCUException("abort received when expecting dimse: " + response);
                    default:
                        log.error("unexpected pdu received when expecting dimse: " + response);
                        throw new SCUException("unexpected pdu received when expecting dimse: " + response);
                }
            }
        } catch (DicomException e) {
            // DicomException is wrapped so that callers only see IOException or SCUException.
            throw new SCUException(e);
        } finally {
            synchronized (this) {
                // Cleared on every exit, including exceptions, so a later cancelMove does nothing.
                moveRequest = null;
                if (cancelAfterMove) {
                    cancelAfterMove = false;
                    super.cancel(true);
                    checkCancelled();
                }
            }
        }
    }

    /**
     * Cancel the current running move. Also called from cancel(boolean).
     * 
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public void cancelMove() throws IOException, SCUException {
        synchronized (this) {
            try {
                // No move is running, so there is nothing to cancel.
                if (moveRequest == null) {
                    return;
                }

                // create C-CANCEL-request...
                Command cancelCommand = Command.createCCancel(moveRequest);

                // encapsule criteria into DIMSE
                Dimse requestDimse = new Dimse(1, cancelCommand, null);

                // write request
                fireSCUProgressStart(SCUProgressEvent.C_CANCEL_REQUEST);
                // Written while holding the lock, so moveRequest cannot be set or cleared halfway
                // through.
                getAssociationIO().write(requestDimse);
                fireSCUProgressEnd(SCUProgressEvent.C_CANCEL_REQUEST);
            } catch (DicomException e) {
                throw new SCUException(e);
            }
        }
    }

    /**
     * Failures while sending C-CANCEL are logged and swallowed so that super.cancel always runs, at
     * once or, while a move runs, when that move ends; the lock taken again in cancelMove is reentrant.
     */
    @Override
    public synchronized void cancel(boolean aWithCancelOperation) {
        if (aWithCancelOperation) {
            try {
                cancelMove();
            } catch (Exception e) {
                log.debug("error cancelling c-move", e);
            }
        }
        cancelAfterMove = aWithCancelOperation && moveRequest != null;
        if (!cancelAfterMove)
            super.cancel(aWithCancelOperation);
    }

    /**
     * Whether the loop ends depends on isLastReponse of the response, or on the exception thrown
     * for an unknown status. The status branches below only log, or abort on an unknown status.
     */
    private boolean handleCMoveResponse(Dimse aDimse, MultiCMoveSCUHandler aMultiMoveSCUHandler)
            throws IOException, DicomException, SCUException {

        // retrieve the response command
        Command responseCommand = aDimse.getCommand();

        // check type of command is C_MOVE_RSP
        if ((responseCommand.getCommandType()) != Command.C_MOVE_RESPONSE) {
            log
                    .error("unexpected response command received: " + responseCommand.getCommandName()
                            + ", aborting");
            // The association is aborted before throwing, so the peer is not left in the middle of
            // the move.
            abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED);
            throw new SCUException("unexpected response command received: " + responseCommand.getCommandName()
                    + ", aborting");
        }

        // retrieve response status by means of its code
        BasicCMoveItemResponse aCMoveItemResponse = new BasicCMoveItemResponse(aDimse);

        // The handler sees every response before its status is checked, including pending ones
        // after a cancel and ones with an unknown status.
        aMultiMoveSCUHandler.onResponseReceived(aCMoveItemResponse);

        // handle the possible C-MOVE response statuses
        if (aCMoveItemResponse.getStatusCode().isSuccess()) {
            // all sub operation completed successfully, this is the final response
            log.debug("received success C-MOVE response");
        } else if (aCMoveItemResponse.getStatusCode().isWarning()) {
            log.debug("received warning C-MOVE response");
        } else if (aCMoveItemResponse.getStatusCode().isPending()) {
            if (!isCancelled()) {
                log.debug("received pending C-MOVE response");
            } else {
                log.debug("received pending C-MOVE response when already cancelled");
            }

        } else if (aCMoveItemResponse.getStatusCode().isFailure()) {
            // an error occurred while performing the sub operations,
            // the job is not completed
            log.debug("received failed C-MOVE response");
        } else if (aCMoveItemResponse.getStatusCode().isCancel()) {
            if (!isCancelled()) {
                log.error("unexpected status of canceled in C-MOVE response");
            } else {
                log.debug("received failed C-MOVE response");
            }
        } else {
            // an unknown status code is received, we simply abort the association
            log.error("unknown status code returned for C-MOVE: "
                    + aCMoveItemResponse.getStatusCode().getCode() + ",aborting");
            // The association is aborted and the move ends with an exception.
            abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED);
            throw new SCUException("unknown status code returned for C-MOVE: "
                    + aCMoveItemResponse.getStatusCode().getCode() + ", aborting");
        }

        return aCMoveItemResponse.isLastReponse();
    }

    /**
     * Default handler that ignores every response; only the loop in executeMove acts on them.
     */
    private class EmptyResponseHandler implements MultiCMoveSCUHandler {

        @Override
        public void onResponseReceived(CMoveItemResponse aItemResponse) {
        }
    }

}
