/*
 * Holds an abort message as two integer codes, a source and a reason. The constructor stores both
 * codes without checking them, and the getters return them unchanged. toString turns each code
 * back into the name of its matching constant.
 */
package com.garberex.dicom.network;

public class Abort extends Response implements ULServiceMessage {
  public static int DICOM_UL_SERVICE_USER     = 0;
  public static int DICOM_UL_SERVICE_PROVIDER = 2;

  public static int REASON_NOT_SPECIFIED       = 0;
  public static int UNRECOGNIZED_PDU           = 1;
  public static int UNEXPECTED_PDU             = 2;
  public static int UNRECOGNIZED_PDU_PARAMETER = 4;
  public static int UNEXPECTED_PDU_PARAMETER   = 5;
  public static int INVALID_PDU_PARAMETER_VALUE = 6;

  private int source;
  private int reason;
  
  /**
   * Any int is accepted for either code, so the values need not match one of the constants above.
   */
  public Abort(int source, int reason) {
    this.source = source;
    this.reason = reason;    
  }
  
  public int getType() { return 7;
  }
  
  public int getMessageType() { return 1007;
  }

  public int getSource() { return source;
  }
  
  public int getReason() { return reason;
  }
   
  /**
   * Each code that matches no constant prints as UNKNOWN. For example, source 1 with reason 3
   * gives "[abort, source: UNKNOWN, reason: UNKNOWN]".
   */
  public String toString() {
    String s = "[abort, source: ";
    if (source == DICOM_UL_SERVICE_USER) {
      s += "DICOM_UL_SERVICE_USER";
    } else if (source == DICOM_UL_SERVICE_PROVIDER) {
      s += "DICOM_UL_SERVICE_PROVIDER";
    } else {
      s += "UNKNOWN";
    }
    s += ", reason: ";
    if (reason == REASON_NOT_SPECIFIED) {
      s += "REASON_NOT_SPECIFIED";
    } else if (reason == UNRECOGNIZED_PDU) {
      s += "UNRECOGNIZED_PDU";
    } else if (reason == UNEXPECTED_PDU) {
      s += "UNEXPECTED_PDU";
    } else if (reason == UNRECOGNIZED_PDU_PARAMETER) {
      s += "UNRECOGNIZED_PDU_PARAMETER";
    } else if (reason == UNEXPECTED_PDU_PARAMETER) {
      s += "UNEXPECTED_PDU_PARAMETER";
    } else if (reason == INVALID_PDU_PARAMETER_VALUE) {
      s += "INVALID_PDU_PARAMETER_VALUE";
    } else {
      s += "UNKNOWN";
    }
    return s + "]";
  }
}
