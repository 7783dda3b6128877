package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DumpUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * The CStoreSCU class takes care of the interaction to perform one C-STORE
 * request within an already-created Association.
 * 
 * @see SCU
 */
public class CStoreSCU {
	/**
	 * One logger per instance, named after CStoreSCU.
	 */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			CStoreSCU.class);
	/**
	 * The associationIO that this CStoreSCU is associated with.
	 */
	private AssociationIO associationIO;

	/**
	 * The C-STORE SOP class to use for the C-STORE.
	 */
	private SOPClassUID sopClassUID;

	/**
	 * The presentation context id to use for this operation.
	 */
	private int presentationContextID;

	/**
	 * Set to true if CANCEL has been performed.
	 */
	private boolean canceled = false;

	/**
	 * Constructor for CStoreSCU.
	 * 
	 * @param associationIO
	 *            The associationIO that this CStoreSCU is associated with.
	 * @param presentationContextID
	 *            The presentation context to use for this operation.
	 * @param sopClassUID
	 *            The C-STORE SOP class to use.
	 */
	public CStoreSCU(AssociationIO associationIO, int presentationContextID,
			SOPClassUID sopClassUID) {
		this.associationIO = associationIO; // save the pointer
		this.presentationContextID = presentationContextID;
		this.sopClassUID = sopClassUID;
	}

	/**
	 * Returns the associationIO that this CStoreSCU is currently using. Note
	 * that the user will have to close the association after performing all
	 * C-STORE operations.
	 * 
	 * @see <code>AssociationIO</code> to see how to do this.
	 * @return An <code>AssociationIO</code> object containing all the
	 *         parameters for the already created Association.
	 */
	public AssociationIO getAssociationIO() {
		return this.associationIO;
	}

	/**
	 * Executes one C-STORE operation on the already created association using
	 * the objects set by the constructor, the C-STORE operation is performed
	 * using the specified dataset and priority. This method will block until
	 * receiving the response from the peer.
	 * 
	 * @param dataset
	 *            The dicom object that will be send (must not be <b>null</b>).
	 * @param priority
	 *            The C-STORE operation priority.
	 * @return A <code>Command</code> containing the C-STORE response.
	 * @exception DicomException
	 *                Thrown when a dicom related problem occurs.
	 * @exception SCUException
	 *                Thrown when an unexpected even occurs, such as a PDU that
	 *                is not a PDU of type DIMSE.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	public Command cstore(DicomObject dataset, int priority)
			throws SCUException, DicomException, IOException {
		int messageID; // the messageID to use for the C-STORE request
		Command storereq; // the C-STORE command
		ULServiceMessage msg; // message used for reading
		String sopInstanceUID; // required to create a C-STORE request

		// Every request gets a fresh message ID from SCUFactory.
		messageID = SCUFactory.getMessageID();
		// The request's instance UID is taken from the dataset itself, so a null dataset fails
		// here with a NullPointerException before anything is sent.
		sopInstanceUID = dataset.getString(524312, 0); // SOP Instance UID
		storereq = Command.createCStoreReq(messageID, sopClassUID.getConstant(),
				priority, sopInstanceUID);
		// The dump is built only when debug logging is on, because it formats the whole command.
		if (log.isDebugEnabled()) {
			DumpUtils dmpUtils = new DumpUtils(true, false);
			StringBuffer sb = new StringBuffer();
			dmpUtils.dump(storereq, sb);
			log.debug("");
			log.debug("DUMP C-STORE REQUEST:");
			log.debug("\r\n" + sb.toString());
		}
		// The SOP class in the request comes from the constructor, not from the dataset.
		Dimse dimse = new Dimse(presentationContextID, storereq, dataset);
		this.associationIO.write(dimse);

		// waiting for response Dimse
		msg = this.associationIO.read();
		// Exactly one message is read, since a C-STORE gets a single response. Its status is not
		// checked here, so the caller must read it from the returned command.
		switch (msg.getMessageType()) {
		case 1004: // DIMSE
			Dimse resDimse = (Dimse) msg;
			if (log.isDebugEnabled()) {
				DumpUtils dmpUtils = new DumpUtils(true, false);
				StringBuffer sb = new StringBuffer();
				dmpUtils.dump(resDimse.getCommand(), sb);
				log.debug("");
				log.debug("DUMP C-STORE RESPONSE:");
				log.debug("\r\n" + sb.toString());
			}
			// Only the command is returned; any data set in the response is dropped.
			return resDimse.getCommand();
		case 1007: // abort
			log.error("abort received when expecting dimse: " + msg);
			throw new SCUException(
					"abort received when expecting dimse: " + msg);
		default:
			log.error("unexpected pdu received when expecting dimse: " + msg);
			throw new SCUException(
					"unexpected pdu received when expecting dimse: " + msg);
		}
	}
}
