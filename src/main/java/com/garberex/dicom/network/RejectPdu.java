package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A-ASSOCIATE-RJ PDU of 10 bytes: type 0x03, a reserved byte, a 4-byte length that is always 4, a
 * reserved byte, then result, source and reason.
 */
class RejectPdu {

	private int pduType = 0x03;

	private int pduLength;

	private int result;

	private int source;

	private int reason;

	/** Constructor */
	public RejectPdu() {
	}

	/** Constructor */
	public RejectPdu(int result, int source, int reason) {
		this.result = result;
		this.source = source;
		this.reason = reason;
	}

	public Reject toReject() {
		return new Reject(result, source, reason);
	}

	/**
	 * Read a Reject PDU from the given stream.
	 * 
	 * @param in
	 *            the stream from which the Reject PDU will be read
	 * @exception IOException
	 *                is thrown in case of communication problems.
	 * @exception IllegalValueException
	 *                is thrown in case of wrong PDU type.
	 */
	public void read(InputStream in) throws IOException, IllegalValueException {
		PushbackInputStream pin = new PushbackInputStream(in);
		DataInputStream din = new DataInputStream(pin);

		// read pdu type field and check this field
		if (din.read() != pduType)
			throw new IllegalValueException(
					"PDU-type field of Associate Reject PDU not " + pduType);

		// read reserved field
		din.read();

		// read pdu-length field
		pduLength = din.readInt();

		// read reserved byte
		din.read();

		// read fields
		result = in.read();
		// Reading through in instead of din keeps the byte order, because neither wrapper holds
		// bytes ahead.
		source = in.read();
		reason = in.read();

	}

	/**
	 * Write a Reject PDU to the given stream.
	 * 
	 * @param out
	 *            the stream to which the Reject PDU will be written
	 */
	public void write(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);

		// write pdu-type field
		out.write(pduType);

		// write reserved byte
		out.write(0x00);

		// write pdu-length field
		dout.writeInt(4);

		// write reserved byte
		out.write(0x00);

		// write the fields
		out.write(result);
		out.write(source);
		// OutputStream.write keeps only the low 8 bits, so result, source and reason must fit in 0
		// to 255.
		out.write(reason);

		out.flush();
	}
}
