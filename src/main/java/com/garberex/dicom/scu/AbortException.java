package com.garberex.dicom.scu;

import com.garberex.dicom.network.Abort;

/**
 * A subclass of {@link SCUException} that wraps an {@link Abort}
 * message. 
 *
 */
public class AbortException extends SCUException {

    /**
     * abort must not be null. Its toString becomes the exception message.
     */
    private Abort abort;

    /**
     * Constructor.
     * 
     * @param abort The abort to wrap.
     */
    public AbortException(Abort abort) {
        super(abort.toString());
        this.abort = abort;

    }

    /** @see Abort#getSource() */
    public int getSource() {
        // Source and reason are read from the wrapped abort on each call.
        return abort.getSource();
    }

    /** @see Abort#getReason() */
    public int getReason() {
        return abort.getReason();
    }

}
