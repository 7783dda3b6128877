package com.garberex.dicom.xml;

/**
 * Exception to signal problems during the conversion of DICOM data to XML.
 */
public class Dicom2XmlException extends Exception {
    /**
     * Construct a new <code>Dicom2XmlException</code> instance.
     *
     * @param message The detail message
     */
    public Dicom2XmlException(String message) {
        // This is a checked exception, so callers of write must handle or declare it.
        super(message);
    }

    /**
     * Construct a new <code>Dicom2XmlException</code> instance.
     *
     * @param message The detail message
     * @param cause   The cause of the exception
     */
    public Dicom2XmlException(String message, Throwable cause) {
        // The cause is kept so getCause returns the parser or transformer exception the converters
        // wrap.
        super(message, cause);
    }
}
