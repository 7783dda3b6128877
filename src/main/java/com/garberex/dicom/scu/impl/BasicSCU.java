/*
 * Runs the association life cycle that the SCU subclasses share over one socket.
 * createAssociationRequest builds a fresh request and lets the subclass fill it through
 * addSCUSpecificDetails. associate then connects, sends that request and keeps the AssociationIO
 * only when the peer acknowledges. Subclasses exchange messages through getAssociationIO, and
 * release ends the association and clears the connection state. Each network step fires a start
 * and an end progress event, and cancel shares the socket and the cancelled flag with these
 * methods under the object's monitor.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.ExtendedNegotiation;
import com.garberex.dicom.network.Reject;
import com.garberex.dicom.network.ReleaseRequest;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.AbortException;
import com.garberex.dicom.scu.AssociationRequest;
import com.garberex.dicom.scu.AssociationResult;
import com.garberex.dicom.scu.RejectException;
import com.garberex.dicom.scu.SCU;
import com.garberex.dicom.scu.SCUException;
import com.garberex.dicom.scu.SCUPresentationContext;
import com.garberex.dicom.scu.SCUProgressEvent;
import com.garberex.dicom.scu.SCUProgressListener;
import com.garberex.dicom.scu.SOPClassExtendedNegotiation;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

abstract class BasicSCU implements SCU {

    private final static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(BasicSCU.class);

    private String host;
    private int port;
    private String calledAE;
    private String callingAE;

    /**
     * Set by createAssociationRequest and read by associate(); release() sets it to null, so
     * createAssociationRequest must run again before the next associate().
     */
    private BasicAssociationRequest associationRequest;
    private BasicAssociationResult associationResult;
    private Socket socket;
    /**
     * Non-null only while an association is open: associate() sets it after connecting and clears
     * it on anything but an acknowledgement, and release() and closeConnection() clear it too,
     * which is how release() knows there is nothing to end.
     */
    private AssociationIO associationIO;
    /**
     * Set only by cancel and never reset, so a cancelled instance refuses associate(), release()
     * and every subclass operation that calls checkCancelled.
     */
    private boolean cancelled;
    private List progressListeners = new ArrayList();
    private SocketFactory socketFactory = SocketFactory.getDefault();

    BasicSCU(String host, int port, String calledAE, String callingAE) {
        this.host = host;
        this.port = port;
        this.calledAE = calledAE;
        this.callingAE = callingAE;
    }

    //***********************************************************************************
    // implementation SCU interface
    //***********************************************************************************

    public AssociationResult associate() throws IOException, SCUException {
        return associate(associationRequest);
    }

    /**
     * Returns only on an acknowledgement; a reject, an abort or any other message type throws, and
     * in every case without an acknowledgement the finally block closes the connection. For
     * example, a failing connect leaves acknowledged false, so socket and associationIO end up
     * null.
     */
    public AssociationResult associate(AssociationRequest associationRequest) throws IOException, SCUException {
        boolean acknowledged = false;
        try {
            // The cancel check and the socket creation run under the monitor that cancel() also
            // holds, so a cancel either comes first and throws here, or sees the new socket and
            // can close it.
            synchronized (this) {
                checkCancelled();
                socket = socketFactory.createSocket();
            }

            // connect to the host (progress step 1)
            fireSCUProgressStart(SCUProgressEvent.OPEN_SOCKET);
            socket.connect(new InetSocketAddress(host, port));

            associationIO = new AssociationIO(socket.getInputStream(), socket.getOutputStream());
            fireSCUProgressEnd(SCUProgressEvent.OPEN_SOCKET);

            // send association request
            Request request = new Request();
            request.setCalledTitle(calledAE);
            request.setCallingTitle(callingAE);
            request.setMaxPduSize(32768);

            // add all presentation contexts the user has added
            SCUPresentationContext[] scuPresentationContexts = associationRequest.getPresentationContexts();
            for (int i=0; i<scuPresentationContexts.length; i++) {
                SCUPresentationContext pc = scuPresentationContexts[i];
                // Each context is offered with its one transfer syntax only, so the peer can
                // accept or refuse just that syntax for each context.
                request.addPresentationContext(pc.getPresentationContextId(), pc.getAbstractSyntax(), new UIDEntry[]{pc.getTransferSyntax()});
            }

            // add all sop class extended negotiations (if any)
            SOPClassExtendedNegotiation[] sopClassExtendedNegotiations = associationRequest.getExtendedNegotiations();
            ExtendedNegotiation[] extendedNegotiations = new ExtendedNegotiation[sopClassExtendedNegotiations.length];
            for(int i=0; i<sopClassExtendedNegotiations.length; i++) {
                extendedNegotiations[i] = new ExtendedNegotiation(sopClassExtendedNegotiations[i].getSOPClassUID(), sopClassExtendedNegotiations[i].getBytes());
            }
            request.setExtendedNegotiations(extendedNegotiations);

            fireSCUProgressStart(SCUProgressEvent.ASSOCIATE_REQUEST);
            associationIO.write(request);
            fireSCUProgressEnd(SCUProgressEvent.ASSOCIATE_REQUEST);

            // read the response
            fireSCUProgressStart(SCUProgressEvent.ASSOCIATE_RESPONSE);
            ULServiceMessage response = associationIO.read();
            fireSCUProgressEnd(SCUProgressEvent.ASSOCIATE_RESPONSE);

            // A reject or abort ends the association, so release() has nothing left to do.
            if (response.getMessageType() != 1002) {
                socket.close();
                associationIO = null;
            }

            // The acknowledged case builds the result from the request and the Acknowledge
            // message; the other cases turn the received message into the matching exception after
            // the socket was already closed above.
            switch (response.getMessageType()) {
                case 1002:
                    this.associationResult = new BasicAssociationResult(associationRequest, (Acknowledge) response);
                    acknowledged = true;
                    return associationResult;

                case 1003:
                    throw new RejectException((Reject) response);

                case 1007:
                    throw new AbortException((Abort) response);

                default:
                    throw new SCUException("unexpected message type read: " + response.getMessageType());
            }

        } catch (DicomException e) {
            // DicomExceptions reach the caller wrapped in SCUException, while IOExceptions pass
            // through unchanged.
            throw new SCUException(e);
        } finally {
            if (!acknowledged) {
                closeConnection();
            }
        }
    }

    public void release() throws IOException, SCUException {
        // The cancel check comes first, so after cancel() this throws even while an association is
        // still open; cancel(true) still gets through because it calls release() before it sets
        // the flag.
        checkCancelled();

        // With no open association (never associated, rejected, aborted, or closed by
        // closeConnection) release does nothing.
        if (associationIO == null) {
            return;
        }

        try {
            fireSCUProgressStart(SCUProgressEvent.ASSOCIATE_RELEASE_REQUEST);
            associationIO.write(new ReleaseRequest());
            fireSCUProgressEnd(SCUProgressEvent.ASSOCIATE_RELEASE_REQUEST);

            fireSCUProgressStart(SCUProgressEvent.ASSOCIATE_RELEASE_RESPONSE);
            ULServiceMessage ulServiceMessage = associationIO.read();
            fireSCUProgressEnd(SCUProgressEvent.ASSOCIATE_RELEASE_RESPONSE);

            // Only message type 1006 counts as the answer to the release request; any other
            // message fails the release, but the finally block still closes the socket.
            if (ulServiceMessage.getMessageType() != 1006) {
                throw new SCUException("unexpected pdu received in association release: " + ulServiceMessage);
            }
        } catch (DicomException e) {
            throw new SCUException(e);

        } finally {
            // Runs on success and on failure alike, so after release() the instance holds no
            // socket, association or request and needs createAssociationRequest again before
            // associate().
            socket.close();
            socket = null;
            associationIO = null;
            associationResult = null;
            associationRequest = null;
        }
    }

    /**
     * Ends the connection without a release, as after an abort: release() then has nothing left
     * to do.
     */
    protected synchronized void closeConnection() {
        // Close errors are only logged at debug level; the fields are cleared either way, so
        // getAssociationIO() returns null afterwards.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log.debug("error closing socket", e);
            }
        }
        socket = null;
        associationIO = null;
    }

    /**
     * With graceful true and an open association it releases first, and release() nulls the
     * socket, so the close below is then skipped. With graceful false it only closes the socket,
     * which makes a read or write blocked in another thread fail.
     */
    public synchronized void cancel(boolean graceful) {
        // try to release graceful
        try {
            if (graceful) {
                if (socket != null && associationIO != null) {
                    release();
                }
            }

        } catch (Exception e) {
            // log and ignore
            log.debug("error releasing association", e);
        }

        // close the socket
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log.debug("error closing socket", e);
            }
        }

        // Set after the release attempt, so that the cancel check inside release() does not stop
        // the graceful path.
        cancelled = true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    protected synchronized void checkCancelled() throws SCUException {
        if (isCancelled())
            throw new SCUException("scu cancelled");
    }

    public synchronized void addSCUProgressListener(SCUProgressListener scuProgressListener) {
        progressListeners.add(scuProgressListener);
    }

    public synchronized void removeSCUProgressListener(SCUProgressListener scuProgressListener) {
        progressListeners.remove(scuProgressListener);
    }

    /**
     * Replaces any earlier request with a new one filled by the subclass; call it before
     * associate().
     */
    public AssociationRequest createAssociationRequest() throws SCUException {
        associationRequest = new BasicAssociationRequest();
        addSCUSpecificDetails(associationRequest);
        return associationRequest;
    }

    //***********************************************************************************
    // Subclasses should implement these methods
    //***********************************************************************************
    protected abstract void addSCUSpecificDetails(BasicAssociationRequest associationRequest);

    //***********************************************************************************
    // implementation SCUProgressNotifier
    //***********************************************************************************
    protected synchronized void fireSCUProgressStart(int step) {
        // phase 1: start
        fireSCUProgress(step, SCUProgressEvent.START);
    }

    protected synchronized void fireSCUProgressEnd(int step) {
        // phase 2: end
        fireSCUProgress(step, SCUProgressEvent.END);
    }

    /**
     * Listeners run on the calling thread in the order they were added, while the monitor is held;
     * phase values other than 1 and 2 throw IllegalArgumentException.
     */
    protected synchronized void fireSCUProgress(int step, int phase) {
        if (phase != 1 && phase != 2) {
            throw new IllegalArgumentException("phase param is wrong");
        }
        SCUProgressEvent scuProgressEvent = new SCUProgressEvent(step, phase);
        log.debug(scuProgressEvent);

        Iterator it = progressListeners.iterator();
        while(it.hasNext()) {
            ((SCUProgressListener)it.next()).onSCUProgress(scuProgressEvent);
        }
    }

    //***********************************************************************************
    // getters and setters
    //***********************************************************************************
    protected AssociationIO getAssociationIO() {
        return associationIO;
    }

    protected BasicAssociationResult getAssociationResult() {
        return associationResult;
    }

    /**
     * Sends only the abort PDU; the socket and the fields stay as they are, so the connection is
     * not closed here.
     */
    public void abort(int source, int reason) throws IOException, SCUException {
          try {
            associationIO.write(new Abort(source, reason));

        } catch (DicomException e) {
            throw new SCUException(e);
        }
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }
}
