/*
 * Holds the result, source and reason codes of an association rejection, exposes them through
 * getters, and renders them as a framed text block with symbolic names. The reason label is chosen
 * from the source and reason pair together, because reason numbers overlap between sources.
 * getType and getMessageType return fixed codes for this message kind.
 */
package com.garberex.dicom.network;

import com.garberex.tool.StringTool;

/**
* Represents an A-ASSOCIATE-RJ PDU.
*/
public class Reject extends Response implements ULServiceMessage {

    /**
     * Result codes, one of which is passed as the first constructor argument.
     */
    public static int REJECTED_PERMANENT = 1;

    public static int REJECTED_TRANSIENT = 2;

    /**
     * Source codes. The reason constants below are grouped by source, and the same number means
     * different reasons in different groups. For example, 1 is USER_NO_REASON_GIVEN,
     * ACSE_NO_REASON_GIVEN and PRESENTATION_TEMPORARY_CONGESTION.
     */
    public static int DICOM_UL_SERVICE_USER = 1;

    public static int DICOM_UL_SERVICE_PROVIDER_ACSE = 2;

    public static int DICOM_UL_SERVICE_PROVIDER_PRESENTATION = 3;

    /**
     * User-source reasons have no constants for 4 to 6, so a user reason in that range prints
     * UNKNOWN in toString.
     */
    public static int USER_NO_REASON_GIVEN = 1;

    public static int USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED = 2;

    public static int USER_CALLING_AETITLE_NOT_RECOGNIZED = 3;

    public static int USER_CALLED_AETITLE_NOT_RECOGNIZED = 7;

    public static int ACSE_NO_REASON_GIVEN = 1;

    public static int ACSE_PROTOCOL_NOT_SUPPORTED = 2;

    public static int PRESENTATION_TEMPORARY_CONGESTION = 1;

    public static int PRESENTATION_LOCAL_LIMIT_EXCEEDED = 2;

    private int result;

    private int source;

    private int reason;

    /**
     * Constructor.
    */
    public Reject(int result, int source, int reason)
    {
        // No range check is made here: any int is stored as given, and toString prints UNKNOWN for
        // values it does not match.
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    /**
     * PDU type 3, which is separate from the message type 1003 returned by getMessageType.
     */
    public int getType() {
        return 3;
    }

    /**
     * Gets message type.
     */
    public int getMessageType() {
        return 1003;
    }

    public int getResult() {
        return result;
    }

    public int getSource() {
        return source;
    }

    public int getReason() {
        return reason;
    }

    /**
     * Gets string repr. of this reject.
     */
    public String toString() {
        // Each line pairs a label built by StringTool.fstr with width 15 and the symbolic name of
        // the stored code.
        String str =
            "******************* ASSOCIATE REJECT *******************\n"
        	+ StringTool.fstr("result:", 15);

        // Unrecognised values print UNKNOWN instead of throwing, so toString works on any received
        // codes.
        if (result == REJECTED_PERMANENT) {
            str += "REJECTED_PERMANENT";
        } else if (result == REJECTED_TRANSIENT) {
            str += "REJECTED_TRANSIENT";
        } else {
            str += "UNKNOWN";
        }

        str += "\n";
        str += StringTool.fstr("source:", 15);

        // The source is named on its own, so a known source still prints even when its reason is
        // unmatched.
        if (source == DICOM_UL_SERVICE_USER)
            str += "DICOM_UL_SERVICE_USER";
        else if (source == DICOM_UL_SERVICE_PROVIDER_ACSE)
            str += "DICOM_UL_SERVICE_PROVIDER_ACSE";
        else if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION)
            str += "DICOM_UL_SERVICE_PROVIDER_PRESENTATION";
        else
            str += "UNKNOWN";

        str += "\n";
        str += StringTool.fstr("reason:", 15);
        // Each branch tests source and reason together. For example, source 3 with reason 1 prints
        // TEMPORARY_CONGESTION, while source 2 with reason 7 prints UNKNOWN because 7 is only a
        // user reason. An unknown source therefore always gives an UNKNOWN reason.
        if (source == DICOM_UL_SERVICE_USER && reason == USER_NO_REASON_GIVEN)
            str += "NO_REASON_GIVEN";
        else if (source == DICOM_UL_SERVICE_USER && reason == USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED)
            str += "APPLICATIONCONTEXTNAME_NOT_SUPPORTED";
        else if (source == DICOM_UL_SERVICE_USER && reason == USER_CALLING_AETITLE_NOT_RECOGNIZED)
            str += "CALLING_AETITLE_NOT_RECOGNIZED";
        else if (source == DICOM_UL_SERVICE_USER && reason == USER_CALLED_AETITLE_NOT_RECOGNIZED)
            str += "CALLED_AETITLE_NOT_RECOGNIZED";
        else if (source == DICOM_UL_SERVICE_PROVIDER_ACSE && reason == ACSE_NO_REASON_GIVEN)
            str += "NO_REASON_GIVEN";
        else if (source == DICOM_UL_SERVICE_PROVIDER_ACSE && reason == ACSE_PROTOCOL_NOT_SUPPORTED)
            str += "PROTOCOL_NOT_SUPPORTED";
        else if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION && reason == PRESENTATION_TEMPORARY_CONGESTION)
            str += "TEMPORARY_CONGESTION";
        else if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION && reason == PRESENTATION_LOCAL_LIMIT_EXCEEDED)
            str += "LOCAL_LIMIT_EXCEEDED";
        else
            str += "UNKNOWN";

        str += "\n";
        str +=
        	"********************************************************";

        // The closing rule has no newline after it, so callers that print several messages supply
        // their own separator.
        return str;
    }
}
