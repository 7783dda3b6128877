package com.garberex.dicom.network;

/**
 * A <code>ReleaseRequest</code> object represents a request to release an association in the 
 * higher layers.
 *
 */
public class ReleaseRequest implements Pdu,ULServiceMessage {

  /**
   * This method returns the type of this <code>Pdu</code> (release request).
   *
   *@return the release request pdu type (which is <var>0x5</var>).
   */
  public int getType() {
    // ReleaseRequestParser checks for this value before formatting.
    return 5;
  }
  
  /**
   * Returns the type of this <code>ULService</code> message.
   *
   *@return the release request message type (<var>1005</var>).
   */
  public int getMessageType() {
    // Kept distinct from the PDU type; this code is used as a ULServiceMessage.
    return 1005;
  }
}
