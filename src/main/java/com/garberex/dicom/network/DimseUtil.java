/*
 * Turns DIMSE command codes into readable names, reads command elements back out of a DicomObject,
 * and builds a new DicomObject for each request and response of the N and C services. The readers
 * fetch fixed integer keys, such as 256 for the command type and 272 for the message id, cast the
 * value, and throw IllegalValueException when a required key is absent. The builders follow one
 * pattern: they set the command type, a message id and a data set type of DATA or NO_DATA, then
 * the elements for that service. SOP class constants are turned into UID strings through
 * UID.getUIDEntry. The only shared state is the name map, filled once when the class loads, and
 * the two data set type constants.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

import java.util.HashMap;
import java.util.Map;

/**
 * A class with some handy methods and members that deal with DIMSE objects. A
 * convenience of this class is that you don't have to switch between command
 * numbers and command names a lot.
 */

public class DimseUtil {

    // Command Codes
    // ============
    // N Services
    public static final int N_EVENT_REPORT_REQUEST = 0x100;
    /**
     * Each response code is its request code with bit 0x8000 set, for every pair declared here:
     * 0x100 becomes 0x8100 and 0x1 becomes 0x8001.
     */
    public static final int N_EVENT_REPORT_RESPONSE = 0x8100;
    public static final int N_GET_REQUEST = 0x110;
    public static final int N_GET_RESPONSE = 0x8110;
    public static final int N_SET_REQUEST = 0x120;
    public static final int N_SET_RESPONSE = 0x8120;
    public static final int N_ACTION_REQUEST = 0x130;
    public static final int N_ACTION_RESPONSE = 0x8130;
    public static final int N_CREATE_REQUEST = 0x140;
    public static final int N_CREATE_RESPONSE = 0x8140;
    public static final int N_DELETE_REQUEST = 0x150;
    public static final int N_DELETE_RESPONSE = 0x8150;

    // C Services
    public static final int C_STORE_REQUEST = 0x1;
    public static final int C_STORE_RESPONSE = 0x8001;
    public static final int C_GET_REQUEST = 0x10;
    public static final int C_GET_RESPONSE = 0x8010;
    public static final int C_FIND_REQUEST = 0x20;
    public static final int C_FIND_RESPONSE = 0x8020;
    public static final int C_MOVE_REQUEST = 0x21;
    public static final int C_MOVE_RESPONSE = 0x8021;
    public static final int C_ECHO_REQUEST = 0x30;
    public static final int C_ECHO_RESPONSE = 0x8030;
    /**
     * This code has no paired response constant. createCancelRequest is the one builder that uses
     * it.
     */
    public static final int C_CANCEL_FIND_REQUEST = 0xFFF;

    // Priority Codes
    // ==============
    public static final int MEDIUM_PRIORITY = 0x0;
    /**
     * These values go under key 1792, which getPriority reads back. Medium is 0, so a larger
     * number does not mean a higher priority: 0 is medium, 1 is high and 2 is low.
     */
    public static final int HIGH_PRIORITY = 0x1;
    public static final int LOW_PRIORITY = 0x2;

    // Data set type values, shared by all methods of the class.
    private static final Integer DATA = new Integer(0x0);
    /**
     * 0x101 is 257 in decimal. It is the only value dataPresent reads as "no data set".
     */
    private static final Integer NO_DATA = new Integer(0x101);

    // Fill a map of Command Numbers and their names for pretty-printing.
    private static Map<Integer, String> commandNames = new HashMap<Integer, String>();
    static {
	putName(N_EVENT_REPORT_REQUEST, "N-EVENT-REPORT-REQUEST");
	putName(N_EVENT_REPORT_RESPONSE, "N-EVENT-REPORT-RESPONSE");
	putName(N_GET_REQUEST, "N-GET-REQUEST");
	putName(N_GET_RESPONSE, "N-GET-RESPONSE");
	putName(N_SET_REQUEST, "N-SET-REQUEST");
	putName(N_SET_RESPONSE, "N-SET-RESPONSE");
	putName(N_ACTION_REQUEST, "N-ACTION-REQUEST");
	putName(N_ACTION_RESPONSE, "N-ACTION-RESPONSE");
	putName(N_CREATE_REQUEST, "N-CREATE-REQUEST");
	putName(N_CREATE_RESPONSE, "N-CREATE-RESPONSE");
	putName(N_DELETE_REQUEST, "N-DELETE-REQUEST");
	putName(N_DELETE_RESPONSE, "N-DELETE-RESPONSE");
	putName(C_STORE_REQUEST, "C-STORE-REQUEST");
	putName(C_STORE_RESPONSE, "C-STORE-RESPONSE");
	putName(C_GET_REQUEST, "C-GET-REQUEST");
	putName(C_GET_RESPONSE, "C-GET-RESPONSE");
	putName(C_FIND_REQUEST, "C-FIND-REQUEST");
	putName(C_FIND_RESPONSE, "C-FIND-RESPONSE");
	putName(C_MOVE_REQUEST, "C-MOVE-REQUEST");
	putName(C_MOVE_RESPONSE, "C-MOVE-RESPONSE");
	putName(C_ECHO_REQUEST, "C-ECHO-REQUEST");
	putName(C_ECHO_RESPONSE, "C-ECHO-RESPONSE");
	// All 23 command constants above are registered here, and the priority codes are not. A new
	// command code needs its own line, or getCommandName returns null for it.
	putName(C_CANCEL_FIND_REQUEST, "C-CANCEL-FIND-REQUEST");
    }

    /**
     * A second call with the same code replaces the earlier name, because HashMap.put overwrites
     * the existing entry.
     */
    private static final void putName(int commandType, String name) {
		commandNames.put(new Integer(commandType), name);
	}

    // Utility methods to retrieve certain attributes of a set of DICOM
	// elements.
    // Look up the readable name of a command type such as C_ECHO_REQUEST.
    public static String getCommandName(int commandType) {
	// Returns null for any code not registered in the static block. For example, 0x30 gives
	// "C-ECHO-REQUEST" and 0x8000 gives null.
	return commandNames.get(new Integer(commandType));
    }

    // Get the command type.
    public static int getCommandType(DicomObject dicomset)
	    throws IllegalValueException {
	// Key 256 is set by every builder in this class. A stored value that is not an Integer makes
	// the cast throw ClassCastException. A null result becomes an IllegalValueException.
	Integer type = (Integer) dicomset.get(256);
	if (type == null) {
	    throw new IllegalValueException("dicomset is not a DIMSE command");
	}
	return type.intValue();
    }

    // Get the message id;
    public static int getMessageID(DicomObject dicomset)
	    throws IllegalValueException {
	// Only the request builders put their id under 272. Response builders and createCancelRequest
	// put it under 288 instead, so calling this on their objects throws.
	Integer id = (Integer) dicomset.get(272);
	if (id == null) {
	    throw new IllegalValueException(
		    "dicomset does not contain MessageID tag");
	}
	return id.intValue();
    }

    // get the message id being responded to
    public static int getMessageIDBeingRespondedTo(DicomObject dicomset)
	    throws IllegalValueException {
	// Key 288 holds the messageid argument of every response builder and of createCancelRequest.
	// No request builder except cancel sets it.
	Integer id = (Integer) dicomset.get(288);
	if (id == null) {
	    throw new IllegalValueException(
		    "dicomset does not contain MessageIDBeingRespondedTo tag");
	}
	return id.intValue();
    }

    // Get the priority of a DIMSE message
    public static int getPriority(DicomObject dicomset)
	    throws IllegalValueException {
	// Only the C-MOVE, C-GET, C-STORE and C-FIND request builders set key 1792, so on any other
	// object built here this throws.
	Integer p = (Integer) dicomset.get(1792);
	if (p == null) {
	    throw new IllegalValueException(
		    "dicomset does not contain Priority tag");
	}
	return p.intValue();
    }

    // get the affected SOP class UID
    public static int getAffectedSOPClass(DicomObject dicomset)
	    throws IllegalValueException, UnknownUIDException {
	// Turns the UID string at key 2 back into the integer constant the builders accept, reversing
	// UID.getUIDEntry(int).getValue(). Unlike the integer readers, no null check comes before the
	// lookup.
	String s = (String) dicomset.get(2);
	return UID.getUIDEntry(s).getConstant();
    }

    // get the SOP Instance UID.
    public static String getAffectedSOPInstance(DicomObject dicomset)
	    throws IllegalValueException {
	// The value at key 4096 is cast and returned with no presence check, unlike the integer
	// readers above.
	return (String) dicomset.get(4096);
    }

    // get the Requested SOP class UID
    public static int getRequestedSOPClass(DicomObject dicomset)
	    throws IllegalValueException, UnknownUIDException {
	// Works like getAffectedSOPClass but reads key 3. Only the N-GET, N-SET, N-ACTION and N-DELETE
	// request builders fill that key.
	String s = (String) dicomset.get(3);
	return UID.getUIDEntry(s).getConstant();
    }

    // get the Requested SOP Instance UID.
    public static String getRequestedSOPInstance(DicomObject dicomset)
	    throws IllegalValueException, UnknownUIDException {
	// Key 4097 is filled by the same four request builders. Responses and create or event report
	// requests put the instance UID under 4096, which getAffectedSOPInstance reads.
	return (String) dicomset.get(4097);
    }

    // Does the DicomObject contain a Data Set?
    public static boolean dataPresent(DicomObject dcm)
	    throws IllegalValueException {
	// Every builder sets key 2048, so this throws only on objects built elsewhere.
	Integer dataSetType = (Integer) dcm.get(2048);

	if (dataSetType == null) {
	    throw new IllegalValueException("no DataSetType tag in dicomobject");
	}

	// Only the exact NO_DATA value gives false. For example, 0x101 gives false, 0x0 gives true,
	// and an unexpected 0x102 also gives true.
	if (dataSetType.intValue() == NO_DATA.intValue()) {
	    return false;
	} else {
	    return true;
	}
    }

    // Ready to use methods for certain DIMSE commands.
    // Event Report ========================
    public static DicomObject createEventReportRequest(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer eventtypeid) throws DicomException, IllegalValueException {
	// Each builder starts from a new empty DicomObject and returns it. Nothing is cached or shared
	// between calls, so the caller owns the result.
	DicomObject dicomset = new DicomObject();
	dicomset.set(256, new Integer(
		N_EVENT_REPORT_REQUEST));
	// In request builders sopclassuid is required. A null argument fails at intValue() with a
	// NullPointerException before any object is returned.
	dicomset.set(2,
		UID.getUIDEntry(sopclassuid.intValue()).getValue());
	// Requests store their own id under 272, which is where getMessageID looks.
	dicomset.set(272, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	dicomset.set(4096,
		sopinstanceuid);

	// The event type id is stored under 4098 as given, with no check on its value.
	dicomset.set(4098, eventtypeid);

	return dicomset;
    }

    public static DicomObject createEventReportResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer status, Integer eventtypeid) throws DicomException,
	    IllegalValueException {

	// Response builders differ from requests in two ways: they put the message id under 288, and
	// they set the class UID, instance UID and type ids only when those arguments are non-null.
	DicomObject dicomset = new DicomObject();
	// optional if command valid on single association.
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}
	dicomset.set(256, new Integer(
		N_EVENT_REPORT_RESPONSE));
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	// optional
	if (eventtypeid != null) {
	    dicomset.set(4098, eventtypeid);
	}

	// Every response builder writes the status under 2304 with no condition, even when the
	// optional elements are left out.
	dicomset.set(2304, status);

	return dicomset;
    }

    // N-GET ===============================
    public static DicomObject createNGetRequest(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, int[] attributelist)
	    throws DicomException, IllegalValueException {

	// note that in the current implementation the optional attribute list
	// will be
	// omitted.

	DicomObject dicomset = new DicomObject();
	// N-GET uses the requested keys, 3 for the class and 4097 for the instance. The event report
	// and create requests use the affected keys, 2 and 4096.
	dicomset.set(3, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset
		.set(256, new Integer(
			N_GET_REQUEST));
	dicomset.set(272, messageid);
	// The data set type is fixed to NO_DATA, so an N-GET request built here never announces a data
	// set.
	dicomset.set(2048, NO_DATA);
	dicomset.set(4097,
		sopinstanceuid);

	return dicomset;
    }

    public static DicomObject createNGetResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer status) throws DicomException, IllegalValueException {
	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		N_GET_RESPONSE));
	// As in every response, the id goes under 288, so getMessageIDBeingRespondedTo reads it and
	// getMessageID throws.
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	dicomset.set(2304, status);

	return dicomset;
    }

    // N-SET ===============================
    public static DicomObject createSetRequest(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid) throws DicomException,
	    IllegalValueException {

	DicomObject dicomset = new DicomObject();
	dicomset.set(3, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset
		.set(256, new Integer(
			N_SET_REQUEST));
	dicomset.set(272, messageid);
	// The data set type is fixed to DATA, because this builder has no datapresent parameter.
	dicomset.set(2048, DATA);
	dicomset.set(4097,
		sopinstanceuid);

	return dicomset;
    }

    public static DicomObject createSetResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer status) throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		N_SET_RESPONSE));
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048, NO_DATA);
	}

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	dicomset.set(2304, status);

	return dicomset;
    }

    // N-Action
    // =================================
    public static DicomObject createActionRequest(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer actiontypeid) throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();
	// Like N-GET and N-SET, N-ACTION addresses its target through the requested keys 3 and 4097.
	dicomset.set(3, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		N_ACTION_REQUEST));
	dicomset.set(272, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	dicomset.set(4097,
		sopinstanceuid);
	// The action type goes under 4104. createActionResponse uses the same key for its optional
	// copy.
	dicomset.set(4104, actiontypeid);

	return dicomset;

    }

    public static DicomObject createActionResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer status, Integer actiontypeid) throws DicomException,
	    IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		N_ACTION_RESPONSE));
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	// optional
	if (actiontypeid != null) {
	    dicomset.set(4104, actiontypeid);
	}

	dicomset.set(2304, status);

	return dicomset;

    }

    // N-Create ==========================
    public static DicomObject createCreateRequest(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();
	// Unlike the other N requests, create uses the affected keys 2 and 4096. The instance UID may
	// be null, and then 4096 is left unset.
	dicomset.set(2, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		N_CREATE_REQUEST));
	dicomset.set(272, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	return dicomset;
    }

    public static DicomObject createCreateResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, boolean datapresent,
	    Integer status) throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		N_CREATE_RESPONSE));
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	dicomset.set(2304, status);

	return dicomset;
    }

    // N-Delete
    // ==========================
    public static DicomObject createDeleteRequest(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid) throws DicomException,
	    IllegalValueException {

	DicomObject dicomset = new DicomObject();
	dicomset.set(3, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		N_DELETE_REQUEST));
	dicomset.set(272, messageid);
	// N-DELETE requests and responses both fix the data set type to NO_DATA; neither builder takes
	// a datapresent flag.
	dicomset.set(2048, NO_DATA);
	dicomset.set(4097,
		sopinstanceuid);

	return dicomset;
    }

    public static DicomObject createDeleteResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, Integer status)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		N_DELETE_RESPONSE));
	dicomset.set(288, messageid);

	dicomset.set(2048, NO_DATA);

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	dicomset.set(2304, status);

	return dicomset;
    }

    // C-ECHO
    // =======================================
    public static DicomObject createEchoRequest(Integer messageid,
	    Integer sopclassuid) throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();
	dicomset.set(2, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		C_ECHO_REQUEST));
	dicomset.set(272, messageid);
	// The echo request carries only the command type, class UID, message id and data set type,
	// with no priority or instance UID.
	dicomset.set(2048, NO_DATA);

	return dicomset;
    }

    public static DicomObject createEchoResponse(Integer messageid,
	    Integer sopclassuid, Integer status) throws DicomException,
	    IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// This follows the same rule as the other responses: the class UID is set only when given. If
	// it is null, the lookup is skipped entirely.
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		C_ECHO_RESPONSE));
	dicomset.set(288, messageid);
	dicomset.set(2048, NO_DATA);
	dicomset.set(2304, status);

	return dicomset;
    }

    // C-MOVE
    // =======================================
    public static DicomObject createMoveRequest(Integer messageid,
	    Integer sopclassuid, Integer priority, String movedestination)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();
	dicomset.set(2, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		C_MOVE_REQUEST));
	dicomset.set(272, messageid);
	// The priority is stored as given, with no check that it is one of the three priority
	// constants.
	dicomset.set(1792, priority);
	dicomset.set(2048, DATA);
	// The move destination string goes under 1536 without validation.
	dicomset.set(1536, movedestination);

	return dicomset;
    }

    public static DicomObject createMoveResponse(Integer messageid,
	    Integer sopclassuid, boolean datapresent, Integer status,
	    Integer remaining, Integer completed, Integer failed, Integer warning)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional if command applies only to one SOP Class
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		C_MOVE_RESPONSE));
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	dicomset.set(2304, status);

	// Each of the four counters is set only when non-null, so a response may carry any subset. For
	// example, remaining=3 and completed=5 with failed and warning null sets only 4128 and 4129.
	if (remaining != null) {
	    dicomset.set(4128,
		    remaining);
	}

	if (completed != null) {
	    dicomset.set(4129,
		    completed);
	}

	if (failed != null) {
	    dicomset.set(4130, failed);
	}

	if (warning != null) {
	    dicomset.set(4131,
		    warning);
	}

	return dicomset;
    }

    // C-GET
    // ===========================================
    public static DicomObject createCGetRequest(Integer messageid,
	    Integer sopclassuid, Integer priority) throws DicomException,
	    IllegalValueException {
	DicomObject dicomset = new DicomObject();

	dicomset.set(2, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		C_GET_REQUEST));
	dicomset.set(272, messageid);
	dicomset.set(1792, priority);
	// The C-GET, C-MOVE and C-FIND request builders all fix the data set type to DATA, and none of
	// them takes a datapresent flag.
	dicomset.set(2048, DATA);

	return dicomset;
    }

    public static DicomObject createCGetResponse(Integer messageid,
	    Integer sopclassuid, boolean datapresent, Integer status,
	    Integer remaining, Integer completed, Integer failed, Integer warning)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		C_GET_RESPONSE));
	dicomset.set(288, messageid);

	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	dicomset.set(2304, status);

	// optional
	if (remaining != null) {
	    dicomset.set(4128,
		    remaining);
	}

	// optional
	if (completed != null) {
	    dicomset.set(4129,
		    completed);
	}

	// optional
	if (failed != null) {
	    dicomset
		    .set(4130, failed);
	}

	// optional
	if (warning != null) {
	    dicomset.set(4131,
		    warning);
	}
	return dicomset;
    }

    // C-STORE
    // =========================================
    public static DicomObject createStoreRequest(Integer messageid,
	    Integer sopclassuid, Integer priority, String sopinstanceuid,
	    String moveae, String moveid) throws DicomException,
	    IllegalValueException {

	DicomObject dicomset = new DicomObject();
	dicomset.set(2, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		C_STORE_REQUEST));
	dicomset.set(272, messageid);
	dicomset.set(1792, priority);
	dicomset.set(2048, DATA);

	// The instance UID is set with no null check, unlike the optional 4096 in the response
	// builders.
	dicomset.set(4096,
		sopinstanceuid);

	// optional
	if (moveae != null) {
	    dicomset.set(4144, moveae);
	}

	// optional
	if (moveid != null) {
	    // moveid arrives as a String and is parsed with new Integer(String). For example, "12"
	    // stores 12, while "abc" throws NumberFormatException before the object is returned.
	    dicomset.set(4145,
		    new Integer(moveid));
	}
	return dicomset;
    }

    public static DicomObject createStoreResponse(Integer messageid,
	    Integer sopclassuid, String sopinstanceuid, Integer status)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional (only if command applies to only 1 SOP class)
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		C_STORE_RESPONSE));
	dicomset.set(288, messageid);
	// Store responses always say NO_DATA, whatever the request carried.
	dicomset.set(2048, NO_DATA);
	dicomset.set(2304, status);

	// optional
	if (sopinstanceuid != null) {
	    dicomset.set(4096,
		    sopinstanceuid);
	}

	return dicomset;
    }

    // C-FIND
    // =======================================
    public static DicomObject createFindRequest(Integer messageid,
	    Integer sopclassuid, Integer priority) throws DicomException,
	    IllegalValueException {
	DicomObject dicomset = new DicomObject();
	dicomset.set(2, UID
		.getUIDEntry(sopclassuid.intValue()).getValue());
	dicomset.set(256, new Integer(
		C_FIND_REQUEST));
	dicomset.set(272, messageid);
	dicomset.set(2048, DATA);
	dicomset.set(1792, priority);

	return dicomset;
    }

    public static DicomObject createFindResponse(Integer messageid,
	    Integer sopclassuid, boolean datapresent, Integer status)
	    throws DicomException, IllegalValueException {

	DicomObject dicomset = new DicomObject();

	// optional
	if (sopclassuid != null) {
	    dicomset.set(2,
		    UID.getUIDEntry(sopclassuid.intValue()).getValue());
	}

	dicomset.set(256, new Integer(
		C_FIND_RESPONSE));
	dicomset.set(288, messageid);

	// Find is the one C request and response pair whose response lets the caller choose DATA. It
	// takes no counters, unlike the move and get responses.
	if (datapresent) {
	    dicomset.set(2048, DATA);
	} else {
	    dicomset.set(2048,
		    NO_DATA);
	}

	dicomset.set(2304, status);

	return dicomset;
    }

    // C-CANCEL
    // =====================================
    public static DicomObject createCancelRequest(Integer messageid)
	    throws DicomException, IllegalValueException {
	// note: optional SOP Class uid is NOT supported

	DicomObject dicomset = new DicomObject();
	// This uses the fixed code 0xFFF. No class UID is set, so getAffectedSOPClass has no key 2 to
	// read on this object.
	dicomset.set(256, new Integer(
		C_CANCEL_FIND_REQUEST));
	// The id goes under 288, not 272, so getMessageID throws on a cancel request while
	// getMessageIDBeingRespondedTo returns it.
	dicomset.set(288, messageid);
	dicomset.set(2048, NO_DATA);
	return dicomset;
    }
}
