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
	 * string <code>message</code> can later be retrieved by the method <code>getMessage</code>.
	 * <p>
	 * 
	 * @param message
	 *                detail message.
	 */
	public DicomImageException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public DicomImageException(String message, Throwable cause) {
		super(message,cause);
	}
	
	/**
	 * The message is taken from the cause.
	 */
	public DicomImageException(Throwable cause) {
		super(cause);
	}
}
