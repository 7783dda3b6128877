package com.garberex.dicom.scu;

import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.scu.impl.BasicMultiCMoveSCU;

/**
 * Use ths class to create new user service classes that are capable of
 * performing a C-MOVE request. With this class only
 * <code>MultiCMoveSCU</code> objects can be created.
 * 
 * 
 * @see MultiCMoveSCU
 */
public class CMoveSCUFactory {
	/**
	 * Creates a new MultiCMoveSCU using the specified host name, port, called
	 * application entity title, local application entity title, destination
	 * application entity title and SOPClass UID. This method does NOT perform
	 * the Association request.
	 * 
	 * @param host
	 *            The remote host name to which the MultiCMoveSCU will connect.
	 * @param port
	 *            The port to be used to set up the connection.
	 * @param calledAETitle
	 *            The called (Remote dicom service provider) application entity
	 *            title.
	 * @param localAETitle
	 *            The calling (Local dicom service provider) application entity
	 *            title.
	 * @param destinationAETitle
	 *            The destination (Remote destination) application entity title.
	 * @param sopClassUID
	 *            The SOP class to use for performing the C-MOVE requests.
	 */
	public static MultiCMoveSCU createMultiCMoveSCU(String host, int port,
			String calledAETitle, String localAETitle, String destinationAETitle,
			SOPClassUID sopClassUID) {
		// All arguments are passed through unchecked. The destination AE title names the entity
		// that receives the moved instances, which is separate from the called AE that performs
		// the move.
		return new BasicMultiCMoveSCU(host, port, calledAETitle, localAETitle,
				destinationAETitle, sopClassUID);
	}

}
