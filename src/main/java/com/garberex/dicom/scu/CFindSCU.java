package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.PduException;
import com.garberex.dicom.network.ReleaseRequest;
import com.garberex.dicom.network.StatusCode;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The CFindSCU class takes care of the interaction to perform one C-FIND
 * request within an already-created Association.
 * 
 * @see SCU
 */
public class CFindSCU {
	/**
	 * One logger per instance, named after CFindSCU.
	 */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			CFindSCU.class);
	/**
	 * The associationIO that this CFindSCU is associated with.
	 */
	private AssociationIO associationIO;

	/**
	 * The C-FIND SOP class (PatientRoot or StudyRoot) to use for the C-FIND.
	 */
	private SOPClassUID sopClassUID;

	/**
	 * The presentation context id to use for this operation.
	 */
	private int presentationContextID;

	/**
	 * The C-FIND request the object is executing, <code>null</code> if it has
	 * not sent the request yet.
	 */
	private Command findreq = null;

	/**
	 * Set to true if CANCEL has been performed.
	 */
	private boolean canceled = false;

	/**
	 * Constructor for CFindSCU, should not be called directly from other
	 * classes, use factory method in CFindSCUFactory instead.
	 * 
	 * @param associationIO
	 *            The associationIO that this CFindSCU is associated with.
	 * @param presentationContextID
	 *            The presentation context to use for this operation.
	 * @param sopClassUID
	 *            The C-FIND SOP class to use.
	 * @see CFindSCUFactory
	 */
	public CFindSCU(AssociationIO associationIO, int presentationContextID,
			SOPClassUID sopClassUID) {
		this.associationIO = associationIO; // save the pointer
		this.presentationContextID = presentationContextID;
		this.sopClassUID = sopClassUID;
	}

	/**
	 * Returns the associationIO that this CFindSCU is currently using. Note
	 * that the user will have to close the association after performing all C-FIND
	 * operations.
	 * 
	 * @see <code>AssociationIO</code> to see how to do this.
	 * @return An <code>AssociationIO</code> object containing all the
	 *         parameters for the already created Association.
	 */
	public AssociationIO getAssociationIO() {
		return associationIO;
	}

	/**
	 * Executes one C-FIND operation on the already created Association using
	 * the objects set by the constructor, the C-FIND operation is performed
	 * using the specified root identifier and priority. This method will block
	 * until receiving all responses from the peer. Note that this method cannot
	 * be invoked multiple times in a row. If you want multiple C-FIND
	 * operations within one Association, you should either use factory class
	 * CFindSCUFactory.executeCFind() for each operation, or create separate CFindSCU
	 * objects using CFindSCUFactory.createCFindSCU() and use each object for one
	 * C--FIND operation only.
	 * 
	 * @param identifier
	 *            The dicom object containing the C-FIND root.
	 * @param priority
	 *            The C-FIND operation priority.
	 * @param handler
	 *            An object implementing <code>ResponseHandler</code> that will
	 *            be handle the responses as they arrive.
	 * @return A <code>Collection</code> containing the response DicomObjects.
	 *         If the C-FIND command produced no response this Collection will
	 *         be empty.
	 * @exception DicomException
	 *                Thrown when a dicom related problem occurs.
	 * @exception SCUException
	 *                Thrown when an unexpected even occurs, such as a PDU that
	 *                is not a PDU of type DIMSE.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 * @see CFindSCU.ResponseHandler
	 */
	public Collection cfind(DicomObject identifier, int priority,
			ResponseHandler handler) throws SCUException, DicomException,
			IOException {
		List result; // the objects to be returned by this method
		int messageID; // the messageID to use for the C-FIND request
		Command findreq; // the C-FIND command
		ULServiceMessage msg; // message used for reading
		boolean end = false; // signals end of associationIO

		// Every request gets a fresh message ID from SCUFactory. ccancelfind builds its cancel
		// from this command, so the cancel carries the same ID.
		messageID = SCUFactory.getMessageID();
		findreq = Command.createCFindReq(messageID, sopClassUID.getConstant(),
				priority);
		// The identifier travels as the data set of the request, on the presentation context
		// negotiated for this SOP class.
		Dimse dimse = new Dimse(presentationContextID, findreq, identifier);
		this.associationIO.write(dimse);
		// The local findreq shadows the field, so the field is set explicitly. It is set only
		// after the write returns, so if the write fails, ccancelfind still refuses to cancel.
		this.findreq = findreq; // signal that the request has been sent
		// the dataset of every pending C-FIND-RSP is added to the result List
		result = new ArrayList();

		// waiting for response Dimse -> the responsibility of this loop is to
		// only receive PDUs of type Dimse, it calls handleCFindResponse() to
		// handle the responses themselves, this method has flag end to signal
		// that the end of the loop has been reached.
		while (!end) {
			// The loop ends only when handleCFindResponse returns true or when an exception leaves
			// it.
			msg = this.associationIO.read();
			switch (msg.getMessageType()) {
			case 1004: // DIMSE
				end = handleCFindResponse(result, (Dimse) msg, handler);
				break;
			// A peer abort ends the operation with an exception, and the datasets gathered so far
			// in result are not returned.
			case 1007: // abort
				log.error("abort received when expecting dimse: " + msg);
				throw new SCUException(
						"abort received when expecting dimse: " + msg);
			default:
				log.error("unexpected pdu received when expecting dimse: "
						+ msg);
				throw new SCUException(
						"unexpected pdu received when expecting dimse: " + msg);
			}
		}

		// This holds only the pending datasets received before a cancel. The dataset of the final
		// response is never added.
		return result;
	}

	/**
	 * Cancels the current C-FIND operation by sending a C-CANCEL-FIND request
	 * containing the messageID set in the last C-FIND request.
	 * 
	 * @exception DicomException
	 *                Thrown when a dicom related problem occurs.
	 * @exception SCUException
	 *                Thrown when cancel is performed before C-FIND request is
	 *                send.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	public void ccancelfind() throws SCUException, DicomException, IOException {
		// A cancel refers to the request's message ID, so it is refused until cfind has written
		// its request.
		if (this.findreq == null) {
			log
					.error("error sending C-CANCEL-FIND: unable to cancel before C-FIND request has been sent");
			throw new SCUException(
					"error sending C-CANCEL-FIND: unable to cancel before C-FIND request has been sent");
		}
		Command ccancelfindreq = Command.createCCancel(this.findreq);
		// A cancel request carries no data set.
		Dimse dimse = new Dimse(presentationContextID, ccancelfindreq, null);
		this.associationIO.write(dimse);
		// From here on, pending responses still reach the handler but their datasets are kept out
		// of the result.
		this.canceled = true;
	}

	/**
	 * Utility method used by cfind() to handle the response commands (dimses)
	 * that arrive.
	 * 
	 * @param list
	 *            The list where received response datasets are stored.
	 * @param msg
	 *            The command containing the response.
	 * @param handler
	 *            An object implementing <code>ResponseHandler</code> that will
	 *            be handle the response as it arrives.
	 * @return A boolean value indicating whether the cfind() reception loop has
	 *         reached its end.
	 * @exception SCUException
	 *                Thrown when an unexpected response command is received.
	 */
	private boolean handleCFindResponse(List list, Dimse msg,
			ResponseHandler handler) throws IOException, DicomException,
			SCUException {
		Command cmd;
		StatusCode sc;

		cmd = msg.getCommand();
		// Any command other than a C-FIND-RSP means the peer is out of step with this request, so
		// the association is aborted before throwing.
		if (cmd.getCommandType() != Command.C_FIND_RESPONSE) {
			// unknown response
			log.error("unexpected response command received: "
					+ cmd.getCommandName() + ", aborting");
			this.associationIO.write(new Abort(Abort.DICOM_UL_SERVICE_USER,
					Abort.REASON_NOT_SPECIFIED));
			throw new SCUException("unexpected response command received: "
					+ cmd.getCommandName() + ", aborting");
		}

		// The status is read with the C-FIND table. The checks below run in order and the first
		// match decides. Returning true ends the read loop in cfind.
		sc = StatusCode.forCFIND(cmd.getStatus());
		if (sc.isSuccess()) {
			// cfind successful
			handler.success(msg);
			log.debug("received success C-FIND response");
			// Success is the final response, and its dataset is not added to the list.
			return true;
		} else if (sc.isPending()) {
			// more elements are expected
			handler.pending(msg);
			// The handler is called for every pending response, even after a cancel. Only the
			// collection is filtered here.
			if (!this.canceled) {
				log
						.debug("received pending C-FIND response, adding response dataset to collection");
				list.add(msg.getDataSet());
			} else {
				log
						.debug("received pending C-FIND response when already canceled, omitting response dataset from collection");
			}
			return false;
		} else if (sc.isFailure()) {
			// cfind failed
			handler.failed(msg);
			// Failure ends the loop without an exception, so cfind still returns the datasets
			// collected before it.
			return true;
		} else if (sc.isCancel()) {
			// cfind has been canceled
			handler.canceled(msg);
			// A cancel status ends the loop whether or not this side asked for it. An unrequested
			// cancel is only logged.
			if (this.canceled) {
				return true;
			} else {
				log.error("unexpected status of canceled in C-FIND response");
				return true;
			}
		} else if (sc.isUnknown()) {
			// unknown status, abort
			log.error("unknown status code returned for C-FIND: " + sc
					+ ",aborting");
			// The association is aborted, yet the loop ends normally, and cfind returns the
			// datasets gathered so far.
			this.associationIO.write(new Abort(Abort.DICOM_UL_SERVICE_USER,
					Abort.REASON_NOT_SPECIFIED));
			return true;
		} else {
			// this branch should be unreachable
			log.error("internal error: code should not reach this point");
			throw new SCUException(
					"internal error: code should not reach this point");
		}
	}

	/**
	 * This method will request to release the Association.
	 * 
	 * @exception DicomException
	 *                Thrown when a dicom related problem occurs.
	 * @exception PduException
	 *                Thrown when a PDU related problem occurs.
	 * @exception SCUException
	 *                Thrown when an unexpected even occurs, such as receiving a
	 *                PDU that is not a release response PDU.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	public void close() throws DicomException, IOException, PduException,
			SCUException {
		this.associationIO.write(new ReleaseRequest());
		// Exactly one message is read after the release request. Anything other than a release
		// response throws, and no abort is sent.
		ULServiceMessage msg = this.associationIO.read();
		if (msg.getMessageType() != 1006) { // release response
			// unexpected message type
			throw new SCUException("unexpected release response message: "
					+ msg.getMessageType());
		}
	}

	/**
	 * A C-FIND response handler interface. Use this interface in the cfind()
	 * method.
	 */
	public static interface ResponseHandler {
		/**
		 * Callback method, called when a C-FIND response with status "pending"
		 * is received. Note that this callback is called before the normal
		 * treatment of the pending status (adding the pending dataset to the
		 * result collection). By throwing a RuntimeException in this method,
		 * you can intercept the processing before any accumulation of
		 * intermediate dataset is done.
		 * 
		 * @param dimse
		 *            The received dimse containing the pending response.
		 */
		void pending(Dimse dimse);

		/**
		 * Callback method, called when a C-FIND response with status "success"
		 * is received.
		 * 
		 * @param dimse
		 *            The received dimse containing the success response.
		 */
		void success(Dimse dimse);

		/**
		 * Callback method, called when a C-FIND response with status "failure"
		 * is received.
		 * 
		 * @param dimse
		 *            The received dimse containing the failure response.
		 */
		void failed(Dimse dimse);

		/**
		 * Callback method, called when a C-FIND response with status "canceled"
		 * is received.
		 * 
		 * @param dimse
		 *            The received dimse containing the cancel response.
		 */
		void canceled(Dimse dimse);
	}
}
