package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.StatusCode;

/**
 * Use objects implementing this interface to encapsulate information of one of
 * the C-MOVE sub-operation responses.
 * 
 */
public interface CMoveItemResponse {
	/**
	 * Returns the C-MOVE response that the remote dicom server sent.
	 * 
	 * @return The C-MOVE response as a dicom command.
	 */
	Command getResponse();

	/**
	 * Returns the C-MOVE response identifier that the remote dicom server sent.
	 * 
	 * @return The C-MOVE response identifier (optional, default: null).
	 */
	public DicomObject getDataset();

	/**
	 * Returns the status code of the received C-MOVE response.
	 * 
	 * @return The status code of the received C-MOVE response.
	 */
	public StatusCode getStatusCode();

	/**
	 * Returns the remaining sub-operations part in the C-MOVE response.
	 * 
	 * @return The remaining sub-operations in the C-MOVE response.
	 */
	public int getRemainingSuboperations();

	/**
	 * Returns the completed sub-operations part in the C-MOVE response.
	 * 
	 * @return The completed sub-operations in the C-MOVE response.
	 */
	public int getCompletedSuboperations();

	/**
	 * Returns the failed sub-operations part in the C-MOVE response.
	 * 
	 * @return The failed sub-operations in the C-MOVE response.
	 */
	public int getFailedSuboperations();

	/**
	 * Returns the warned sub-operations part in the C-MOVE response.
	 * 
	 * @return The warned sub-operations in the C-MOVE response.
	 */
	public int getWarningSuboperations();

	/**
	 * Returns the failed SOP instance UID's as an array of <code>String</code>
	 * objects, or <code>null</code> if tag 'Failed SOP Instance UID List' is
	 * not present in the C-MOVE response identifier.
	 * 
	 * @return The failed SOP instance UID's.
	 */
	public String[] getFailedSOPInstances();

	/**
	 * Returns <code>true</code> if the C-MOVE response refers to a C-MOVE
	 * sub-operation that has not yet completed. A value of <code>false</code>
	 * implies that this is the last C-MOVE response, although this does not
	 * necessarily mean that the C-MOVE request is completed. A last response
	 * will be received when the C-MOVE operation is for instance cancelled from
	 * the local side.
	 * 
	 * @return <code>true</code> if the remaining sub-operations are greater
	 *         then zero, <code>false</code> otherwise.
	 */
	public boolean isPending();

	/**
	 * @return <code>true</code> if the C-MOVE response indicates the end of
	 *         the C-MOVE operation, <code>false</code> otherwise. By this
	 *         definition the last response may be received when either the
	 *         C-MOVE operation is successfully completed, or failed, or
	 *         cancelled.
	 */
	public boolean isLastReponse();

}
