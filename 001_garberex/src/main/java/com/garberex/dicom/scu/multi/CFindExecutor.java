package com.garberex.dicom.scu.multi;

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
import com.garberex.dicom.scu.BasicMultiCFindSCUHandler;
import com.garberex.dicom.scu.MultiCFindResult;
import com.garberex.dicom.scu.MultiCFindSCU;
import com.garberex.dicom.scu.MultiCFindSCUHandler;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * Implementation of {@link com.garberex.dicom.scu.MultiCFindSCU} interface.
 *
 * @see AbstractSCU
 */
public class CFindExecutor extends AbstractSCU implements MultiCFindSCU {

    /**
     * Logger.
     */
    private static final JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(CFindExecutor.class);
    /**
     * Guarded by this. It is non-null only while executeFind is running, which tells cancelFind
     * whether there is a request to cancel.
     */
    private Command currentCommand;
    private SOPClassUID sopClassUID;


    /**
     * Create a CFindExecutor object, using the
     * <i>"Study-Root Information Model" Query/Retrieve Information Model</i>.
     *
     * @param host target host
     * @param port target port
     * @param callingAE Application Entity of the calling client
     * @param calledAE Application Entity of the called server
     */
    public CFindExecutor(String host, int port, String callingAE, String calledAE) {
        // Defaults to the Study Root FIND model. Presentation context 1 is proposed with this SOP
        // class.
        this(host, port, callingAE, calledAE, SOPClass.StudyRootQueryRetrieveInformationModelFINDUID);
    }


    /**
     * Create a CFindExecutor object, using the specified
     * <i>Query/Retrieve Information Model</i>.
     *
     * @param host target host
     * @param port target port
     * @param callingAE Application Entity of the calling client
     * @param calledAE Application Entity of the called server
     * @param sopClassUID identification of a particular Query/Retrieve Information Model
     * @see com.garberex.dicom.SOPClass
     */
    public CFindExecutor(String host, int port, String callingAE, String calledAE, SOPClassUID sopClassUID) {
        super(host, port, callingAE, calledAE);
        this.sopClassUID = sopClassUID;
    }


    /**
     * Add a presentation context.
     */
    @Override
    protected void addPresentationContexts(AssociationContext association) {
        // Proposes only Implicit VR Little Endian on id 1. executeFind and cancelFind always send
        // on id 1, so the ids must stay in step.
        association.addPresentationContext(new ProposedPresentationContext(1, sopClassUID, TransferSyntax.ImplicitVRLittleEndianUID));
    }


    /**
     * Send a searchmask.
     *
     * @param obj Dicom object containing the searchmask.
     * @return {@linkplain MultiCFindResult } instance containing the results.
     * @throws SCUException
     * @throws IOException
     */
    public MultiCFindResult executeFind(DicomObject obj) throws IOException, SCUException {        
        // Priority 0 is the DICOM MEDIUM priority value. The basic handler receives the individual
        // responses.
        return executeFind(obj, 0, new BasicMultiCFindSCUHandler());
    }


    /**
     * Send a searchmask.
     *
     * @param obj Dicom object containing the searchmask.
     * @param handler handler that gets notified of responses.
     * @return {@linkplain MultiCFindResult } instance containing the results.
     * @throws SCUException
     * @throws IOException
     */
    public MultiCFindResult executeFind(DicomObject obj, MultiCFindSCUHandler handler) throws IOException, SCUException { 
        return executeFind(obj, 0, handler);
    }


    /**
     * Send a searchmask.
     *
     * @param obj Dicom object containing the searchmask.
     * @param priority the priority to use.
     * @return {@linkplain MultiCFindResult } instance containing the results.
     * @throws SCUException
     * @throws IOException
     */
    public MultiCFindResult executeFind(DicomObject obj, int priority) throws IOException, SCUException {
        return executeFind(obj, priority, new BasicMultiCFindSCUHandler());
    }


    /**
     * Send a searchmask
     * @param obj Dicom object containing the searchmask.
     * @param priority the priority to use.
     * @param handler handler that gets notified of responses.
     * @return {@linkplain MultiCFindResult } instance containing the results.
     * @throws SCUException
     * @throws IOException
     */
    public MultiCFindResult executeFind(DicomObject obj, int priority, MultiCFindSCUHandler handler) throws IOException, SCUException {
        
        // DicomException is wrapped into SCUException. The finally block clears currentCommand on
        // every exit path, so a later cancelFind does nothing.
        try {
            int messageID = SCUFactory.getMessageID();

            // The lock is held while currentCommand is set and the request written, not during the
            // read loop. This lets cancelFind on another thread send a C-CANCEL, after the request,
            // while this thread is blocked in read.
            synchronized (this) {
                currentCommand = Command.createCFindReq(messageID, sopClassUID.getConstant(), priority);
            
                Dimse dimse = new Dimse(1, currentCommand, obj);
                enterState(11);
                getConnection().write(dimse);
                leaveState(11);
            }
            FindResultCollector collector = new FindResultCollector();

            // Reads until handleResponse reports a final status. Pending responses keep the loop
            // going. An abort or any non-DIMSE PDU ends it with an SCUException.
            while (true) {
                enterState(12);
                ULServiceMessage message = getConnection().read();
                leaveState(12);
                
                switch (message.getMessageType()) {
                case 1004: // dimse
                    if (handleResponse(collector, (Dimse) message, handler)) {                        
                        return collector;
                    }
                    break;
                    
                case 1007: // abort
                    logger.error("abort received when expecting dimse: " + message);
                    throw new SCUException("abort received when expecting dimse: " + message);

                default: 
                    logger.error("unexpected pdu received when expecting dimse: " + message);
                    throw new SCUException("unexpected pdu received when expecting dimse: " + message);
                }
            }

        } catch (DicomException e) {
            throw new SCUException(e);
        }finally{
            synchronized (this) {            
                currentCommand = null;
            }
        }
    }


    /**
     * Cancel an ongoing query, results that have yet to arrive will
     * not be sent.
     *
     * @throws SCUException
     * @throws IOException
     */
    public void cancelFind() throws IOException, SCUException {
        // Shares the lock with executeFind's updates to currentCommand, so the cancel always
        // refers to the request in flight. Calling this with no query running is a no-op.
        synchronized (this) {
            try {
                if (currentCommand == null) {
                    // there is no query sent.. so ignore
                    return;
                }
                
                // The cancel command is built from the current request. It goes out on
                // presentation context 1 without a dataset.
                Command cancelCommand = Command.createCCancel(currentCommand);
                Dimse dimse = new Dimse(1, cancelCommand, null);
                enterState(13);
                getConnection().write(dimse);
                leaveState(13);

            } catch (DicomException e) {
                throw new SCUException(e);
            }
        }
    }



    /**
     * A C-CANCEL is sent only when mayInterruptIfRunning is true. Any failure to send it is logged
     * and swallowed, so super.cancel always runs.
     */
    @Override
    public synchronized void cancel(boolean mayInterruptIfRunning) {
        if(mayInterruptIfRunning){
            try{
                cancelFind();
            }catch(Exception e){
                logger.debug("error cancelling c-find", e);
            }
        }
        super.cancel(mayInterruptIfRunning);
    }


    /*
     * Handle one response, returns true if this was the final one, false if we are not finished yet.
     */
    private boolean handleResponse(FindResultCollector collector, Dimse dimse, MultiCFindSCUHandler handler) throws IOException, DicomException, SCUException {

        // Any command other than a C-FIND-RSP aborts the association before throwing. The caller
        // then never reads another message on it.
        Command cmd = dimse.getCommand();

        // 32800 is the C-FIND-RSP command type
        if (cmd.getCommandType() != 32800) {
            logger.error("unexpected response command received: " + cmd.getCommandName()+", aborting");            
            abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED);
            throw new SCUException("unexpected response command received: " + cmd.getCommandName() + ", aborting");         
        }
        
        
        // Status checks run in the order success, pending, failure, cancel, unknown. The handler
        // sees every response before the collector decides what to keep.
        StatusCode code = StatusCode.forCFIND(cmd.getStatus());

        FindResponse response = new FindResponse(dimse);

        if (code.isSuccess()) {
            handler.successResponse(response);
            logger.debug("received success C-FIND response");            
            return true;
        }
        if (code.isPending()) {
            handler.pendingResponse(response);
            
            // Once cancelled, pending results still reach the handler but are left out of the
            // returned collector.
            if(!isCancelled()){                
                logger.debug("received pending C-FIND response, adding response dataset to collection");
                collector.addResponse(response);
            }else{                            
                logger.debug("received pending C-FIND response when already canceled, omitting response dataset from collection");                
            }
            return false;
        }
        if (code.isFailure()) {
            handler.failedResponse(response);            
            return true;
        }
        // A cancel status always ends the query, whether or not this side asked for it.
        if (code.isCancel()) {
            handler.cancelledResponse(response);
            
            if(isCancelled()){
                return true;
            }else{
                logger.error("unexpected status of canceled in C-FIND response");
                return true;
            }
            
        }
        // An unknown status aborts the association but still returns true, so executeFind returns
        // whatever was collected so far.
        if (code.isUnknown()) {
            logger.error("unknown status code returned for C-FIND: " + code + ",aborting");
            abort(Abort.DICOM_UL_SERVICE_USER, Abort.REASON_NOT_SPECIFIED);            
            return true;
        }

        logger.error("internal error: code should not reach this point");
        throw new SCUException("internal error: code should not reach this point");                
    }

}
