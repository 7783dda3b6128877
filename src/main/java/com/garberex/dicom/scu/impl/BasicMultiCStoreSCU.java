package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DumpUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.AssociationIOProgressListener;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.AbortException;
import com.garberex.dicom.scu.AssociationItem;
import com.garberex.dicom.scu.AssociationResult;
import com.garberex.dicom.scu.BasicMultiCStoreProgressListener;
import com.garberex.dicom.scu.CStoreItemRequest;
import com.garberex.dicom.scu.MultiCStoreProgressListener;
import com.garberex.dicom.scu.MultiCStoreResult;
import com.garberex.dicom.scu.MultiCStoreSCU;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUFactory;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.dicom.scu.SCUProgressEvent;
import com.garberex.dicom.scu.StoreContinueVetoException;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * Default implementation of the STORE SCU  
 * @see MultiCStoreSCU
 */
public class BasicMultiCStoreSCU extends BasicSCU implements MultiCStoreSCU {

    /** the LOG */
    private final static JdtLogger log =
        Jdt.getJdtLoggerFactory().getJdtLogger(BasicMultiCStoreSCU.class);

    /** the item requests */
    private CStoreItemRequest[] itemRequests;    
               
    /**
     * Creates a new MultiCStoreSCU 
     * @param host this is the host the SCP listens to
     * @param calledAE the called application title, may be null when not relevant 
     * @param port the port the SCP listens to
     * @param callingAE the calling application title, may be null when not relevant
     * @param itemRequests the item requests that will be stored
     */     
    public BasicMultiCStoreSCU(String host, int port, String calledAE, String callingAE, CStoreItemRequest[] itemRequests) {
        super(host, port, calledAE, callingAE);
        this.itemRequests = itemRequests;
    }    

    /**
     * addItemRequest adds one association item per request, also when the context lookup fails
     * with a DicomException or UnknownUIDException. The association items then follow the order of
     * itemRequests.
     */
    protected void addSCUSpecificDetails(BasicAssociationRequest associationRequest) {
        for(int i=0; i<itemRequests.length; i++) {
            addItemRequest(associationRequest, itemRequests[i]);
        }
    }

    public MultiCStoreResult executeStore(AssociationItem[] associationItems) throws SCUException {
        return executeStore(associationItems, Command.MEDIUM_PRIORITY);
    }

    public MultiCStoreResult executeStore(AssociationItem[] associationItems, int priority) throws SCUException {
        return executeStore(associationItems, priority, new BasicMultiCStoreProgressListener());
    }

    public MultiCStoreResult executeStore(AssociationItem[] associationItems, MultiCStoreProgressListener storeProgressListener) throws SCUException {
        return executeStore(associationItems, Command.MEDIUM_PRIORITY, storeProgressListener);
    }

    /**
     * Only items whose request is VALID and whose presentation context was accepted are sent. A
     * failure on one item is logged and the loop moves on to the next item; an abort of the peer
     * ends the call with AbortException. The result therefore
     * holds entries only for items that got a response. A cancel before the call throws, while a
     * cancel or a veto of the listener during the loop stops further items and still returns the
     * partial result.
     */
    public MultiCStoreResult executeStore(AssociationItem[] associationItems, int priority, MultiCStoreProgressListener storeProgressListener) throws SCUException {
        BasicMultiCStoreResult result = new BasicMultiCStoreResult();
        long startTime = System.currentTimeMillis();
        // The total is reported before any byte is sent so listeners can scale their progress.
        // Items of unknown size add nothing to it.
        storeProgressListener.bytesTotal(calculateTotalBytes(associationItems));
        checkCancelled();

        // attach a progress listener to the AssociationIO object in the
        // superclass to make the implementor of a progress listener aware
        // of the amount of data transfered
        StoreAssociationIOProgressListener associationIOProgressListener =
            new StoreAssociationIOProgressListener(storeProgressListener);

        // The listener is attached to the AssociationIO, which outlives this call. It must be
        // removed in the finally, or it keeps counting the writes of later calls on the same
        // association.
        getAssociationIO().addProgressListener(associationIOProgressListener);

        try {
            for (int i=0; i<associationItems.length && !isCancelled(); i++) {
                AssociationItem associationItem = associationItems[i];

                // This uses the same filter as calculateTotalBytes. Keep the two in step, or
                // bytesTotal stops matching what is actually sent.
                if (associationItem.getCStoreItemRequest().getStatus() == CStoreItemRequest.VALID &&
                    associationItem.isAccepted()) {

                    try {
                        DicomObject dataset = associationItem.getCStoreItemRequest().readDicomObject();
                        // A null dataset is turned into an exception so the shared catch logs it
                        // and skips this item.
                        if (dataset == null)
                            throw new SCUException("CStoreItemRequest.readDicomObject() returns null for dataset");
                        storeProgressListener.itemWillStore(associationItem, dataset);

                        Command command =
                            storeDataset(dataset,
                                         associationItem.getCStoreItemRequest().getSopInstanceUID(),
                                         associationItem.getPresentationContext(),
                                         priority);

                        // storeDataset returns only for a DIMSE response. An abort or any other
                        // PDU throws; an abort ends the batch, any other failure is logged below.
                        BasicCStoreItemResult storeItemResult = new BasicCStoreItemResult(command, associationItem);
                        storeProgressListener.itemStored(storeItemResult);
                        result.addItemResult(storeItemResult);

                    }  catch (AbortException e) {
                        // the association is gone, so no further item can be sent
                        closeConnection();
                        throw e;
                    }  catch (StoreContinueVetoException e) {
                        log.info("store vetoed by the progress listener");
                        break;
                    }  catch (Exception e) {
                        // In case of an exception we just continue with next associationItem
                        // the user of the SCU might handle the not stored associationItems
                        // when the result of this methodd is inspected
                        log.error("Unhandled Exception: " + e, e);
                    }
                }
            }

        } finally {
            // detach the stream listener again
            if (getAssociationIO() != null)
                getAssociationIO().removeProgressListener(associationIOProgressListener);
        }

        long timeElapsed = System.currentTimeMillis() - startTime;
        long dataBytesTotal = associationIOProgressListener.getDataBytesTotal();
        // The speed is in bytes per second and counts only bytes reported while the listener was
        // attached. For example, 2,000,000 bytes over 4,000 ms gives 500,000.
        double averageSpeed = ((double) dataBytesTotal) / ((double) Math.max(timeElapsed, 1)) * 1000;

        result.setTotalSizeStored(dataBytesTotal);
        result.setAverageSpeed(averageSpeed);

        return result;
    }

    /**
     * Uses priority 0 and a new BasicMultiCStoreProgressListener.
     */
    public MultiCStoreResult execute() throws SCUException, IOException {
        return execute(0, new BasicMultiCStoreProgressListener());
    }

    /**
     * release runs in the finally, so the association is released even when associate or the store
     * throws. release does nothing when no AssociationIO was created.
     */
    public MultiCStoreResult execute(int priority, MultiCStoreProgressListener storeProgressListener) throws SCUException, IOException {
        try {
            createAssociationRequest();
            AssociationResult result = associate();
            return executeStore(result.getAssociationItems(), priority, storeProgressListener);

        } finally {
            release();
        }
    }

    /**
     * This sums getSize() over the items executeStore will send. A size of -1 is skipped, so the
     * total can be lower than the bytes actually written. An empty array gives 0.
     */
    private long calculateTotalBytes(AssociationItem[] associationItems) {
        long total = 0;
        long itemLength = 0;

        for (int i=0; i < associationItems.length; i++) {
            AssociationItem associationItem = associationItems[i];

            if (associationItem.getCStoreItemRequest().getStatus() == CStoreItemRequest.VALID &&
                associationItem.isAccepted()) {

                itemLength = associationItems[i].getCStoreItemRequest().getSize();
                if (itemLength != -1)
                    total += itemLength;
            }
        }

        return total;
    }

    private SCUPresentationContext addPresentationContextIfNecessary(BasicAssociationRequest associationRequest, DicomObject fileMetaInfo) throws DicomException, UnknownUIDException {
        // Search for transfer syntax (0002,0010) and media storage sop class (0002,0002) in fileMetaInfo
        String ts =
            fileMetaInfo.getS(131088);
        String sc = fileMetaInfo.getS(131074);

        return addPresentationContextIfNecessary(associationRequest, sc, ts);
    }

    /**
     * An existing context with the same SOP class and transfer syntax is reused, so items of one
     * kind share a single context id. Otherwise a new context takes the request's next id.
     */
    private SCUPresentationContext addPresentationContextIfNecessary(BasicAssociationRequest associationRequest, String sopClass, String transferSyntax)
        throws DicomException, UnknownUIDException {

        TransferSyntaxUID transferSyntaxUID =
            (TransferSyntaxUID) UID.getUIDEntry(transferSyntax);

        SOPClassUID sopClassUID =
            (SOPClassUID) UID.getUIDEntry(sopClass);

        SCUPresentationContext presentationContext = associationRequest.findPresentationContext(sopClassUID, transferSyntaxUID);
        if (presentationContext == null) {
            // presentation context is not yet defined, add it
            presentationContext = new BasicSCUPresentationContext(associationRequest.nextId(), sopClassUID, transferSyntaxUID);
            associationRequest.addPresentationContext(presentationContext);
        }

        return presentationContext;
    }

    /**
     * A DicomException or UnknownUIDException marks a VALID request EXCEPTION; one already found
     * to be no DICOM (NODICOM) keeps its status. The request still gets
     * an association item without a presentation context, so it stays among the association items
     * while executeStore skips it because it is not VALID.
     */
    private void addItemRequest(BasicAssociationRequest associationRequest, CStoreItemRequest itemRequest) {
        try {
            SCUPresentationContext presentationContext =
                addPresentationContextIfNecessary(associationRequest, itemRequest.getSopClass(), itemRequest.getTransferSyntax());

            // build and add an association item
            BasicAssociationItem associationItem = new BasicAssociationItem(itemRequest, presentationContext);
            associationRequest.addAssociationItem(associationItem);

        } catch (DicomException e) {
            log.warn("error adding CStoreItemRequest "+itemRequest.getName(), e);
            if (itemRequest.getStatus() == CStoreItemRequest.VALID)
                itemRequest.setStatus(CStoreItemRequest.EXCEPTION);
            associationRequest.addAssociationItem(new BasicAssociationItem(itemRequest, null));

        } catch (UnknownUIDException e) {
            log.warn("error adding CStoreItemRequest "+itemRequest.getName(), e);
            if (itemRequest.getStatus() == CStoreItemRequest.VALID)
                itemRequest.setStatus(CStoreItemRequest.EXCEPTION);
            associationRequest.addAssociationItem(new BasicAssociationItem(itemRequest, null));
        }
    }

    /**
     * Sends one C-STORE request and blocks until a reply is read, with progress steps 9 and 10
     * bracketing the write and the read. An abort raises AbortException, and any other non-DIMSE
     * message raises SCUException.
     */
    private Command storeDataset(DicomObject dataset, String sopInstanceUID, SCUPresentationContext presentationContext, int priority) throws DicomException, IOException, SCUException {
        Command storereq;

        // create pdu
        storereq = Command.createCStoreReq(SCUFactory.getMessageID(),
                                           presentationContext.getAbstractSyntax().getConstant(),
            priority,
            sopInstanceUID);

        // The DIMSE must travel on the context id negotiated for this item's SOP class and
        // transfer syntax.
        Dimse dimse = new Dimse(presentationContext.getPresentationContextId(), storereq, dataset);

        // send pdu (progress step 9)
        fireSCUProgressStart(SCUProgressEvent.C_STORE_REQUEST);
        getAssociationIO().write(dimse);
        fireSCUProgressEnd(SCUProgressEvent.C_STORE_REQUEST);

        // receive pdu (progress step 10)
        fireSCUProgressStart(SCUProgressEvent.C_STORE_RESPONSE);
        ULServiceMessage ulServiceMessage = getAssociationIO().read();
        fireSCUProgressEnd(SCUProgressEvent.C_STORE_RESPONSE);

        switch (ulServiceMessage.getMessageType()) {
            case 1004:
                Dimse resDimse = (Dimse)ulServiceMessage;
                DumpUtils dmpUtils = new DumpUtils(true, false);
                StringBuffer sb = new StringBuffer();
                dmpUtils.dump(resDimse.getCommand(), sb);
                return resDimse.getCommand();

            case 1007:
                log.error("abort received when expecting dimse: " + ulServiceMessage);
                throw new AbortException((Abort) ulServiceMessage);

            default:
                log.error("unexpected pdu received when expecting dimse: " + ulServiceMessage);
                throw new SCUException("unexpected pdu received when expecting dimse: " + ulServiceMessage);
        }
    }

    /**
     * Forwards the running total to bytesSent, not the increment. For example, reports of 1000 and
     * then 500 bytes give bytesSent(1000) and then bytesSent(1500).
     */
    private class StoreAssociationIOProgressListener implements AssociationIOProgressListener {

        private long dataBytesTotal = 0;
        private MultiCStoreProgressListener storeProgressListener;

        private StoreAssociationIOProgressListener(MultiCStoreProgressListener storeProgressListener) {
            this.storeProgressListener = storeProgressListener;
        }

        /**
         * @see com.garberex.dicom.network.AssociationIOProgressListener#dataBytesSent(long)
         */
        public void dataBytesSent(long numberOfBytes) {
            dataBytesTotal += numberOfBytes;
            storeProgressListener.bytesSent(dataBytesTotal);
        }

        public long getDataBytesTotal() {
            return dataBytesTotal;
        }
    }
}
