/*
 * Sends a DICOM C-ECHO and returns the peer's status. execute runs the whole cycle: it builds the
 * association request, to which addSCUSpecificDetails adds a Verification context with Implicit VR
 * Little Endian. It then associates, writes one C-ECHO request, reads one reply and releases.
 * executeEcho may be called on its own, but only after an association result exists.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.CEchoSCU;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.dicom.scu.SCUProgressEvent;

import java.io.IOException;

/**
 * Implementation of C-ECHO SCU.
 */
public class BasicCEchoSCU extends BasicSCU implements CEchoSCU
{

    /**
     * Creates a C-ECHO SCu with given parameters.
     * @param host DICOM host to connect to
     * @param port DICOM port to connect to
     * @param calledAE DICOM remote AE title
     * @param callingAE DICOM local AE title
     */
    public BasicCEchoSCU(String host, int port, String calledAE, String callingAE)
    {
        super(host, port, calledAE, callingAE);
    }

    /**
     * Fills in Verification presentation context.
     * @param associationRequest AssociationRequest object
     */
    protected void addSCUSpecificDetails(BasicAssociationRequest associationRequest)
    {
        // nextId derives an odd id from the current context count; for example, a request with no
        // earlier contexts gives this one id 1.
        associationRequest.addPresentationContext(
            new BasicSCUPresentationContext(associationRequest.nextId(),
            SOPClass.VerificationUID,
            TransferSyntax.ImplicitVRLittleEndianUID));
    }

    /**
     * @throws com.garberex.dicom.scu.SCUException
     * @throws java.io.IOException
     */
    public int executeEcho() throws SCUException, IOException
    {
        // The cancellation check runs before any association check or network traffic.
        checkCancelled();
        
        if(getAssociationResult() == null)
        {
            throw new SCUException("SCU not associated");
        }
        // The lookup uses the exact abstract and transfer syntax pair proposed in
        // addSCUSpecificDetails; a Verification context with any other transfer syntax would not
        // be found.
        SCUPresentationContext verificationPresentationContext = getAssociationResult().findPresentationContext(SOPClass.VerificationUID, TransferSyntax.ImplicitVRLittleEndianUID);
        if(verificationPresentationContext == null)
        {
            throw new SCUException("Verification SOP class was not negotiated");
        }
        // Finding the context only shows it was proposed; isAccepted reflects the result stamped
        // from the peer's acknowledge.
        if(!verificationPresentationContext.isAccepted())
        {
            throw new SCUException("Verification SOP class was not accepted by remote AE");
        }

        try
        {
            // A fresh message ID comes from SCUFactory for each request, and the Dimse carries a
            // null dataset because a C-ECHO sends only a command.
            Command cEchoRequestCommand = Command.createCEchoReq(SCUFactory.getMessageID(), SOPClass.Verification);
            Dimse cechoreq = new Dimse(verificationPresentationContext.getPresentationContextId(), cEchoRequestCommand, null);

            // Separate START and END events bracket the write and the read, so listeners see both
            // the request and the response phases.
            fireSCUProgressStart(SCUProgressEvent.C_ECHO_REQUEST);
            getAssociationIO().write(cechoreq);
            fireSCUProgressEnd(SCUProgressEvent.C_ECHO_REQUEST);

            fireSCUProgressStart(SCUProgressEvent.C_ECHO_RESPONSE);
            ULServiceMessage ulServiceMessage = getAssociationIO().read();
            fireSCUProgressEnd(SCUProgressEvent.C_ECHO_RESPONSE);

            // Any reply that is not a Dimse fails the echo, and its class is named in the
            // exception message.
            if(! (ulServiceMessage instanceof Dimse))
            {
                throw new SCUException( "unexpected pdu received: " + ulServiceMessage.getClass() );
            }
            Command cEchoResponseCommand = ((Dimse) ulServiceMessage).getCommand();

            // The raw status is returned without interpretation; in DICOM, 0 means success.
            return cEchoResponseCommand.getStatus();

        } catch(DicomException e)
        {
            // A DicomException raised while building or parsing commands is wrapped as
            // SCUException, while an IOException passes through unchanged.
            throw new SCUException(e);
        }
    }

    /**
     * Makes ping action.
     * @return C-ECHO status.
     * @throws com.garberex.dicom.scu.SCUException
     * @throws java.io.IOException
     */
    public int execute() throws SCUException, IOException
    {
        try
        {
            createAssociationRequest();
            associate();
            return executeEcho();
        }
        finally
        {
            // Because release sits in finally, it runs even when association or the echo fails; if
            // release itself throws, that exception replaces the earlier one.
            release();
        }
    }

}
