package com.garberex.dicom.scu.multi;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DumpUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.network.TransferProgressListener;
import com.garberex.dicom.scu.AbortException;
import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.BasicMultiCStoreProgressListener;
import com.garberex.dicom.scu.CStoreItemRequest;
import com.garberex.dicom.scu.MultiCStoreProgressListener;
import com.garberex.dicom.scu.MultiCStoreResult;
import com.garberex.dicom.scu.MultiCStoreSCU;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * Stores a batch of datasets over one association. Each item gets its own C-STORE request, and
 * each request waits for its response before the next is sent.
 */
public class CStoreExecutor extends AbstractSCU implements MultiCStoreSCU{

    /**
     * Logger.
     */
    private static final JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(CStoreExecutor.class);

    /*
     * The StoreRequests that are used to add the proposedPresentationContexts to the 
     * associationContext.
     */
    private CStoreItemRequest[] requests;


    /**
     * Create a CSTORE SCU.
     * Sending will start after a call to <code>execute()</code>.
     *
     * @param host target host
     * @param port target port
     * @param callingAE Application Entity of the calling client
     * @param calledAE Application Entity of the server
     * @param requests list of <code>CStoreItemRequest</code>'s specifying the datasets to send
     * (not actually sent until request is executed)
     */
    public CStoreExecutor(String host, int port, String callingAE, String calledAE, CStoreItemRequest[] requests) {
        // The requests array is kept by reference and must be non-null by the time
        // addPresentationContexts runs.
        super(host, port, callingAE, calledAE);
        this.requests = requests;
    }


    /**
     * Part of AbstractSCU's Template functionality.
     * Add the proposedPresentationContexts as needed to the <code>AssociationContext</code>.
     *
     * @param associationContext
     */
    @Override
    protected void addPresentationContexts(AssociationContext associationContext) {
        // Every request yields exactly one StoreRequestItem, including requests that failed to
        // resolve.
        for (int i = 0; i < requests.length; i++) {
            addRequestItem(associationContext, requests[i]);
        }
    }


    /**
     * Start the CSTORE process.
     *
     * @param items list of <code>AssociationItem</code>'s specifying the datasets to send
     * @return <code>MultiCStoreResult</code> with the status info for every <code>AssociationItem
     * </code>
     * @throws SCUException
     */
    public MultiCStoreResult executeStore(AssociationItem[] items) throws SCUException {
        return executeStore(items, 0);
    }


    public MultiCStoreResult executeStore(AssociationItem[] items, int priority) throws SCUException {
        return executeStore(items, priority, new BasicMultiCStoreProgressListener());
    }


    /**
     * Start the CSTORE process.
     *
     * @param items list of <code>AssociationItem</code>'s specifying the datasets to send
     * @param listener listener for the process.
     * @return <code>MultiCStoreResult</code> with the status info for every <code>AssociationItem
     * </code>
     * @throws SCUException
     */
    public MultiCStoreResult executeStore(AssociationItem[] items, MultiCStoreProgressListener listener) throws SCUException {
        return executeStore(items, 0, listener);
    }


    public MultiCStoreResult executeStore(AssociationItem[] items, int priority, MultiCStoreProgressListener listener) throws SCUException {        
        StoreResultCollector collector = new StoreResultCollector();

        long start = System.currentTimeMillis();

        // calculate total bytes to be send
        listener.bytesTotal(totalBytes(items));
        // Association must exist before the progress listener is attached to the connection.
        ensureAssociated();
        BytesSentListener bytesSentListener = new BytesSentListener(listener);        
        getConnection().addProgressListener(bytesSentListener);

        try{
            // Cancellation is checked only between items, so an item already being sent runs to
            // completion.
            for (int i = 0; i < items.length; i++) {
                if (isCancelled()) {                                
                    break;

                }

                AssociationItem item = items[i];
                // Items that are invalid or were not accepted are skipped. They get no response in
                // the result and are also excluded from the byte total.
                if (item.getCStoreItemRequest().getStatus() != CStoreItemRequest.VALID || !item.isAccepted()) {

                    // either invalid or not accepted, so ignore
                    continue;
                }

                // A failure on one item is logged and the batch moves on to the next item. That
                // item then has no StoreResponse in the collector. An abort ends the batch.
                try{
                    DicomObject dataset = item.getCStoreItemRequest().readDicomObject();
                    if (dataset == null) {                    
                        throw new SCUException("CStoreItemRequest.readDicomObject() returns null for dataset");
                    }
                    
                    listener.itemWillStore(item, dataset);
                    // send the dataset over the wire
                    Command response = sendCStore(dataset,
                            item.getCStoreItemRequest().getSopInstanceUID(),
                            item.getPresentationContext(), priority);
                    
                    StoreResponse storeResponse = new StoreResponse(response, item);
                    listener.itemStored(storeResponse);
                    collector.addResponse(storeResponse);
                }catch(AbortException e){
                    // association was aborted by the peer, so no further item can be sent
                    throw e;
                }catch(Exception e){
                    // log unhandled throwable, but always continue with next item
                    logger.error("Unhandled Exception: " + e, e);
                }
            }
        }finally{
            // housekeeping
            if(getConnection() != null){
                getConnection().removeProgressListener(bytesSentListener);
            }
        }

        // Duration covers only the store loop, not association setup.
        long duration = System.currentTimeMillis() - start;
        long totalBytesSent = bytesSentListener.getBytesSent();

        // Example: 2,000,000 bytes in 4000 ms gives 500,000 bytes/s. A duration of 0 ms gives
        // Infinity, or NaN if nothing was sent.
        double bytesPerSecond = (double) totalBytesSent / (double) duration * 1000;
        collector.setTotalBytesSent(totalBytesSent);        
        collector.setBytesPerSecond(bytesPerSecond);
        return collector;
    }


    /**
     * Do it all, create is done for you. If something goes wrong here, it's your problem :)
     */
    public MultiCStoreResult execute() throws SCUException, IOException { 
        return execute(0, new BasicMultiCStoreProgressListener());
    }


    /**
     *  
     * @return result of transmission
     * @throws SCUException
     * @throws IOException
     */
    public MultiCStoreResult execute(int priority, MultiCStoreProgressListener listener) throws SCUException, IOException { 
        // first make association
        try{
            // release runs in the finally block, even when association or storing throws.
            createAssociationRequest();            
            AssociationContext associationContext = associate();
            return executeStore(associationContext.getAssociationItems(), priority, listener);        
        }finally{
            release();
        }    
    }


    /**
     * Calculate total bytes to be sent for a list op <code>AssocviationItem</code>'s.
     *
     * @param items
     * @return total number of bytes to be sent
     */
    private long totalBytes(AssociationItem[] items) {
        // Only valid, accepted items count, and a size of -1 is treated as unknown and skipped.
        // For example, sizes 100, -1 and 50 give a total of 150.
        long count = 0;
        for (int i = 0; i < items.length; i++) {
            AssociationItem item = items[i];
            if (item.getCStoreItemRequest().getStatus() == CStoreItemRequest.VALID && item.isAccepted()) {
                long size = items[i].getCStoreItemRequest().getSize();
                if (size != -1) {
                    count += size;
                }
            }
        }
        return count;
    }


    /**
     * Find (or initialize as needed) a presentation context for this <code>DicomObject</code>
     *
     * @param associationContext
     * @param obj
     * @return <code>SCUPresentationContext</code>
     * @throws DicomException
     * @throws UnknownUIDException
     */
    private SCUPresentationContext findPresentationContext(AssociationContext associationContext, DicomObject obj) throws DicomException, UnknownUIDException {
        // Reads the transfer syntax and SOP class from the dataset's own attributes.
        String transferSyntax = obj.getS(31);
        String sopClass = obj.getS(29);
        return findOrCreatePresentationContext(associationContext, sopClass, transferSyntax);
    }


    /**
     * Find (or create as needed) a presentation context for this sop class and transfer syntax.
     *
     * @param associationContext
     * @param sopClass
     * @param transferSyntax
     * @return <code>SCUPresentationContext</code>
     * @throws DicomException
     * @throws UnknownUIDException
     */
    private SCUPresentationContext findOrCreatePresentationContext(AssociationContext associationContext, String sopClass, String transferSyntax) throws DicomException, UnknownUIDException {

        // Unknown UIDs surface as UnknownUIDException to the caller.
        TransferSyntaxUID tsUID = (TransferSyntaxUID) UID.getUIDEntry(transferSyntax);
        SOPClassUID scUID = (SOPClassUID) UID.getUIDEntry(sopClass);

        // look up presentation context from current associationContext
        SCUPresentationContext pc = associationContext.getPresentationContext(scUID, tsUID);
        // Requests with the same SOP class and transfer syntax share one context. For example,
        // three requests where two match propose two contexts.
        if (pc == null) {
            // Presentation context was not found. It could be the case
            // that the sop-class or transfer-syntax is incompatible with
            // the currently added presentation contexts. In that case
            // another presentation context has to be made.
            pc = new ProposedPresentationContext(associationContext.getNextPresentationContextId(), scUID, tsUID);
            associationContext.addPresentationContext(pc);
        }

        return pc;
    }


    /**
     * A request that cannot be resolved is still registered, with EXCEPTION status and a null
     * context. Its status is no longer VALID, so executeStore and totalBytes skip it.
     */
    private void addRequestItem(AssociationContext associationContext, CStoreItemRequest itemRequest) {
        try {
            SCUPresentationContext pc = findOrCreatePresentationContext(associationContext, itemRequest.getSopClass(), itemRequest.getTransferSyntax());

            // found presentation context, bind to dataset item
            StoreRequestItem item = new StoreRequestItem(itemRequest, pc);
            associationContext.addStoreRequestItem(item);
        } catch (DicomException e) {
            // set status to EXCEPTION and bind the storeRequest to incompatible presentation context
            logger.warn("error adding CStoreItemRequest " + itemRequest.getName(), e);            
            itemRequest.setStatus(CStoreItemRequest.EXCEPTION);
            StoreRequestItem item = new StoreRequestItem(itemRequest, null);
            associationContext.addStoreRequestItem(item);
        } catch (UnknownUIDException e) {
            // set status to EXCEPTION and bind the storeRequest to incompatible presentation context
            logger.warn("error adding CStoreItemRequest " + itemRequest.getName(), e);            
            itemRequest.setStatus(CStoreItemRequest.EXCEPTION);
            StoreRequestItem item = new StoreRequestItem(itemRequest, null);
            associationContext.addStoreRequestItem(item);
        }
    }


    /**
     * Send a <code>DicomObject</code>.
     *
     * @param object
     * @param sopInstanceUID
     * @param pc
     * @return
     */
    private Command sendCStore(DicomObject object, String sopInstanceUID, SCUPresentationContext pc, int priority) throws DicomException, IOException, SCUException {
        int messageID = SCUFactory.getMessageID();
        // The request uses the abstract syntax and id of the item's own presentation context, not
        // the SOP class read from the dataset.
        Command command = Command.createCStoreReq(messageID, pc.getAbstractSyntax().getConstant(), priority,sopInstanceUID);
        Dimse dimse = new Dimse(pc.getPresentationContextId(), command, object);
        enterState(9);
        getConnection().write(dimse);
        leaveState(9);
        enterState(10);
        // Blocks for exactly one reply, so requests and responses stay paired one-to-one. Only the
        // command part of the reply is returned.
        ULServiceMessage responseMsg = getConnection().read();
        leaveState(10);
        switch (responseMsg.getMessageType()) {
        case 1004: { // dimse
            Dimse responseDimse = (Dimse) responseMsg;
            DumpUtils dumpUtils = new DumpUtils(true, false);
            StringBuffer sb = new StringBuffer();
            dumpUtils.dump(responseDimse.getCommand(), sb);
            return responseDimse.getCommand();
        }

        case 1007: // abort
            logger.error("abort received when expecting dimse: " + responseMsg);
            // The received Abort is carried in AbortException. executeStore passes it on to the
            // caller.
            throw new AbortException((Abort) responseMsg);                                

        default: 
            logger.error("unexpected pdu received when expecting dimse: " + responseMsg);
            throw new SCUException("unexpected pdu received when expecting dimse: " + responseMsg);
        }

    }


    /**
     * Adds up per-write byte counts and passes the running total on to the progress listener.
     */
    private class BytesSentListener implements TransferProgressListener {

        private long bytesSent = 0;

        private MultiCStoreProgressListener listener;


        private BytesSentListener(MultiCStoreProgressListener listener) {
            this.listener = listener;
        }
        

        public void addBytesSent(long count) {
            bytesSent += count;
            // The listener receives the cumulative count, not the delta. For example, two writes
            // of 4096 are reported as 4096 and then 8192.
            listener.bytesSent(bytesSent);
        }


        public long getBytesSent() {
            return bytesSent;
        }
    }
}
