package com.garberex.dicom.scu;

import com.garberex.dicom.network.Command;

/**
 * Use objects implementing this interface to encapsulate information of the
 * result of a C-STORE sub-operation request.
 * 
 */
public interface CStoreItemResult {
	/**
	 * Gets the status code of this C-STORE sub-operation response.
	 * 
	 * @return The status code of this C-STORE sub-operation response.
	 */
	int getStatus();

	/**
	 * Returns <code>true</code> if the C-STORE sub-operation was successfully
	 * completed (status code=success), <code>false</code> otherwise.
	 * 
	 * @return A boolean value only <code>true</code> in case of successful
	 *         completion.
	 */
	boolean isSuccess();

	/**
	 * Gets the C-STORE response with the current status. The C-STORE response
	 * must be != null if isSuccess() == true.
	 * 
	 * @return The C-STORE response with the current status.
	 */
	Command getStoreResponse();

	/**
	 * Gets the <code>AssociationItem</code> that is used to perform this
	 * request.
	 * 
	 * @return The <code>AssociationItem</code> that is used to perform this
	 *         request.
	 */
	AssociationItem getAssociationItem();
}
