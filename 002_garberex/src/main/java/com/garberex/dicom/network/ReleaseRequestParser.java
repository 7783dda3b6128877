package com.garberex.dicom.network;

/**
 * Representation of a pdu parser, filter or converter. Converts a 
 * Pdu into bytes and visa versa.
 *
 */
class ReleaseRequestParser implements PduParser {
	
  protected ReleaseRequestParser(){}
	
	
  public void format(Pdu pdu, PduBuffer pduBuffer) 
    throws PduException {
    // Both the type code and the class must match, so another Pdu that returns 5 is still refused.
    if (pdu.getType() != 5 || !(pdu instanceof ReleaseRequest)) {
      throw new PduException("class " + getClass().getName() +
                             " can only format release request PDU"); 
    }
    // pdu type, reserved, 4-byte pdu length (4), 4 reserved bytes
    byte[] buf = { 0x5, 0x0, 0x0, 0x0, 0x0, 0x4, 0x0, 0x0, 0x0, 0x0 };
    // Fixed 10-byte PDU: type 5, a reserved byte, length field 4, four reserved bytes.
    pduBuffer.setBytes(buf);
  }
	
  public Pdu parse(PduBuffer pduBuffer)
    throws PduException {
    // The buffer holds the 6-byte header as well, so only a 10-byte buffer passes.
    int pduLength = pduBuffer.getLength() - 6;
    if (pduLength != 4) {
      throw new PduException("Incorrect pdu length " + pduLength +
                             "for release request , should be 4");
    }
    return new ReleaseRequest();
  }
}
