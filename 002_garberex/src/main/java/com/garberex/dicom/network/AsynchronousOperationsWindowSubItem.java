/*
 * Encodes and decodes one fixed-size sub-item that holds two counts, laid out as a type byte, a
 * reserved byte, a two-byte length of 4 and two unsigned 16-bit values. read checks the type and
 * length before it takes the counts.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class AsynchronousOperationsWindowSubItem extends SubItem {
	private int itemtype = 0x53;

	private int maxnumberopsinvoked;

	private int maxnumberopsperformed;

	public AsynchronousOperationsWindowSubItem() {

	}

	public AsynchronousOperationsWindowSubItem(int invoked, int performed) {
		maxnumberopsinvoked = invoked;
		maxnumberopsperformed = performed;
	}

	int getMaxNumberInvoked() {
		return maxnumberopsinvoked;
	}

	int getMaxNumberPerformed() {
		return maxnumberopsperformed;
	}

	void setMaxNumberInvoked(int n) {
		maxnumberopsinvoked = n;
	}

	void setMaxNumberPerformed(int n) {
		maxnumberopsperformed = n;
	}

	@Override
	public int getLength() {
		return 8;
	}

	@Override
	public int read(DataInputStream in) throws IOException, IllegalValueException {
		int b = in.read(); // item-type
		if (b != itemtype)
			throw new IllegalValueException("wrong itemtype of abstract syntax");
		in.read(); // reserved
		// readChar reads an unsigned big-endian 16-bit value, and any length other than 4 throws.
		int length = in.readChar(); // length
		if (length != 0x04)
			throw new IllegalValueException(
					"length of AsynchronousOperationsWindowSubItem should be 4");
		maxnumberopsinvoked = in.readChar();
		maxnumberopsperformed = in.readChar();
		// The sub-item uses 1+1+2+2+2 = 8 bytes, the same value getLength reports.
		return 8;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.write(itemtype);
		out.write(0); // reserved
		out.writeChar(0x04); // length
		// writeChar keeps only the low 16 bits, so a count above 65535 is truncated when written.
		out.writeChar(maxnumberopsinvoked);
		out.writeChar(maxnumberopsperformed);
	}

}
