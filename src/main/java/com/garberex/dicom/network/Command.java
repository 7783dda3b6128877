/*
 * Holds the elements of a DIMSE command set as a DicomObject keyed by tag, with typed accessors
 * and static factories for requests and responses. Getters read a tag through parseAsInt,
 * parseAsString or parseAsSOPClass, which throw a DicomException naming the tag when a mandatory
 * value is absent. Requests are built through newReqCommand and responses through newResCommand.
 * Each response factory copies the message id, SOP class and, where used, the SOP instance from
 * the request it answers, so the request must carry those values.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

public class Command extends DicomObject
{
	/**
	 * Each response constant is its request value with bit 0x8000 set, e.g. C_STORE_REQUEST 0x0001
	 * and C_STORE_RESPONSE 0x8001; C_CANCEL_REQUEST has no response counterpart.
	 */
	public static final int N_EVENT_REPORT_REQUEST = 0x0100;
	public static final int N_EVENT_REPORT_RESPONSE = 0x8100;
	public static final int N_GET_REQUEST = 0x0110;
	public static final int N_GET_RESPONSE = 0x8110;
	public static final int N_SET_REQUEST = 0x0120;
	public static final int N_SET_RESPONSE = 0x8120;
	public static final int N_ACTION_REQUEST = 0x0130;
	public static final int N_ACTION_RESPONSE = 0x8130;
	public static final int N_CREATE_REQUEST = 0x0140;
	public static final int N_CREATE_RESPONSE = 0x8140;
	public static final int N_DELETE_REQUEST = 0x0150;
	public static final int N_DELETE_RESPONSE = 0x8150;
	public static final int C_STORE_REQUEST = 0x0001;
	public static final int C_STORE_RESPONSE = 0x8001;
	public static final int C_GET_REQUEST = 0x0010;
	public static final int C_GET_RESPONSE = 0x8010;
	public static final int C_FIND_REQUEST = 0x0020;
	public static final int C_FIND_RESPONSE = 0x8020;
	public static final int C_MOVE_REQUEST = 0x0021;
	public static final int C_MOVE_RESPONSE = 0x8021;
	public static final int C_ECHO_REQUEST = 0x0030;
	public static final int C_ECHO_RESPONSE = 0x8030;
	public static final int C_CANCEL_REQUEST = 0x0fff;
	/**
	 * Values meant for setPriority; the factories pass the caller's priority through without
	 * checking it against these.
	 */
	public static final int MEDIUM_PRIORITY = 0x0000;
	public static final int HIGH_PRIORITY = 0x0001;
	public static final int LOW_PRIORITY = 0x0002;
	
	/**
	 * Package-private, so outside the package commands come from the static factories, while
	 * DimseReader creates an empty one and fills it from the command stream.
	 */
	Command() {}
	
	// getters/setters for well known elements
	
	public int getCommandType() throws DicomException
	{
		// Throws DicomException if the command type is absent; a stored value that is not an
		// Integer would fail the cast with ClassCastException.
		return parseAsInt(0x0100);
	}
	
	public void setCommandType(int commandType) throws DicomException
	{
		set(0x0100, new Integer(commandType));
	}
	
	public int getMessageID() throws DicomException
	{
		return parseAsInt(0x0110);
	}
	
	public void setMessageID(int messageID) throws DicomException
	{
		set(0x0110, new Integer(messageID));
	}
	
	public int getResponseMessageID() throws DicomException
	{
		return parseAsInt(0x0120);
	}
	
	public void setResponseMessageID(int messageID) throws DicomException
	{
		set(0x0120, new Integer(messageID));
	}
	
	public int getStatus() throws DicomException
	{
		return parseAsInt(0x0900);
	}
	
	public void setStatus(int status) throws DicomException
	{
		set(0x0900, new Integer(status));
	}
	
	public int getAffectedSOPClass() throws DicomException
	{
		// Maps the stored UID string back to its SOPClass constant and fails if that UID is not in
		// the dictionary.
		return parseAsSOPClass(0x0002);
	}
	
	public void setAffectedSOPClass(int affectedSOPClassUID) throws DicomException
	{
		// Converts the int constant to its UID string before storing, since the element holds the
		// string; an IllegalValueException from the lookup is rethrown as DicomException with the
		// original as its cause.
		try {
			set(0x0002, UID.getUIDEntry(affectedSOPClassUID).getValue());
		} catch (IllegalValueException ex) {
			DicomException dcmex = new DicomException(ex+"");
			dcmex.initCause(ex);
			throw dcmex;
		}
	}
	
	public int getRequestedSOPClass() throws DicomException
	{
		return parseAsSOPClass(0x0003);
	}
	
	public void setRequestedSOPClass(int requestedSOPClassUID) throws DicomException
	{
		// Same conversion and wrapping as setAffectedSOPClass, stored under the requested SOP
		// class tag instead.
		try {
			set(0x0003, UID.getUIDEntry(requestedSOPClassUID).getValue());
		} catch (IllegalValueException ex) {
			DicomException dcmex = new DicomException(ex+"");
			dcmex.initCause(ex);
			throw dcmex;
		}
	}
	
	public String getAffectedSOPInstance() throws DicomException
	{
		return parseAsString(0x1000);
	}
	
	public void setRequestedSOPInstance(String sopInstanceUID) throws DicomException
	{
		set(0x1001, sopInstanceUID);
	}
	
	public String getRequestedSOPInstance() throws DicomException
	{
		return parseAsString(0x1001);
	}
	
	public void setAffectedSOPInstance(String sopInstanceUID) throws DicomException
	{
		set(0x1000, sopInstanceUID);
	}
	
	public void hasData(boolean b) throws DicomException
	{		
		// The flag is encoded in tag 0x0800: 0x0101 marks no data set and 0x0000 marks one
		// present.
		if (!b) {
			set(0x0800, new Integer(0x0101));
		} else {
			set(0x0800, new Integer(0x0000));
		}
	}
	
	public boolean hasData() throws DicomException
	{		
		Object o = get(0x0800);
		
		if (o == null) {
			throw new DicomException(errorString(0x0800, "tag value missing"));
		} else {
			// Any value other than 0x0101 counts as data present, so a value received from a peer
			// need not be 0x0000 for this to return true.
			return !(((Integer) o).intValue() == 0x0101);
		}
	}
	
	public int getPriority() throws DicomException
	{
		return parseAsInt(0x0700);
	}
	
	public void setPriority(int priority) throws DicomException
	{
		set(0x0700, new Integer(priority));
	}
	
	public String getMoveOriginatorAE() throws DicomException
	{
		return parseAsString(0x1030);
	}
	
	public void setMoveOriginatorAE(String moveAE) throws DicomException
	{
		set(0x1030, moveAE);
	}
	
	public int getRemainingSuboperations() throws DicomException
	{
		// Optional element: returns -1 instead of throwing when it is absent, as do the other
		// suboperation counts and the event and action type getters, so callers must treat -1 as
		// missing.
		return parseAsInt(0x1020, false);
	}
	
	public void setRemainingSuboperations(int remainingSubops) throws DicomException
	{
		set(0x1020, new Integer(remainingSubops));
	}
	
	public int getCompletedSuboperations() throws DicomException
	{
		return parseAsInt(0x1021, false);
	}
	
	public void setCompletedSuboperations(int completedSubops) throws DicomException
	{
		set(0x1021, new Integer(completedSubops));
	}
	
	public int getFailedSuboperations() throws DicomException
	{
		return parseAsInt(0x1022, false);
	}
	
	public void setFailedSuboperations(int failedSubops) throws DicomException
	{
		set(0x1022, new Integer(failedSubops));
	}
	
	public int getWarningSuboperations() throws DicomException
	{
		return parseAsInt(0x1023, false);
	}
	
	public void setWarningSuboperations(int warningSubops) throws DicomException
	{
		set(0x1023, new Integer(warningSubops));
	}
	
	public int getMoveOriginatorID() throws DicomException
	{
		return parseAsInt(0x1031);
	}
	
	public void setMoveOriginatorMessageID(int moveOriginatorMessageID) throws DicomException
	{
		set(0x1031, new Integer(moveOriginatorMessageID));
	}
	
	public void setMoveDestination(String moveDestinationAE) throws DicomException
	{
		set(0x0600, moveDestinationAE);
	}
	
	public int getEventTypeID() throws DicomException
	{
		return parseAsInt(0x1002, false);
	}
	
	public void setEventTypeID(int eventTypeID) throws DicomException
	{
		set(0x1002, new Integer(eventTypeID));
	}
	
	public int getActionTypeID() throws DicomException
	{
		return parseAsInt(0x1008, false);
	}
	
	public void setActionTypeID(int actionTypeID) throws DicomException
	{
		set(0x1008, new Integer(actionTypeID));
	}
	
	public String getCommandName() throws DicomException
	{
		// Unknown codes throw instead of yielding a placeholder name, so even naming an
		// unrecognised command raises DicomException.
		int commandType = getCommandType();

		switch (commandType) {
			case C_STORE_REQUEST:
				return "C-STORE-REQUEST";
			case C_STORE_RESPONSE:
				return "C-STORE-RESPONSE";
			case C_ECHO_REQUEST:
				return "C-ECHO-REQUEST";
			case C_ECHO_RESPONSE:
				return "C-ECHO-RESPONSE";
			case C_FIND_REQUEST:
				return "C-FIND-REQUEST";
			case C_FIND_RESPONSE:
				return "C-FIND-RESPONSE";
			case C_GET_REQUEST:
				return "C-GET-REQUEST";
			case C_GET_RESPONSE:
				return "C-GET-RESPONSE";
			case C_MOVE_REQUEST:
				return "C-MOVE-REQUEST";
			case C_MOVE_RESPONSE:
				return "C-MOVE-RESPONSE";
			case C_CANCEL_REQUEST:
				return "C-CANCEL-REQUEST";
			case N_EVENT_REPORT_REQUEST:
				return "N-EVENT-REPORT-REQUEST";
			case N_EVENT_REPORT_RESPONSE:
				return "N-EVENT-REPORT-RESPONSE";
			case N_GET_REQUEST:
				return "N-GET-REQUEST";
			case N_GET_RESPONSE:
				return "N-GET-RESPONSE";
			case N_SET_REQUEST:
				return "N-SET-REQUEST";
			case N_SET_RESPONSE:
				return "N-SET-RESPONSE";
			case N_ACTION_REQUEST:
				return "N-ACTION-REQUEST";
			case N_ACTION_RESPONSE:
				return "N-ACTION-RESPONSE";
			case N_CREATE_REQUEST:
				return "N-CREATE-REQUEST";
			case N_CREATE_RESPONSE:
				return "N-CREATE-RESPONSE";
			case N_DELETE_REQUEST:
				return "N-DELETE-REQUEST";
			case N_DELETE_RESPONSE:
				return "N-DELETE-RESPONSE";
			default:
				throw new DicomException("Unknown command field: " + commandType);
		}
	}

	// factory and servicing methods for building well known commands

	private static Command newReqCommand(
		int commandType, int messageID, boolean hasData, int sopClassUID)
		throws DicomException
	{
		// Sets the elements common to every request: command type, data set flag and message id.
		Command cmd = new Command();

		cmd.setCommandType(commandType);
		cmd.hasData(hasData);
		cmd.setMessageID(messageID);

		// N-GET, N-SET, N-ACTION and N-DELETE store the SOP class under the requested tag; every
		// other type uses the affected tag, e.g. C_STORE_REQUEST sets the affected SOP class.
		switch (commandType) {
			case Command.N_GET_REQUEST:
			case Command.N_SET_REQUEST:
			case Command.N_ACTION_REQUEST:
			case Command.N_DELETE_REQUEST:
				cmd.setRequestedSOPClass(sopClassUID);
				break;
			default:
				cmd.setAffectedSOPClass(sopClassUID);
		}

		return cmd;
	}

	private static Command newResCommand(
		int commandType, int messageID, boolean hasData, int affectedSOPClassUID)
		throws DicomException
	{
		// The request's message id is stored as the response message id, and the SOP class always
		// goes to the affected tag, whichever tag the request used.
		Command cmd = new Command();

		cmd.setCommandType(commandType);
		cmd.hasData(hasData);
		cmd.setResponseMessageID(messageID);
		cmd.setAffectedSOPClass(affectedSOPClassUID);

		return cmd;
	}

    public static Command createCEchoReq(
    	int messageID, int affectedSOPClassUID)
    	throws DicomException
    {
		// C-ECHO carries no data set.
		Command cmd = newReqCommand(
			C_ECHO_REQUEST,
			messageID,
			false,
			affectedSOPClassUID);

		return cmd;
	}
    
    public static Command createCEchoRes(
		Command cechoreqcmd, int status)
		throws DicomException
	{
		// Echoes the request's message id and affected SOP class; throws if the request lacks
		// either.
		Command cmd = newResCommand(
			C_ECHO_RESPONSE,
			cechoreqcmd.getMessageID(),
			false,
			cechoreqcmd.getAffectedSOPClass());

		cmd.setStatus(status);

		return cmd;
	}
    
    public static Command createCStoreReq(
		int messageID,
		int affectedSOPClassUID,
		int priority,
		String affectedSOPInstanceUID)
		throws DicomException
	{
		// C-STORE requests always announce a data set after the command.
		Command cmd = newReqCommand(
			C_STORE_REQUEST,
			messageID,
			true,
			affectedSOPClassUID);

		cmd.setAffectedSOPInstance(affectedSOPInstanceUID);
		cmd.setPriority(priority);

		return cmd;
	}
    
    public static Command createCStoreRes(
		Command cStoreReq, int status)
		throws DicomException
	{
		Command cmd = newResCommand(
			C_STORE_RESPONSE,
			cStoreReq.getMessageID(),
			false,
			cStoreReq.getAffectedSOPClass());

		// Copies the instance UID from the request, which throws if the request has none.
		cmd.setAffectedSOPInstance(cStoreReq.getAffectedSOPInstance());
		cmd.setStatus(status);

		return cmd;
	}

    public static Command createCFindReq(
		int messageID, int affectedSOPClassUID, int priority)
		throws DicomException
	{
		Command cmd = newReqCommand(
			C_FIND_REQUEST,
			messageID,
			true,
			affectedSOPClassUID);

		cmd.setPriority(priority);

		return cmd;
	}
    
    public static Command createCFindRes(
		Command cFindReq, int status, boolean identifier)
		throws DicomException
	{
		// identifier decides whether a data set follows this response; the request's priority is
		// not copied.
		Command cmd = newResCommand(
			C_FIND_RESPONSE,
			cFindReq.getMessageID(),
			identifier,
			cFindReq.getAffectedSOPClass());

		cmd.setStatus(status);

		return cmd;
	}

    public static Command createCCancel(Command cReq)
        throws DicomException
    {
		// Built without newResCommand because a cancel carries no SOP class; its response message
		// id is the message id of the request being cancelled.
		Command cmd = new Command();
		cmd.setCommandType(C_CANCEL_REQUEST);
		cmd.hasData(false);
		cmd.setResponseMessageID(cReq.getMessageID());
		
		return cmd;
	}

    public static Command createCGetReq(
		int messageID, int affectedSOPClassUID, int priority)
		throws DicomException
	{
		Command cmd = newReqCommand(
			C_GET_REQUEST,
			messageID,
			true,
			affectedSOPClassUID);

		cmd.setPriority(priority);

		return cmd;
	}
    
    public static Command createCGetRes(
		Command cGetReq, int status, boolean identifier)
		throws DicomException
	{
		Command cmd = newResCommand(
			C_GET_RESPONSE,
			cGetReq.getMessageID(),
			identifier,
			cGetReq.getAffectedSOPClass());

		cmd.setStatus(status);

		return cmd;
	}

    public static Command createCMoveReq(
        int messageID,
        int affectedSOPClassUID,
        int priority,
        String moveDestinationAE)
        throws DicomException
    {
		Command cmd = newReqCommand(
			C_MOVE_REQUEST,
			messageID,
			true,
			affectedSOPClassUID);

		cmd.setPriority(priority);
		cmd.setMoveDestination(moveDestinationAE);

		return cmd;
	}
    
    public static Command createCMoveRes(
		Command cMoveReq, int status, boolean identifier)
		throws DicomException
	{
		Command cmd = newResCommand(
			C_MOVE_RESPONSE,
			cMoveReq.getMessageID(),
			identifier,
			cMoveReq.getAffectedSOPClass());

		cmd.setStatus(status);

		return cmd;
	}

    public static Command createNEventReportReq(
        int messageID,
        int affectedSOPClassUID,
        String affectedSOPInstanceUID,
        int eventTypeID,
        boolean identifier)
        throws DicomException
    {
		// Unlike the C requests, the caller decides whether a data set follows.
		Command cmd = newReqCommand(
			N_EVENT_REPORT_REQUEST,
			messageID,
			identifier,
			affectedSOPClassUID);

        cmd.setAffectedSOPInstance(affectedSOPInstanceUID);
        cmd.setEventTypeID(eventTypeID);

        return cmd;
    }

    public static Command createNEventReportRes(
        Command nEventReportReq, int status, boolean identifier)
        throws DicomException
    {
        // Reads the SOP class from the request's affected tag, where newReqCommand stored it for
        // N-EVENT-REPORT.
        Command cmd = newResCommand(
			N_EVENT_REPORT_RESPONSE,
			nEventReportReq.getMessageID(),
			identifier,
			nEventReportReq.getAffectedSOPClass());

        cmd.setStatus(status);
		cmd.hasData(identifier);

        return cmd;
    }

    public static Command createNGetReq(
        int messageID,
        int requestedSOPClassUID,
        String requestedSOPInstanceUID)
        throws DicomException
    {
        Command cmd = newReqCommand(
			N_GET_REQUEST,
			messageID,
			false,
			requestedSOPClassUID);

		cmd.setRequestedSOPInstance(requestedSOPInstanceUID);

        return cmd;
    }

    public static Command createNGetRes(
        Command nGetReq, int status, boolean identifier)
        throws DicomException
    {
        // N-GET requests keep class and instance under the requested tags, so both are read there
        // and written back as affected values, e.g. a request for instance X yields a response
        // whose affected instance is X.
        Command cmd = newResCommand(
			N_GET_RESPONSE,
			nGetReq.getMessageID(),
			identifier,
			nGetReq.getRequestedSOPClass());

		cmd.setAffectedSOPInstance(nGetReq.getRequestedSOPInstance());
		cmd.setStatus(status);

        return cmd;
    }

    public static Command createNSetReq(
        int messageID,
        int requestedSOPClassUID,
        String requestedSOPInstanceUID)
        throws DicomException
    {
        Command cmd = newReqCommand(
			N_SET_REQUEST,
			messageID,
			true,
			requestedSOPClassUID);

		cmd.setRequestedSOPInstance(requestedSOPInstanceUID);

        return cmd;
    }


    public static Command createNSetRes(
        Command nSetReq, int status, boolean identifier)
        throws DicomException
    {
        // Same requested-to-affected mapping as createNGetRes, applied to an N-SET request.
        Command cmd = newResCommand(
			N_SET_RESPONSE,
			nSetReq.getMessageID(),
			identifier,
			nSetReq.getRequestedSOPClass());

		cmd.setAffectedSOPInstance(nSetReq.getRequestedSOPInstance());
		cmd.setStatus(status);

        return cmd;
    }

    public static Command createNActionReq(
        int messageID,
        int requestedSOPClassUID,
        String requestedSOPInstanceUID,
        int actionTypeID,
        boolean identifier)
        throws DicomException
    {
        Command cmd = newReqCommand(
			N_ACTION_REQUEST,
			messageID,
			identifier,
			requestedSOPClassUID);

        cmd.setRequestedSOPInstance(requestedSOPInstanceUID);
        cmd.setActionTypeID(actionTypeID);

        return cmd;
    }
    
    public static Command createNActionRes(
        Command nActionReq, int status, boolean identifier)
        throws DicomException
    {
        // Same requested-to-affected mapping, applied to an N-ACTION request.
        Command cmd = newResCommand(
			N_ACTION_RESPONSE,
			nActionReq.getMessageID(),
			identifier,
			nActionReq.getRequestedSOPClass());

        cmd.setAffectedSOPInstance(nActionReq.getRequestedSOPInstance());
        cmd.setStatus(status);

        return cmd;
    }

    public static Command createNCreateReq(
        int messageID,
        int affectedSOPClassUID,
        String affectedSOPInstanceUID,
        boolean identifier)
        throws DicomException
    {
        Command cmd = newReqCommand(
			N_CREATE_REQUEST,
			messageID,
			identifier,
			affectedSOPClassUID);

        cmd.setAffectedSOPInstance(affectedSOPInstanceUID);

        return cmd;
    }

    public static Command createNCreateRes(
        Command nCreateReq, int status, boolean identifier)
        throws DicomException
    {
        // N-CREATE requests use the affected tags, so class and instance are copied across
        // unchanged.
        Command cmd = newResCommand(
			N_CREATE_RESPONSE,
			nCreateReq.getMessageID(),
			identifier,
			nCreateReq.getAffectedSOPClass());

        cmd.setAffectedSOPInstance(nCreateReq.getAffectedSOPInstance());
        cmd.setStatus(status);

        return cmd;
    }

    public static Command createNDeleteReq(
        int messageID,
        int requestedSOPClassUID,
        String requestedSOPInstanceUID)
        throws DicomException
    {
        // N-DELETE requests carry no data set.
        Command cmd = newReqCommand(
			N_DELETE_REQUEST,
			messageID,
			false,
			requestedSOPClassUID);

        cmd.setRequestedSOPInstance(requestedSOPInstanceUID);

        return cmd;
    }

    public static Command createNDeleteRes(Command nDeleteReq, int status)
        throws DicomException
    {
        // Same requested-to-affected mapping, applied to an N-DELETE request; no data set follows.
        Command cmd = newResCommand(
			N_DELETE_RESPONSE,
			nDeleteReq.getMessageID(),
			false,
			nDeleteReq.getRequestedSOPClass());

        cmd.setAffectedSOPInstance(nDeleteReq.getRequestedSOPInstance());
        cmd.setStatus(status);

        return cmd;
    }
	
	// intenal helper methods

	private int parseAsInt(int tag) throws DicomException
	{
		// Treats the tag as mandatory, so absence throws instead of returning -1.
		return parseAsInt(tag, true);
	}

	private int parseAsInt(int tag, boolean mandatory) throws DicomException
	{
		Object o = get(tag);

		// Mandatory tags throw when absent; optional ones return -1, which cannot be told apart
		// from a stored value of -1.
		if (o == null) {
			if (mandatory) {
				throw new DicomException(errorString(tag, "tag value missing"));
			} else {
				return -1;
			}
		} else {
			return ((Integer) o).intValue();
		}
	}

	private String parseAsString(int tag) throws DicomException
	{
		Object o = get(tag);

		if (o == null) {
			throw new DicomException(errorString(tag, "tag value missing"));
		} else {
			// A value that is not a String would fail this cast with ClassCastException.
			return (String) o;
		}
	}

	private int parseAsSOPClass(int tag) throws DicomException
	{
		Object o = get(tag);

		if (o == null) {
			throw new DicomException(errorString(tag, "tag value missing"));
		} else {
			try {
			    // An unknown UID is swallowed here and reported just after the block, with the UID
			    // in the message.
			    return SOPClass.getUIDEntry((String) o).getConstant();
		    } catch (UnknownUIDException ex) { }
		}

		throw new DicomException("SOP Class/Meta SOP Class '" +
			(String) o + "' not found in dictionary");
	}

	private String errorString(int tag, String error)
	{
		// Builds e.g. "unable to extract <description> tag value from command: tag value missing";
		// the colon and suffix are left out when error is null.
		StringBuffer sb = new StringBuffer();
		
		sb.append("unable to extract ");
		sb.append(DDict.getDescription(tag));
		sb.append(" tag value from command");

		if (error != null) {
			sb.append(": ");
			sb.append(error);
		}

		return sb.toString();
	}
}
