package com.garberex.dicom.network;

import java.io.IOException;

/**
 * Thrown when a PDU cannot be encoded or decoded, or when a PDU constraint is violated.
 */
public class PduException extends IOException {

    public PduException(String message) {
        super(message);
    }

    public PduException(Throwable cause) {
        super(cause);
    }
}
