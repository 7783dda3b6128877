/*
 * Checked exception for DICOM failures, whose constructors can prefix the message with a formatted
 * tag or a dictionary description.
 */
package com.garberex.dicom;

public class DicomException extends Exception {

    public DicomException () { }

    public DicomException (String s) { super(s); }

    public DicomException (int g, int e, String s) {
        super(DumpUtils.tagString(g,e)+": "+s);
    }

    public DicomException (int dname, String s) {
        super(DDict.getDescription(dname)+": "+s);
    }

    public DicomException (String message, Throwable cause) {
        super(message, cause);
    }

}
