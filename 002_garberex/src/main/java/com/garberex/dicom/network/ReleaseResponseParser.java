package com.garberex.dicom.network;

/**
 * Representation of a pdu parser, filter or converter. Converts a 
 * Pdu into bytes and visa versa.
 *
 */
class ReleaseResponseParser implements PduParser {
	
	protected ReleaseResponseParser() {
	}
	
	public void format(Pdu pdu, PduBuffer pduBuffer) throws PduException {
		if (pdu.getType() != 6 || !(pdu instanceof ReleaseResponse)) {
			throw new PduException("class " + getClass().getName() + " can only format release response PDU"); 
		}
		// Same 10-byte layout as the release request; only the first byte, type 6, differs.
		byte[] buf = {0x6,0x0,0x0,0x0,0x0,0x4,0x0,0x0,0x0,0x0};
		pduBuffer.setBytes(buf);
	}
	
	public Pdu parse(PduBuffer pduBuffer) throws PduException {
		// Subtracts the 6-byte header (type, reserved byte, 4-byte length); the four reserved body
		// bytes must remain.
		int pduLength = pduBuffer.getLength() - 6;
		if (pduLength != 4) {
			throw new PduException("Incorrect pdu length " + pduLength + "for release response" +
					" , should be 4");
		}
		return new ReleaseResponse();
	}

}
