package com.garberex.dicom.network;

/**
 * Thrown when the remote application entity aborted the association.
 */
public class AbortException extends PduException {

    private Abort abort;

    public AbortException(String message, Abort abort) {
        super(message);
        this.abort = abort;
    }

    /**
     * Returns the received abort.
     */
    public Abort getAbort() {
        return abort;
    }
}
