package com.garberex.dicom;

/**
 * Signals a value that is not allowed where it is used, e.g. an unknown UID constant or a field
 * of a received PDU that does not hold what its position requires.
 */
public class IllegalValueException extends Exception {

    public IllegalValueException(String message) {
        super(message);
    }
}
