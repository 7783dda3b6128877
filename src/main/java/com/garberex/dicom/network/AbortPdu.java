package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A-ABORT PDU of 10 bytes: type 0x07, a reserved byte, a 4-byte length that is always 4, two
 * reserved bytes, then source and reason.
 */
class AbortPdu {

	private int pduType = 0x07;

	private int pduLength;

	private int source;

	private int reason;

	/** Constructor */
	public AbortPdu() {
	}

	/** Constructor */
	public AbortPdu(int source, int reason) {
		this.source = source;
		this.reason = reason;
	}

	public Abort toAbort() {
		return new Abort(source, reason);
	}

	/**
	 * Read a Abort PDU from the given stream.
	 * 
	 * @param in
	 *            the stream from which the Abort PDU will be read
	 * @exception IOException
	 *                is thrown in case of communication problems.
	 * @exception IllegalValueException
	 *                is thrown in case of wrong PDU type.
	 */
	public void read(InputStream in) throws IOException, IllegalValueException {
		PushbackInputStream pin = new PushbackInputStream(in);
		DataInputStream din = new DataInputStream(pin);

		// read pdu-type field and check this
		// field
		if (din.read() != pduType)
			throw new IllegalValueException("PDU-type field of Abort PDU not "
					+ pduType);

		// read reserved field
		in.read();

		// read pdu-length field
		pduLength = din.readInt();

		// read reserved bytes
		in.read();
		// Skips the second reserved byte, so source and reason are bytes 9 and 10.
		in.read();

		// read fields
		source = in.read();
		reason = in.read();
	}

	/**
	 * Write a Abort PDU to the given stream.
	 * 
	 * @param out
	 *            the stream to which the Abort PDU will be written
	 */
	public void write(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);

		// write pdu-type field
		out.write(pduType);

		// write reserved byte
		out.write(0x00);

		// write pdu-length field
		dout.writeInt(4);

		// write reserved bytes
		out.write(0x00);
		out.write(0x00);

		// write fields
		out.write(source);
		// Unlike RejectPdu.write, this does not flush. The caller must flush out before the bytes
		// are sure to leave.
		out.write(reason);
	}
}
