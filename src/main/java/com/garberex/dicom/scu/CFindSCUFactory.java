package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ResponsePolicy;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.impl.BasicMultiCFindSCU;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;

/**
 * A factory class for CFindSCU objects. Use this class to create new CFindSCU
 * for a certain remote dicom server. The class also provides methods to create
 * CFindSCU objects.
 * 
 * @see CFindSCU
 * 
 */
public class CFindSCUFactory extends SCUFactory {
	protected static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			CFindSCUFactory.class);

	/**
	 * Establishes an Association and executes one C-FIND request using the
	 * specified identifier, then releases the Association.
	 * 
	 * @param host
	 *            The remote dicom server hostname.
	 * @param port
	 *            The remote dicom server port.
	 * @param calledAE
	 *            The remote dicom server AE title.
	 * @param callingAE
	 *            The local dicom AE title to use.
	 * @param sopClassUID
	 *            The C-FIND SOP Class to use.
	 * @param identifier
	 *            The dicom object containing the C-FIND root.
	 * @param handler
	 *            An object that will be notified of received C-FIND responses.
	 * @return A collection containing all the objects that were returned with
	 *         the C-FIND response dimses.
	 * @exception SCUException
	 *                Thrown when an unexpected even occurs, such as receiving a
	 *                PDU that is not a PDU of type DIMSE.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	public static Collection executeCFind(String host, int port,
			String calledAE, String callingAE, SOPClassUID sopClassUID,
			DicomObject identifier, CFindSCU.ResponseHandler handler)
			throws SCUException, IOException {
		CFindSCU cFindSCU;
		Socket s = new Socket(host, port);
		try {
			// Note the argument order: callingAE comes before calledAE, the reverse of this
			// method's own parameters.
			cFindSCU = createCFindSCU(s, callingAE, calledAE, sopClassUID);
			// Priority 0 is used for every request made through this method.
			Collection result;
			try {
				result = cFindSCU.cfind(identifier, Command.MEDIUM_PRIORITY, handler);
			} catch (Exception e) {
				// the query failed: the association is still released before the failure is passed on
				try {
					release(cFindSCU.getAssociationIO());
				} catch (Exception releaseFailure) {
					log.error("Exception while releasing association: " + releaseFailure, releaseFailure);
				}
				throw e;
			}
			release(cFindSCU.getAssociationIO());
			return result;
		} catch (DicomException e) {
			// DicomException is wrapped, so callers of this method see only SCUException and
			// IOException.
			log.error("DicomException while executing C-FIND: " + e, e);
			throw new SCUException("DicomException while executing C-FIND: " + e,
					e);
		} finally {
			s.close();
		}
	}

	/**
	 * Create a new CFindSCU using the specified host and port, called AE title,
	 * calling AE, and C-FIND SOP Class. This method will perform the Association
	 * establishment and return the created CFindSCU object containing the
	 * Association.
	 * 
	 * @param host
	 *            The remote dicom server hostname.
	 * @param port
	 *            The remote dicom server port.
	 * @param calledAE
	 *            The remote dicom server AE title.
	 * @param callingAE
	 *            The local dicom AE title to use.
	 * @param sopClassUID
	 *            The C-FIND SOP class to use.
	 * @exception SCUException
	 *                Thrown when an unexpected even occurs, such as an
	 *                association is rejected or aborted.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	public static CFindSCU createCFindSCU(String host, int port,
			String callingAE, String calledAE, SOPClassUID sopClassUID)
			throws SCUException, IOException {
		// This socket is closed here only when no CFindSCU comes of it; otherwise closing it is
		// left to the caller.
		Socket s = new Socket(host, port);
		try {
			return createCFindSCU(s, callingAE, calledAE, sopClassUID);
		} catch (Exception e) {
			s.close();
			throw e;
		}
	}

	/**
	 * Creates a new CFindSCU using the specified Socket connection, called AE
	 * title, calling AE, and C-FIND SOP class. Note that the Socket object used
	 * will not be closed at the end of the Association by this class, if you
	 * want to close the sockets after you Association finishes, you need to
	 * call it yourself.
	 * 
	 * @param socket
	 *            The socket on which to establish the Association.
	 * @param callingAE
	 *            The local dicom AE title to use.
	 * @param calledAE
	 *            The remote dicom server AE title.
	 * @param sopClassUID
	 *            The C-FIND SOP class to use.
	 * @exception SCUException
	 *                Thrown when an unexpected even occurs, such as an
	 *                association is rejected or aborted.
	 * @exception IOException
	 *                Thrown when an I/O problem occurs.
	 */
	public static CFindSCU createCFindSCU(Socket socket, String callingAE,
			String calledAE, SOPClassUID sopClassUID) throws SCUException,
			IOException {
		AssociationIO assocIO;
		Request req;
		ULServiceMessage msg;
		Acknowledge ack;
		int resultCode;

		// Create AssociationIO that is going to be used by the CFindSCU
		assocIO = new AssociationIO(socket.getInputStream(), socket
				.getOutputStream());

		// Create a new Association Request to be used in the
		// Association Establishment
		req = new Request();
		req.setCalledTitle(calledAE);
		req.setCallingTitle(callingAE);
		try {
			// Presentation context 1 is proposed with a single transfer syntax. The CFindSCU
			// returned below is built with ID 1, so both values must change together.
			req.addPresentationContext(1, sopClassUID.getConstant(),
					new int[] { TransferSyntax.ImplicitVRLittleEndian });
		} catch (IllegalValueException e) {
			log.error("IllegalValueException while adding presentation context: "
					+ e, e);
			throw new SCUException(
					"IllegalValueException while adding presentation context: "
							+ e, e);
		}
		// The largest PDU this side offers to receive.
		req.setMaxPduSize(32768);

		// Send the Association Request, and wait for an Association
		// Reponse, if everything goes well when reading the PDU
		// we should receive an ack_PDU.
		msg = null;
		try {
			// Write and read failures are wrapped separately so the log shows which step failed.
			assocIO.write(req);
		} catch (DicomException e) {
			log.error("DicomException while writing Association Request: " + e,
					e);
			throw new SCUException(
					"DicomException while writing Association Request: " + e, e);
		}
		try {
			msg = assocIO.read();
		} catch (DicomException e) {
			log.error("DicomException while reading Association Response: " + e,
					e);
			throw new SCUException(
					"DicomException while writing Association Response: " + e,
					e);
		}

		// Interpret the received PDU
		switch (msg.getMessageType()) {
		case 1002: // associate acknowledge
			// The other side has accepted our Association Request, if
			// requested and offered presentation contexts match,
			// then we can get the waiting Request object from
			// the assoicationIO and add it to the CFindSCU the
			// CFindSCU will represent the Association.
			ack = (Acknowledge) msg;
			try {
				// An accepted association does not mean the presentation context was accepted. The
				// per-context result for this SOP class is checked here.
				resultCode = ResponsePolicy.getResultForAbstractSyntax(req,
						ack, sopClassUID.getConstant());
			} catch (IllegalValueException e) {
				log
						.error("IllegalValueException while calling getResultForAbstractSyntax: "
								+ e, e);
				throw new SCUException(
						"IllegalValueException while calling getResultForAbstractSyntax: "
								+ e);
			}
			if (resultCode == Acknowledge.ACCEPTANCE) {
				// presentation context accepted, return CFindSCU
				return new CFindSCU(assocIO, 1, sopClassUID);
			} else {
				// presentation context not accepted: the accepted association
				// is released before the refusal is reported
				try {
					release(assocIO);
				} catch (DicomException e) {
					log.error("DicomException while releasing association: " + e, e);
				}
				throw new SCUException(
						"association acknwowledge received but presentation context not accepted");
			}
		case 1003: // associate reject
			// remote dicom server did not accept our Association Request
			log.error("association reject received: " + msg);
			throw new SCUException("association reject received: " + msg);
		case 1007: // abort
			// remote dicom server aborted while we were trying
			// to create the CFindSCU
			log.error("abort received: " + msg);
			throw new SCUException("abort received: " + msg);
		default:
			// should not reach here, according to specs
			log.error("unexpected pdu received: " + msg);
			throw new SCUException("unexpected pdu received: " + msg);
		}
	}

	/**
	 * Creates a new MultiCFindSCU using the specified host and port, called AE
	 * title and calling AE, with the SOP Class defaulting to STUDY ROOT. This
	 * method does NOT perform the Association establishment.
	 * 
	 * @param host
	 *            The remote dicom server hostname.
	 * @param port
	 *            The remote dicom server port.
	 * @param calledAETitle
	 *            The remote dicom server AE title.
	 * @param localAETitle
	 *            The local dicom AE title to use.
	 * @return The new MultiCFindSCU created using the specified attribute.
	 */
	public static MultiCFindSCU createMultiCFindSCU(String host, int port,
			String calledAETitle, String localAETitle) {
		// Delegates with Study Root FIND and no extended negotiation.
		return createMultiCFindSCU(host, port, calledAETitle, localAETitle,
				SOPClass.StudyRootQueryRetrieveInformationModelFINDUID, null);
	}

	/**
	 * Creates a new MultiCFindSCU using the specified host and port, called AE
	 * title and calling AE, with the SOP Class defaulting to STUDY ROOT. This
	 * method does NOT perform the Association establishment.
	 * 
	 * @param host
	 *            The remote dicom server hostname.
	 * @param port
	 *            The remote dicom server port.
	 * @param calledAETitle
	 *            The remote dicom server AE title.
	 * @param localAETitle
	 *            The local dicom AE title to use.
	 * @param cFindExtendedNegotiation
	 *            An object that will handle the C-FIND extended negotiation.
	 * @return The new MultiCFindSCU created using the specified attribute.
	 */
	public static MultiCFindSCU createMultiCFindSCU(String host, int port,
			String calledAETitle, String localAETitle,
			CFindExtendedNegotiation cFindExtendedNegotiation) {
		// Same default SOP class, but with the given extended negotiation handler.
		return createMultiCFindSCU(host, port, calledAETitle, localAETitle,
				SOPClass.StudyRootQueryRetrieveInformationModelFINDUID,
				cFindExtendedNegotiation);
	}

	/**
	 * Creates a new MultiCFindSCU using the specified host and port, called AE
	 * title and calling AE, with the specified SOP Class. This method does NOT
	 * perform the Association establishment.
	 * 
	 * @param host
	 *            The remote dicom server hostname.
	 * @param port
	 *            The remote dicom server port.
	 * @param calledAETitle
	 *            The remote dicom server AE title.
	 * @param localAETitle
	 *            The local dicom AE title to use.
	 * @param sopClassUID
	 *            The SOP Class UID to use for this C-FIND.
	 * @return The new MultiCFindSCU created using the specified attribute.
	 */
	public static MultiCFindSCU createMultiCFindSCU(String host, int port,
			String calledAETitle, String localAETitle, SOPClassUID sopClassUID) {
		// No extended negotiation is passed when only the SOP class is given.
		return createMultiCFindSCU(host, port, calledAETitle, localAETitle, sopClassUID,
				null);
	}

	/**
	 * Creates a new MultiCFindSCU using the specified host and port, called AE
	 * title and calling AE, with the specified SOP Class. This method does NOT
	 * perform the Association establishment.
	 * 
	 * @param host
	 *            The remote dicom server hostname.
	 * @param port
	 *            The remote dicom server port.
	 * @param calledAETitle
	 *            The remote dicom server AE title.
	 * @param localAETitle
	 *            The local dicom AE title to use.
	 * @param sopClassUID
	 *            The SOP Class UID to use for this C-FIND.
	 * @param cFindExtendedNegotiation
	 *            An object that will handle the C-FIND extended negotiation.
	 * @return The new MultiCFindSCU created using the specified attribute.
	 */
	public static MultiCFindSCU createMultiCFindSCU(String host, int port,
			String calledAETitle, String localAETitle, SOPClassUID sopClassUID,
			CFindExtendedNegotiation cFindExtendedNegotiation) {
		// All createMultiCFindSCU overloads end here, so defaults are supplied only by the
		// overloads above.
		return new BasicMultiCFindSCU(host, port, calledAETitle, localAETitle,
				sopClassUID, cFindExtendedNegotiation);
	}
}
