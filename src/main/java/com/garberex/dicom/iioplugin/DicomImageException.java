package com.garberex.dicom.iioplugin;

/**
 * <i>DicomImageException</i> is thrown if an exception occurs, while reading a DICOM image.
 * <p>
 */
public class DicomImageException extends Exception {

	/**
	 * Creates an <i>DicomImageException</i>.
	 */
	public DicomImageException() {}

	/**
	 * Creates an <i>DicomImageException</i> with the specified detail message. The error message
	 * string <code>s</code> can later be retrieved by the method <code>getMessage</code>.
	 * <p>
	 * 
	 * @param s
	 *                detail message.
	 */
	public DicomImageException(String s) {
		super(s);
	}

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public DicomImageException(String s, Throwable t) {
		super(s,t);
	}
	
	/**
	 * The message is taken from the cause.
	 */
	public DicomImageException(Throwable t) {
		super(t);
	}
}
