package com.garberex.dicom.network;

/**
 * A <code>ReleaseResponse</code> object represents a release response in the higher layers.
 *
 */
public class ReleaseResponse implements Pdu,ULServiceMessage {
	
  public ReleaseResponse() {}
	
  /**
   * This method returns the type of this <code>Pdu</code> (release response).
   *
   *@return the release response pdu type (which is <var>0x6</var>).
   */
  public int getType() {
    // ReleaseResponseParser checks for this value before formatting.
    return 6;
  }

  /**
   * Returns the type of this <code>ULService</code> message.
   *
   *@return the release response message type (<var>1006</var>).
   */
  public int getMessageType() {
    // Kept distinct from the PDU type; this code is used as a ULServiceMessage.
    return 1006;
  }
}
