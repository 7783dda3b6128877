package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;

/**
 * Use objects implementing this interface to encapsulate information of one of
 * the C-STORE sub-operation requests.
 * 
 */
public interface CStoreItemRequest {
	/**
	 * Reads the dicom object for this C-STORE request. This method may only be
	 * called once, and the dicom object will be discarded as soon as the
	 * C-STORE sub-operation is completed in order to free up as much memory as
	 * possible. The caller is responsible for saving the dicom object if it
	 * should be retained for later use.
	 * 
	 * @return The dicom object for this request.
	 * @exception DicomException
	 *                Thrown when a dicom related problem occurs.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	DicomObject readDicomObject() throws DicomException, IOException;

	/**
	 * Returns a factory name used here to distinguish the different origins of
	 * a c-store request.
	 * 
	 * @return The name of the dicom object for this request.
	 */
	String getName();

	/**
	 * Returns the SOP instance UID.
	 * 
	 * @return The SOP instance UID.
	 */
	String getSopInstanceUID();

	/**
	 * Returns the SOP class UID.
	 * 
	 * @return The SOP class UID.
	 */
	String getSopClass();

	/**
	 * Returns the transfer syntax UID in which this C-STORE request was sent.
	 * 
	 * @return The transfer syntax UID.
	 */
	String getTransferSyntax();

	/**
	 * Returns the size of the dicom object for this request.
	 * 
	 * @return The size of the dicom object for this request.
	 */
	long getSize();

	/**
	 * Sets a status for a receiving C-STORE sub-operation. According to this
	 * status the C-STORE response status will be sent to the remote
	 * application. This interface allows the use of validation features at the
	 * DICOM association level.
	 * 
	 * @param status
	 *            The status that will be registered on the validation result
	 *            list.
	 * @see CStoreItemRequest.Status
	 */
	void setStatus(Status status);

	/**
	 * Returns a status for a receiving C-STORE sub-operation.
	 * 
	 * @return The status of this C-STORE sub-operation request.
	 * @see CStoreItemRequest.Status
	 */
	Status getStatus();

	/**
	 * Sets an optional throwable for a received C-STORE sub-operation. If the
	 * status is set to NODICOM or EXCEPTION this method must be used to provide
	 * the corresponding <code>Throwable</code> subclass.
	 * 
	 * @param throwable
	 *            The <code>Throwable</code> that may occurred if the status is
	 *            set to either NODICOM or EXCEPTION.
	 * @see CStoreItemRequest.Status
	 */
	void setThrowable(Throwable throwable);

	/**
	 * Gets an the optionally received throwable.
	 * 
	 * @return The <code>Throwable</code> interface that may be occurred.
	 * @see CStoreItemRequest.Status
	 */
	Throwable getThrowable();

	/**
	 * A light weight implementation of the typesafe enumeraion pattern for C-STORE request status.
	 * 
	 * It is the users responsibility to ensure that only one static instance exists
	 * for each status. 
	 * It is also the users responsibility to ensure that the <code>equals</code> is only
	 * implemented via the object identity operator.
	 */
	static class Status {
		/**
		 * Set once in the constructor, with no setter.
		 */
		private String name;
		/**
		 * Private, so no instance can be made outside this interface. That limits the instances to
		 * VALID, NODICOM and EXCEPTION, and keeps identity comparison valid.
		 */
		private Status(String name) { this.name = name; }
		/**
		 * Returns the label only. Status does not override equals, hashCode or toString, so
		 * compare instances with ==, and logging a Status shows the default object text, not this
		 * name.
		 */
		public String name() { return name; }
	}

	/**
	 * Pre-set validation status for a C-STORE sub-operation. Other applications
	 * use this validation result to signal the status code of the corresponding
	 * C-STORE request.
	 * @see Status
	 */
	Status VALID = new Status("VALID");

	/**
	 * Pre-set validation status for a C-STORE sub-operation. Other applications
	 * use this validation result to signal the status code of the corresponding
	 * C-STORE request.
	 * @see Status
	 */
	Status NODICOM = new Status("NODICOM");

	/**
	 * Pre-set validation status for a C-STORE sub-operation. Other applications
	 * use this validation result to signal the status code of the corresponding
	 * C-STORE request.
	 * @see Status
	 */
	Status EXCEPTION = new Status("EXCEPTION");
}
