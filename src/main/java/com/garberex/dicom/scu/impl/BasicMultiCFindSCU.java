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
import com.garberex.dicom.network.StatusCode;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.AssociationRequest;
import com.garberex.dicom.scu.AssociationResult;
import com.garberex.dicom.scu.BasicMultiCFindSCUHandler;
import com.garberex.dicom.scu.CFindExtendedNegotiation;
import com.garberex.dicom.scu.MultiCFindResult;
import com.garberex.dicom.scu.MultiCFindSCU;
import com.garberex.dicom.scu.MultiCFindSCUHandler;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.dicom.scu.SCUProgressEvent;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * See comment for {@link MultiCFindSCU}.
 */
public class BasicMultiCFindSCU extends BasicSCU implements MultiCFindSCU {

    private static final JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(BasicMultiCFindSCU.class);

    /**
     * The C-FIND request in flight, or null when none is running. It is only read and written
     * under the lock on this, and cancelFind builds its C-CANCEL from it.
     */
    private Command findreq;

    /**
     * Set by cancel(true) while a find runs: that find reads on to its final response and then
     * cancels this SCU itself, so the release is read on its own thread.
     */
    private boolean cancelAfterFind;

    private SOPClassUID sopClass;
    
    /**
     * Offered in the association request when non-null; null means no extended negotiation is
     * requested.
     */
    private CFindExtendedNegotiation cFindExtendedNegotiation;

    /**
     * Stays null unless an extended negotiation was offered and the peer returned at least one.
     */
    private CFindExtendedNegotiation returnedCFindExtendedNegotiation;

    /**
     * Create a multi scu find, by overwriting {@link MultiCFindSCUHandler} you can process the received dicom objects
     * one by one.
     * 
     * @param remoteHost
     *            the host of the DICOM SCP.
     * @param remotePort
     *            the port of the DICOM SCP.
     * @param remoteAET
     *            the AE-title of the DICOM SCP.
     * @param myAET
     *            the AE-title of the calling AE.
     */
    public BasicMultiCFindSCU(String remoteHost, int remotePort, String remoteAET, String myAET) {
        // Defaults to the Study Root FIND model with no extended negotiation.
        this(remoteHost, remotePort, remoteAET, myAET, SOPClass.StudyRootQueryRetrieveInformationModelFINDUID, null);
    }

    /**
     * Create a multi scu find, by overwriting {@link MultiCFindSCUHandler} you can process the received dicom objects
     * one by one.
     * 
     * @param remoteHost
     *            the host of the DICOM SCP.
     * @param remotePort
     *            the port of the DICOM SCP.
     * @param remoteAET
     *            the AE-title of the DICOM SCP.
     * @param myAET
     *            the AE-title of the calling AE.
     * @param sopClass
     *            the abstract syntax, see {@link SOPClassUID}.
     */
    public BasicMultiCFindSCU(String remoteHost, int remotePort, String remoteAET, String myAET, SOPClassUID sopClass) {
        this(remoteHost, remotePort, remoteAET, myAET, sopClass, null);        
    }

    /**
     * Create a multi scu find, by overwriting {@link MultiCFindSCUHandler} you can process the received dicom objects
     * one by one.
     * 
     * @param remoteHost
     *            the host of the DICOM SCP.
     * @param remotePort
     *            the port of the DICOM SCP.
     * @param remoteAET
     *            the AE-title of the DICOM SCP.
     * @param myAET
     *            the AE-title of the calling AE.
     * @param sopClass
     *            the abstract syntax, see {@link SOPClassUID}.
     * @param cFindExtendedNegotiation
     *            <code>CFindExtendedNegotiation</code>, or <code>null</code> for no extended negotiation
     */
    public BasicMultiCFindSCU(String remoteHost, int remotePort, String remoteAET, String myAET, SOPClassUID sopClass,
                              CFindExtendedNegotiation cFindExtendedNegotiation) {
        super(remoteHost, remotePort, remoteAET, myAET);
        this.sopClass = sopClass;
        this.cFindExtendedNegotiation = cFindExtendedNegotiation;
    }

    /**
     * @return the returned C-Find extended negotiation
     */
    @Override
    public CFindExtendedNegotiation getReturnedCFindExtendedNegotiation() {
        return returnedCFindExtendedNegotiation;
    }

    @Override
    protected void addSCUSpecificDetails(BasicAssociationRequest aBasicAssociationRequest) {
        // ID 1 is the only presentation context offered, so the find request and the C-CANCEL are
        // both written on context 1 to match it. Only Implicit VR Little Endian is proposed.
        aBasicAssociationRequest.addPresentationContext(new BasicSCUPresentationContext(1, sopClass,
            TransferSyntax.ImplicitVRLittleEndianUID));
        if (cFindExtendedNegotiation != null) {
            aBasicAssociationRequest.addExtendedNegotiation(cFindExtendedNegotiation);        
        }
    }
    
    @Override
    public AssociationResult associate(AssociationRequest aAssociationRequest) throws IOException, SCUException
    {
        AssociationResult associationResult = super.associate(aAssociationRequest);
        // Only the first returned extended negotiation is kept, and it is taken to be the C-FIND
        // answer to the one offered.
        if (cFindExtendedNegotiation != null && associationResult.getExtendedNegotiations() != null &&
            associationResult.getExtendedNegotiations().length > 0) {
            returnedCFindExtendedNegotiation = 
                (CFindExtendedNegotiation) associationResult.getExtendedNegotiations()[0];
        }
        return associationResult;
    }

    /**
     * @param queryCriteria
     *            DicomObject with the query criteria.
     * @return MultiCFindResult.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public MultiCFindResult executeFind(DicomObject queryCriteria) throws IOException, SCUException {
        // Priority 0 and a default handler are used.
        return executeFind(queryCriteria, Command.MEDIUM_PRIORITY, new BasicMultiCFindSCUHandler());
    }

    /**
     * @param queryCriteria
     *            DicomObject with the query criteria.
     * @param handler
     *            MultiCFindSCUHandler, overwrite to process the received query results, one by one.
     * @return MultiCFindResult.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public MultiCFindResult executeFind(DicomObject queryCriteria, MultiCFindSCUHandler handler) throws IOException,
            SCUException {
        return executeFind(queryCriteria, Command.MEDIUM_PRIORITY, handler);
    }

    /**
     * @param queryCriteria
     *            DicomObject with the query criteria.
     * @param priority
     *            the priority of the job.
     * @return MultiCFindResult.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public MultiCFindResult executeFind(DicomObject queryCriteria, int priority) throws IOException, SCUException {
        return executeFind(queryCriteria, priority, new BasicMultiCFindSCUHandler());
    }

    /**
     * @param queryCriteria
     *            DicomObject with the query criteria.
     * @param priority
     *            the priority of the job.
     * @param handler
     *            MultiCFindSCUHandler, overwrite to process the received query results, one by one.
     * @return MultiCFindResult.
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public MultiCFindResult executeFind(DicomObject queryCriteria, int priority, MultiCFindSCUHandler handler)
            throws IOException, SCUException {
        try {
            // The message ID comes from the shared factory, and the C-CANCEL reuses it through
            // findreq.
            int messageID = SCUFactory.getMessageID();

            // create C-FIND-request...
            synchronized (this) {
                // Set and written under the lock so that a cancelFind on another thread sees either
                // null or this complete request, already sent.
                findreq = Command.createCFindReq(messageID, sopClass.getConstant(), priority);

                // encapsule criteria into DIMSE
                Dimse requestDimse = new Dimse(1, findreq, queryCriteria);

                // write request
                fireSCUProgressStart(SCUProgressEvent.C_FIND_REQUEST);
                getAssociationIO().write(requestDimse);
                fireSCUProgressEnd(SCUProgressEvent.C_FIND_REQUEST);
            }

            // Collects only pending items; the final response is passed to the handler but is not
            // added here.
            BasicMultiCFindResult aMultiCFindResult = new BasicMultiCFindResult();

            // wait for responses together with possibly cancelation. Responses can be pending and a final
            // response when no responsed items are pending any more and the result items are returned to the
            // receiver
            while (true) {
                // read a response pdu and handle response
                fireSCUProgressStart(SCUProgressEvent.C_FIND_RESPONSE);
                // The read runs outside the lock on this, so cancelFind from another thread can
                // send C-CANCEL while this thread waits for responses.
                ULServiceMessage response = getAssociationIO().read();
                fireSCUProgressEnd(SCUProgressEvent.C_FIND_RESPONSE);

                // Only messages handled as a Dimse keep the loop going. An abort or any other
                // message ends the find with SCUException, and the collected results are lost.
                switch (response.getMessageType()) {
                    case 1004:
                        boolean isFinalReponse = handleCFindResponse(aMultiCFindResult, (Dimse) response,
                            handler);
                        if (isFinalReponse) {
                            // Also reached after an unknown status has aborted the association, so
                            // the caller gets the items collected up to that point.
                            return aMultiCFindResult;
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
            // DicomException is wrapped so that callers only ever see IOException or SCUException.
            throw new SCUException(e);
        } finally {
            synchronized (this) {
                // Cleared on every exit, including exceptions, so a later cancelFind does nothing.
                findreq = null;
                if (cancelAfterFind) {
                    cancelAfterFind = false;
                    super.cancel(true);
                    checkCancelled();
                }
            }
        }
    }

    /**
     * @throws SCUException
     *             general exception that can occur during the scu-operation.
     * @throws IOException
     *             exception during read of an pdu from the tcp layer.
     */
    @Override
    public void cancelFind() throws IOException, SCUException {
        synchronized (this) {
            try {
                // No find is running, so there is nothing to cancel.
                if (findreq == null) {
                    return;
                }

                // create C-CANCEL-request...
                Command cancelFindReq = Command.createCCancel(findreq);

                // encapsule criteria into DIMSE
                Dimse requestDimse = new Dimse(1, cancelFindReq, null);

                // write request
                fireSCUProgressStart(SCUProgressEvent.C_CANCEL_REQUEST);
                // Written while holding the lock, so findreq cannot be set or cleared halfway
                // through.
                getAssociationIO().write(requestDimse);
                fireSCUProgressEnd(SCUProgressEvent.C_CANCEL_REQUEST);
            } catch (DicomException e) {
                throw new SCUException(e);
            }
        }
    }

    /**
     * Failures while sending C-CANCEL are logged and swallowed so that super.cancel always runs,
     * at once or, while a find runs, when that find ends. cancelFind takes the lock on this again,
     * which Java monitors allow because they are reentrant.
     */
    @Override
    public synchronized void cancel(boolean aWithCancelOperation) {
        if (aWithCancelOperation) {
            try {
                cancelFind();
            } catch (Exception e) {
                log.debug("error cancelling c-find", e);
            }
        }
        cancelAfterFind = aWithCancelOperation && findreq != null;
        if (!cancelAfterFind)
            super.cancel(aWithCancelOperation);
    }

    /**
     * Returns true when the response ends the find, false only for a pending response. Every
     * status except an unknown one is first passed to the matching handler callback.
     */
    private boolean handleCFindResponse(BasicMultiCFindResult aMultiCFindResult, Dimse aDimse,
            MultiCFindSCUHandler aMultiCFindSCUHandler) throws IOException, DicomException, SCUException {

        // retrieve the response command
        Command responseCommand = aDimse.getCommand();

        // check type of command is C_FIND_RSP
        if ((responseCommand.getCommandType()) != Command.C_FIND_RESPONSE) {
            log
                    .error("unexpected response command received: " + responseCommand.getCommandName()
                            + ", aborting");
            // The association is aborted before throwing, so the peer is not left in the middle of
            // the operation.
            abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED);
            throw new SCUException("unexpected response command received: " + responseCommand.getCommandName()
                    + ", aborting");
        }

        // retrieve response status by means of its code
        StatusCode statusCode = StatusCode.forCFIND(responseCommand.getStatus());
        // Built before the status check so each handler callback gets the same wrapper of this
        // response.
        BasicCFindItemResult aCFindItemResult = new BasicCFindItemResult(aDimse);
        // handle the possible C-FIND response statuses
        if (statusCode.isSuccess()) {
            // all sub operation completed successfully, this is the final response
            aMultiCFindSCUHandler.successResponse(aCFindItemResult);
            log.debug("received success C-FIND response");
            return true;
        } else if (statusCode.isPending()) {
            // the handler is always called, the result is only added when not cancelled
            aMultiCFindSCUHandler.pendingResponse(aCFindItemResult);
            if (!isCancelled()) {
                log.debug("received pending C-FIND response, adding response dataset to collection");
                aMultiCFindResult.addResult(aCFindItemResult);
            } else {
                log
                        .debug("received pending C-FIND response when already canceled, omitting response dataset from collection");
            }

        } else if (statusCode.isFailure()) {
            // an error occurred while performing the sub operations,
            // the job is not completed. This is the final response
            aMultiCFindSCUHandler.failedResponse(aCFindItemResult);
            return true;
        } else if (statusCode.isCancel()) {
            // if the query is cancelled this is the final response. If it is not cancelled an error occurred
            aMultiCFindSCUHandler.cancelledResponse(aCFindItemResult);
            // Both branches end the find; a cancel status nobody asked for is only logged.
            if (isCancelled()) {
                return true;
            } else {
                log.error("unexpected status of canceled in C-FIND response");
                return true;
            }
        } else if (statusCode.isUnknown()) {
            // an unknown status code is received, we simply abort the association
            log.error("unknown status code returned for C-FIND: " + statusCode + ",aborting");
            // Returns normally after the abort instead of throwing, and the handler is not told.
            abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED);
            return true;
        } else {
            // Reached only if the status code fits none of the five classes above.
            log.error("internal error: code should not reach this point");
            throw new SCUException("internal error: code should not reach this point");
        }

        // Only a pending response gets here, so the read loop continues.
        return false;
    }
}
