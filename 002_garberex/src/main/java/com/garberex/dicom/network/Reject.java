/*
 * Holds an association reject as result, source and reason codes and renders them as readable
 * labels in toString. The code constants are plain static ints given their values in the static
 * initializer, and toString compares the stored fields against them in three separate if-else
 * chains.
 */
package com.garberex.dicom.network;

/**
 * The <code>Reject</code> class a pdu from upper layer protocol.
 *
 */
public class Reject extends Response implements ULServiceMessage {
  /**
   * Result codes 1 and 2; like all the constants here, they receive their values in the static
   * block at class initialization, not at declaration.
   */
  public static int REJECTED_PERMANENT;
  public static int REJECTED_TRANSIENT;
  /**
   * Source codes 1 to 3, each of which picks which set of reason codes applies.
   */
  public static int DICOM_UL_SERVICE_USER;
  public static int DICOM_UL_SERVICE_PROVIDER_ACSE;
  public static int DICOM_UL_SERVICE_PROVIDER_PRESENTATION;
  /**
   * User reasons are 1, 2, 3 and 7, while ACSE and presentation reasons each use only 1 and 2.
   */
  public static int USER_NO_REASON_GIVEN;
  public static int USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED;
  public static int USER_CALLING_AETITLE_NOT_RECOGNIZED;
  public static int USER_CALLED_AETITLE_NOT_RECOGNIZED;
  public static int ACSE_NO_REASON_GIVEN;
  public static int ACSE_PROTOCOL_NOT_SUPPORTED;
  public static int PRESENTATION_TEMPORARY_CONGESTION;
  public static int PRESENTATION_LOCAL_LIMIT_EXCEEDED;
  private int result;
  private int source;
  private int reason;
  
  /**
   * Stores the three codes as given with no range check; values outside the constants simply print
   * as UNKNOWN.
   */
  public Reject(int result, int source, int reason) {
    this.result = result;
    this.source = source;
    this.reason = reason;
  }
  
  /**
   * PDU type 3, read through the Pdu interface inherited from Response.
   */
  public int getType() {
    return 3;
  }
  
  /**
   * Message type 1003, alongside 1001 for Request and 1005 and 1006 for the release messages.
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
   * Reason codes overlap between sources: USER_NO_REASON_GIVEN, ACSE_NO_REASON_GIVEN and
   * PRESENTATION_TEMPORARY_CONGESTION are all 1. The reason chain also checks source, so the
   * label belongs to the reporting source. For example, source 3 with reason 1 prints
   * TEMPORARY_CONGESTION.
   */
  public String toString() {
    String s = "[reject - result: ";
    // Result and source are labelled independently; for example, result 2 with source 2 gives
    // REJECTED_TRANSIENT and DICOM_UL_SERVICE_PROVIDER_ACSE.
    if (result == REJECTED_PERMANENT) {
      s = s + "REJECTED_PERMANENT";
    } else if (result == REJECTED_TRANSIENT) {
      s = s + "REJECTED_TRANSIENT";
    } else {
      s = s + "UNKNOWN";
    }
    s = s + " source: ";
    if (source == DICOM_UL_SERVICE_USER) {
      s = s + "DICOM_UL_SERVICE_USER";
    } else if (source == DICOM_UL_SERVICE_PROVIDER_ACSE) {
      s = s + "DICOM_UL_SERVICE_PROVIDER_ACSE";
    } else if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION) {
      s = s + "DICOM_UL_SERVICE_PROVIDER_PRESENTATION";
    } else {
      s = s + "UNKNOWN";
    }
    s = s + " reason: ";
    if (source == DICOM_UL_SERVICE_USER && reason == USER_NO_REASON_GIVEN) {
      s = s + "NO_REASON_GIVEN";
    } else if (source == DICOM_UL_SERVICE_USER && reason == USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED) {
      s = s + "APPLICATIONCONTEXTNAME_NOT_SUPPORTED";
    } else if (source == DICOM_UL_SERVICE_USER && reason == USER_CALLING_AETITLE_NOT_RECOGNIZED) {
      s = s + "CALLING_AETITLE_NOT_RECOGNIZED";
    } else if (source == DICOM_UL_SERVICE_USER && reason == USER_CALLED_AETITLE_NOT_RECOGNIZED) {
      s = s + "CALLED_AETITLE_NOT_RECOGNIZED";
    } else if (source == DICOM_UL_SERVICE_PROVIDER_ACSE && reason == ACSE_NO_REASON_GIVEN) {
      s = s + "NO_REASON_GIVEN";
    } else if (source == DICOM_UL_SERVICE_PROVIDER_ACSE && reason == ACSE_PROTOCOL_NOT_SUPPORTED) {
      s = s + "PROTOCOL_NOT_SUPPORTED";
    } else if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION && reason == PRESENTATION_TEMPORARY_CONGESTION) {
      s = s + "TEMPORARY_CONGESTION";
    } else if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION && reason == PRESENTATION_LOCAL_LIMIT_EXCEEDED) {
      s = s + "LOCAL_LIMIT_EXCEEDED";
    } else {
      s = s + "UNKNOWN";
    }
    s = s + "]";
    return s;
  }

  static {
    REJECTED_PERMANENT = 1;
    REJECTED_TRANSIENT = 2;
    DICOM_UL_SERVICE_USER = 1;
    DICOM_UL_SERVICE_PROVIDER_ACSE = 2;
    DICOM_UL_SERVICE_PROVIDER_PRESENTATION = 3;
    USER_NO_REASON_GIVEN = 1;
    USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED = 2;
    USER_CALLING_AETITLE_NOT_RECOGNIZED = 3;
    USER_CALLED_AETITLE_NOT_RECOGNIZED = 7;
    ACSE_NO_REASON_GIVEN = 1;
    ACSE_PROTOCOL_NOT_SUPPORTED = 2;
    PRESENTATION_TEMPORARY_CONGESTION = 1;
    PRESENTATION_LOCAL_LIMIT_EXCEEDED = 2;
  }
}
