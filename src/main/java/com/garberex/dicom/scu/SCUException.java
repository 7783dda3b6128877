/*
 * Checked exception for SCU failures; its four constructors mirror those of Exception, with an
 * optional message and cause.
 */
package com.garberex.dicom.scu;

/** SCU Exception */
public class SCUException extends Exception {
    public SCUException() {
        super();
    }

    public SCUException(String message) {
        super(message);
    }

    public SCUException(String message, Throwable cause) {
        super(message, cause);
    }

    public SCUException(Throwable cause) {
        super(cause);
    }
}
