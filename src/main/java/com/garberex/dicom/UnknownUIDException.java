package com.garberex.dicom;

/**
 * Defines an exception for the case an UID is requested which cannot found in the default list
 */
public class UnknownUIDException extends Exception {

    // ---------------------------------------------------------------------------------------------------------
    // VARIABLES
    // ---------------------------------------------------------------------------------------------------------

    /** the uid which has caused the exception */
    private String uid;

    // ---------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Creates an UnknownUIDException with the string representation for the unknown uid
     * 
     * @param uid
     *            the string representation
     */
    public UnknownUIDException(String uid, String message) {
        // The message goes to Exception, while the offending UID is kept separately so callers can
        // read it through getUID without parsing the message.
        super(message);
        this.uid = uid;
    }

    // ---------------------------------------------------------------------------------------------------------
    // I N T E R F A C E M E T H O D S
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Gets the uid which has caused the exception
     * 
     */
    public String getUID() {
        // Returns exactly what was passed to the constructor, which may be null.
        return uid;
    }

}
