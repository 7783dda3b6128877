package com.garberex.dicom.network;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

/**
 * Represents a DICOM command. This class is not meant to be instantiated
 * from application code. It has specialized helper methods to create the
 * different messages a command can be. Some information (command fields) are
 * optional.
 */
public class Command extends DicomObject {

    /**
     * Each response code is its request code with bit 0x8000 set, for example C_STORE_REQUEST
     * 0x0001 and C_STORE_RESPONSE 0x8001. C_CANCEL_REQUEST has no response counterpart here.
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

    public static final int C_CANCEL_REQUEST = 0x0FFF;

    /**
     * Priority constant to be used in C-FIND, C-GET, C-MOVE and C-STORE
     * requests.
     *
     * @see #setPriority(int)
     */
    public static final int MEDIUM_PRIORITY = 0x0000;

    /**
     * Priority constant to be used in C-FIND, C-GET, C-MOVE and C-STORE
     * requests.
     *
     * @see #setPriority(int)
     */
    public static final int HIGH_PRIORITY = 0x0001;

    /**
     * Priority constant to be used in C-FIND, C-GET, C-MOVE and C-STORE
     * requests.
     *
     * @see #setPriority(int)
     */
    public static final int LOW_PRIORITY = 0x0002;

    /*
     * Constructor.
     */
    Command() {
    }

    /**
     * Gets command type. Type is one of C_ECHO_REQUEST, C_FIND_REQUEST, ...
     *
     * @throws DicomException
     *             if a mandatory tag is missing.
     */
    public int getCommandType() throws DicomException {
        // A missing command field throws here, rather than returning -1 as the optional getters
        // do.
        return getRequiredInt(3);
    }

    /**
     * Sets command type. Type is one of C_ECHO_REQUEST, C_FIND_REQUEST, ...
     */
    public void setCommandType(int type) throws DicomException {
        set(3, new Integer(type));
    }

    /**
     * Gets message id.
     */
    public int getMessageID() throws DicomException {
        return getRequiredInt(4);
    }

    /**
     * Sets message id.
     */
    public void setMessageID(int id) throws DicomException {
        set(4, new Integer(id));
    }

    /**
     * Gets response message id.
     */
    public int getResponseMessageID() throws DicomException {
        return getRequiredInt(5);
    }

    /**
     * Sets response message id.
     */
    public void setResponseMessageID(int id) throws DicomException {
        set(5, new Integer(id));
    }

    /**
     * Gets status. See the DICOM specification for possible status types for a
     * given command.
     */
    public int getStatus() throws DicomException {
        return getRequiredInt(9);
    }

    /**
     * Sets status. See the DICOM specification for possible status types for a
     * given command.
     */
    public void setStatus(int status) throws DicomException {
        set(9, new Integer(status));
    }

    /**
     * Gets affected SOP class for which this command applies.
     */
    public int getAffectedSOPClass() throws DicomException {
        // The stored value is a UID string that is mapped back to an int constant, so a UID
        // missing from the SOPClass dictionary throws even though the tag is present.
        return getRequiredSOPClassConstant(1);
    }

    /**
     * Sets affected SOP class for which this command applies.
     */
    public void setAffectedSOPClass(int compositeInstance) throws DicomException {
        try {
            set(1, UID.getUIDEntry(compositeInstance).getValue());
        } catch (IllegalValueException e) {
          // The original exception is kept as the cause, so callers that catch DicomException can
          // still see why the constant had no UID.
          DicomException exception = new DicomException(e + "");
          exception.initCause(e);
          throw exception;
        }
    }

    /**
     * Gets requested SOP class for which this command applies.
     */
    public int getRequestedSOPClass() throws DicomException {
        return getRequiredSOPClassConstant(2);
    }

    /**
     * Sets requested SOP class for which this command applies.
     */
    public void setRequestedSOPClass(int metaSOPInstance) throws DicomException {
        try {
            set(2, UID.getUIDEntry(metaSOPInstance).getValue());
        } catch (IllegalValueException e) {
          DicomException exception = new DicomException(e + "");
          exception.initCause(e);
          throw exception;
        }
    }

    /**
     * Gets affected SOP instance which was applied for this command. One
     * instance belonging to the SOP class.
     */
    public String getAffectedSOPInstance() throws DicomException {
        return getRequiredString(13);
    }

    /**
     * Sets requested SOP instance which applied for this command (if any). One
     * instance belonging to the SOP class.
     */
    public void setRequestedSOPInstance(String metaSOPInstance)
            throws DicomException {
        set(14, metaSOPInstance);
    }

    /**
     * Gets requested SOP instance which applied for this command (if any). One
     * instance belonging to the SOP class.
     */
    public String getRequestedSOPInstance() throws DicomException {
        return getRequiredString(14);
    }

    /**
     * Sets affected SOP instance which applied for this command. One instance
     * belonging to the SOP class.
     */
    public void setAffectedSOPInstance(String compositeInstance)
            throws DicomException {
        set(13, compositeInstance);
    }

    /**
     * Sets a boolean flag that indicates if this command has data.
     */
    public void hasData(boolean hasData) throws DicomException {
        // The flag is inverted: 0x0101 marks a command with no data set, and 0x0000 marks one that
        // has data.
        if (!hasData) set(8, new Integer(0x0101));
        else
            set(8, new Integer(0x0000));
    }

    /**
     * Gets a boolean flag that indicates if this command has data.
     *
     * @throws DicomException
     *             if mandatory dataset tag is missing.
     */
    public boolean hasData() throws DicomException {
        Object value = get(8);
        if (value == null) throw new DicomException(buildTagErrorMessage(8,
                "tag value missing"));

        // Any value other than 0x0101 counts as having data, not only 0x0000. A missing tag throws
        // rather than defaulting, and a non-Integer value raises ClassCastException.
        return (((Integer) value).intValue() != 0x0101);
    }

    /**
     * Gets priority of this command.
     *
     * @see #MEDIUM_PRIORITY
     * @see #HIGH_PRIORITY
     * @see #LOW_PRIORITY
     */
    public int getPriority() throws DicomException {
        return getRequiredInt(7);
    }

    /**
     * Sets priority of this command.
     *
     * @see #MEDIUM_PRIORITY
     * @see #HIGH_PRIORITY
     * @see #LOW_PRIORITY
     */
    public void setPriority(int priority) throws DicomException {
        set(7, new Integer(priority));
    }

    /**
     * Gets move originator.
     */
    public String getMoveOriginatorAE() throws DicomException {
        return getRequiredString(23);
    }

    /**
     * Sets move originator.
     */
    public void setMoveOriginatorAE(String aet) throws DicomException {
        set(23, aet);
    }

    /**
     * Gets remaining sub-operations.
     */
    public int getRemainingSuboperations() throws DicomException {
        // Returns -1 when the tag is absent, so a stored value of -1 cannot be told apart from a
        // missing one.
        return getOptionalInt(19, false);
    }

    /**
     * Sets remaining sub-operations.
     */
    public void setRemainingSuboperations(int n) throws DicomException {
        set(19, new Integer(n));
    }

    /**
     * Gets completed sub-operations.
     */
    public int getCompletedSuboperations() throws DicomException {
        return getOptionalInt(20, false);
    }

    /**
     * Sets completed sub-operations.
     */
    public void setCompletedSuboperations(int n) throws DicomException {
        set(20, new Integer(n));
    }

    /**
     * Gets failed sub-operations.
     */
    public int getFailedSuboperations() throws DicomException {
        return getOptionalInt(21, false);
    }

    /**
     * Sets failed sub-operations.
     */
    public void setFailedSuboperations(int n) throws DicomException {
        set(21, new Integer(n));
    }

    /**
     * Gets warning sub-operations.
     */
    public int getWarningSuboperations() throws DicomException {
        return getOptionalInt(22, false);
    }

    /**
     * Sets warning sub-operations.
     */
    public void setWarningSuboperations(int n) throws DicomException {
        set(22, new Integer(n));
    }

    /**
     * Unlike the sub-operation counts, this value is required and throws when tag 24 is absent.
     */
    public int getMoveOriginatorID() throws DicomException {
        return getRequiredInt(24);
    }

    public void setMoveOriginatorMessageID(int id) throws DicomException {
        set(24, new Integer(id));
    }

    public void setMoveDestination(String aet) throws DicomException {
        set(6, aet);
    }

    public int getEventTypeID() throws DicomException {
        return getOptionalInt(15, false);
    }

    public void setEventTypeID(int id) throws DicomException {
        set(15, new Integer(id));
    }

    public int getActionTypeID() throws DicomException {
        return getOptionalInt(18, false);
    }

    public void setActionTypeID(int id) throws DicomException {
        set(18, new Integer(id));
    }

    // misc. methods
    public String getCommandName() throws DicomException {
        // Throws if the command field tag is missing, before the switch is reached.
        int nCommand = getCommandType();

        switch (nCommand) {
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
        case C_STORE_REQUEST:
            return "C-STORE-REQUEST";
        case C_STORE_RESPONSE:
            return "C-STORE-RESPONSE";
        case C_GET_REQUEST:
            return "C-GET-REQUEST";
        case C_GET_RESPONSE:
            return "C-GET-RESPONSE";
        case C_FIND_REQUEST:
            return "C-FIND-REQUEST";
        case C_FIND_RESPONSE:
            return "C-FIND-RESPONSE";
        case C_MOVE_REQUEST:
            return "C-MOVE-REQUEST";
        case C_MOVE_RESPONSE:
            return "C-MOVE-RESPONSE";
        case C_ECHO_REQUEST:
            return "C-ECHO-REQUEST";
        case C_ECHO_RESPONSE:
            return "C-ECHO-RESPONSE";
        case C_CANCEL_REQUEST:
            return "C-CANCEL-REQUEST";
        default:
            // Values outside the constants above throw instead of yielding a generic name, so
            // callers naming arbitrary received commands must catch this.
            throw new DicomException("Unknown command field: " + nCommand);
        }
    }

    // -------------------------
    // constructors for various messages
    // -------------------------

    private static Command createRequest(int cmdType, int messageID,
            boolean hasData, int cuid) throws DicomException {
        // Shared by all request factories. The caller's message ID goes into tag 4, and the
        // matching response later carries it in tag 5.
        Command command = new Command();

        command.setCommandType(cmdType);
        command.hasData(hasData);
        command.setMessageID(messageID);

        // N-GET, N-SET, N-ACTION and N-DELETE put the class in the requested field (tag 2). Every
        // other request, including N-EVENT-REPORT and N-CREATE, uses the affected field (tag 1).
        // The N response factories read back the same field, so changing this split makes them
        // throw.
        switch (cmdType) {
        case N_GET_REQUEST:
        case N_SET_REQUEST:
        case N_ACTION_REQUEST:
        case N_DELETE_REQUEST:
            command.setRequestedSOPClass(cuid);
            break;
        default:
            command.setAffectedSOPClass(cuid);
        }

        return command;
    }

    private static Command createResponse(int cmdType, int messageID,
            boolean hasData, int cuid) throws DicomException {
        // Responses always put the class in the affected field, whichever field the request used.
        Command command = new Command();

        command.setCommandType(cmdType);
        command.hasData(hasData);
        // The response refers to the request through tag 5, not tag 4.
        command.setResponseMessageID(messageID);
        command.setAffectedSOPClass(cuid);

        return command;
    }

    public static Command createCEchoReq(int svcID, int cuid)
            throws DicomException {
        return createRequest(C_ECHO_REQUEST, svcID, false, cuid);
    }

    /**
     * rsp is the command being answered. It must carry a message ID and a known affected SOP
     * class, or this throws.
     */
    public static Command createCEchoRes(Command rsp, int status)
            throws DicomException {
        Command command = createResponse(C_ECHO_RESPONSE, rsp.getMessageID(),
                false, rsp.getAffectedSOPClass());
        command.setStatus(status);
        return command;
    }

    public static Command createCStoreReq(int svcID, int cuid, int priority,
            String iuid) throws DicomException {
        // C-STORE requests always set the data flag. The data set itself travels separately in the
        // Dimse.
        Command command = createRequest(C_STORE_REQUEST, svcID, true, cuid);
        command.setAffectedSOPInstance(iuid);
        command.setPriority(priority);
        return command;
    }

    public static Command createCStoreRes(Command rsp, int status)
            throws DicomException {
        Command command = createResponse(C_STORE_RESPONSE, rsp.getMessageID(),
                false, rsp.getAffectedSOPClass());
        // The instance UID is taken from the request, so the request must have tag 13.
        command.setAffectedSOPInstance(rsp.getAffectedSOPInstance());
        command.setStatus(status);
        return command;
    }

    public static Command createCFindReq(int svcID, int cuid, int priority)
            throws DicomException {
        Command command = createRequest(C_FIND_REQUEST, svcID, true, cuid);
        command.setPriority(priority);
        return command;
    }

    public static Command createCFindRes(Command rsp, int status,
            boolean hasdata) throws DicomException {
        Command command = createResponse(C_FIND_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getAffectedSOPClass());
        command.setStatus(status);
        return command;
    }

    /**
     * A cancel sets no SOP class, so it bypasses createRequest. The message ID of the command
     * being canceled becomes its response message ID.
     */
    public static Command createCCancel(Command rsp) throws DicomException {
        Command command = new Command();

        command.setCommandType(C_CANCEL_REQUEST);
        command.hasData(false);
        command.setResponseMessageID(rsp.getMessageID());

        return command;
    }

    public static Command createCGetReq(int svcID, int cuid, int priority)
            throws DicomException {
        Command command = createRequest(C_GET_REQUEST, svcID, true, cuid);
        command.setPriority(priority);
        return command;
    }

    public static Command createCGetRes(Command rsp, int status, boolean hasdata)
            throws DicomException {
        Command command = createResponse(C_GET_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getAffectedSOPClass());
        command.setStatus(status);
        return command;
    }

    public static Command createCMoveReq(int svcID, int cuid, int priority,
            String aec) throws DicomException {
        // C-MOVE is the only C request here that names a destination, in tag 6.
        Command command = createRequest(C_MOVE_REQUEST, svcID, true, cuid);
        command.setPriority(priority);
        command.setMoveDestination(aec);
        return command;
    }

    public static Command createCMoveRes(Command rsp, int status,
            boolean hasdata) throws DicomException {
        Command command = createResponse(C_MOVE_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getAffectedSOPClass());
        command.setStatus(status);
        return command;
    }

    public static Command createNEventReportReq(int svcID, int cuid,
            String iuid, int typeID, boolean hasdata) throws DicomException {
        Command command = createRequest(N_EVENT_REPORT_REQUEST, svcID, hasdata,
                cuid);
        command.setAffectedSOPInstance(iuid);
        command.setEventTypeID(typeID);
        return command;
    }

    public static Command createNEventReportRes(Command rsp, int status,
            boolean hasdata) throws DicomException {
        Command command = createResponse(N_EVENT_REPORT_RESPONSE, rsp
                .getMessageID(), hasdata, rsp.getAffectedSOPClass());
        command.setStatus(status);
        command.hasData(hasdata);
        return command;
    }

    public static Command createNGetReq(int svcID, int cuid, String iuid)
            throws DicomException {
        // N-GET, N-SET and N-DELETE requests always clear the data flag here. N-ACTION, N-CREATE
        // and N-EVENT-REPORT let the caller choose.
        Command command = createRequest(N_GET_REQUEST, svcID, false, cuid);
        command.setRequestedSOPInstance(iuid);
        return command;
    }

    public static Command createNGetRes(Command rsp, int status, boolean hasdata)
            throws DicomException {
        // Read from the requested field because createRequest stored it there for N-GET. A request
        // built with only the affected field would throw here.
        Command command = createResponse(N_GET_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getRequestedSOPClass());
        command.setAffectedSOPInstance(rsp.getRequestedSOPInstance());
        command.setStatus(status);
        return command;
    }

    public static Command createNSetReq(int svcID, int cuid, String iuid) 
    throws DicomException {
        Command command = createRequest(N_SET_REQUEST, svcID, false, cuid);
        command.setRequestedSOPInstance(iuid);
        return command;
    }

    public static Command createNSetRes(Command rsp, int status, boolean hasdata)
            throws DicomException {
        Command command = createResponse(N_SET_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getRequestedSOPClass());
        // The instance UID from tag 14 of the request is written to tag 13 of the response.
        command.setAffectedSOPInstance(rsp.getRequestedSOPInstance());
        command.setStatus(status);
        return command;
    }

    public static Command createNActionReq(int svcID, int cuid, String iuid,
            int typeid, boolean hasdata) throws DicomException {
        Command command = createRequest(N_ACTION_REQUEST, svcID, hasdata, cuid);
        command.setRequestedSOPInstance(iuid);
        command.setActionTypeID(typeid);
        return command;
    }

    public static Command createNActionRes(Command rsp, int status,
            boolean hasdata) throws DicomException {
        Command command = createResponse(N_ACTION_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getRequestedSOPClass());
        command.setAffectedSOPInstance(rsp.getRequestedSOPInstance());
        command.setStatus(status);
        return command;
    }

    public static Command createNCreateReq(int svcID, int cuid, String iuid,
            boolean hasdata) throws DicomException {
        Command command = createRequest(N_CREATE_REQUEST, svcID, hasdata, cuid);
        command.setAffectedSOPInstance(iuid);
        return command;
    }

    public static Command createNCreateRes(Command rsp, int status,
            boolean hasdata) throws DicomException {
        Command command = createResponse(N_CREATE_RESPONSE, rsp.getMessageID(),
                hasdata, rsp.getAffectedSOPClass());
        command.setAffectedSOPInstance(rsp.getAffectedSOPInstance());
        command.setStatus(status);
        return command;
    }

    public static Command createNDeleteReq(int svcID, int cuid, String iuid)
            throws DicomException {
        Command command = createRequest(N_DELETE_REQUEST, svcID, false, cuid);
        command.setRequestedSOPInstance(iuid);
        return command;
    }

    public static Command createNDeleteRes(Command rsp, int status)
            throws DicomException {
        Command command = createResponse(N_DELETE_RESPONSE, rsp.getMessageID(),
                false, rsp.getRequestedSOPClass());
        command.setAffectedSOPInstance(rsp.getRequestedSOPInstance());
        command.setStatus(status);
        return command;
    }

    // ----------
    // Private helper methods
    // ----------

    /**
     * Gets primitive integer value of specified tag. Extract value from a tag
     * that MUST be present.
     */
    private int getRequiredInt(int aTag) throws DicomException {
        // Same lookup as the optional form, except that a missing tag throws.
        return getOptionalInt(aTag, true);
    }

    /**
     * Gets primitive integer value of specified tag. Extract value from a tag
     * that MAY be present.
     *
     * @return Returns -1 if the tag value was missing and not required.
     */
    private int getOptionalInt(int aTag, boolean required) throws DicomException {
        Object value = get(aTag);
        int result;
        if (value == null) {
            // A missing tag throws when required and otherwise yields -1. A present value is cast
            // to Integer, so a tag stored as another type raises ClassCastException.
            if (required) throw new DicomException(buildTagErrorMessage(aTag,
                    "tag value missing"));
            else
                result = -1;
        } else
            result = ((Integer) value).intValue();

        return result;
    }

    /**
     * Gets required String value of specified tag.
     *
     * @throws DicomException
     *             if required tag missing.
     */
    private String getRequiredString(int aTag) throws DicomException {
        Object value = get(aTag);
        if (value == null) {
            throw new DicomException(buildTagErrorMessage(aTag,
                    "tag value missing"));
        }
        // A non-String value raises ClassCastException here.
        return (String) value;
    }

    /**
     * Gets primitive integer value of specified SOP class constant from the UID
     * defined at specified tag.
     *
     * @throws DicomException
     *             if a required tag is missing.
     */
    private int getRequiredSOPClassConstant(int aTag) throws DicomException {
        Object value = get(aTag);
        if (value == null) {
            throw new DicomException(buildTagErrorMessage(aTag,
                    "tag value missing"));
        }

        try {
            // The UID must be registered in SOPClass as a SOP or Meta SOP class. An unknown UID
            // becomes a DicomException whose message includes the value.
            return SOPClass.getUIDEntry((String) value).getConstant();
        } catch (UnknownUIDException e) {
            throw new DicomException("SOP Class/Meta SOP Class '" + value
                    + "' not found in dictionary");
        }
    }

    /**
     * Builds exception message for understandable error messages :-)
     */
    private String buildTagErrorMessage(int tag, String error) {
        // Produces, for example, "unable to extract <tag description> tag value from command: tag
        // value missing". A null error leaves out the colon part.
        StringBuffer message = new StringBuffer();
        message.append("unable to extract ").append(DDict.getDescription(tag));
        message.append(" tag value from command");
        if (error != null) message.append(": ").append(error);
        return message.toString();
    }
}
