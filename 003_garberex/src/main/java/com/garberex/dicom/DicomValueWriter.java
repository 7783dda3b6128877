/*
 * Writes the values of one data element to the stream and returns how many bytes it wrote.
 * writeValue chooses the route by VR type. Types with a nonzero fixed size from DDict are written
 * by writeFixedValue, one value at a time, with no padding. The other types go out as raw byte
 * arrays, ByteBuffers, float arrays or backslash-joined strings. An odd total then gets one pad
 * byte from padByteFor.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Class used to write values contained in elements to the stream.
 */

class DicomValueWriter extends EncodingOutputStream {

	Vector val;

	private static final int VALUE_DELIMITER = '\\';

	DicomValueWriter(OutputStream out) {
		super(out);
	}

	DicomValueWriter(OutputStream out, int len) {
		super(out, len);
	}

	/**
	 * Gives the pad byte for an odd-length value: 0x00 for types 2, 8, 22 and 24, and a space for
	 * every other type.
	 */
	private int padByteFor(int vrType) {
		switch (vrType) {
		case 2:
		case 8:
		case 22:
		case 24:
			return 0x00;
		default:
			return ' ';

		}
	}

	private int writeValues(Vector values, int vrType) throws java.io.IOException {
		int t = 0;
		for (int i = 0; i < values.size(); i++) {
			t += writeFixedValue(values.elementAt(i), vrType);

		}
		return t;
	}

	/**
	 * Turns one value into text according to its VR type. A null value becomes an empty string,
	 * and an unlisted type yields null. A type 11 value is read as DDate first and, if that cast
	 * fails, as DDateRange.
	 */
	private String valueToString(Object value, int vrType) {
		if (value == null) {
			return "";
		}

		switch (vrType) {
		case 0:
			return new String((byte[]) value);
		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 12:
		case 13:
		case 18:
		case 27:
		case 28:
			return (String) value;
		case 11:
			try {
				DDate d = (DDate) value;
				return d.toDICOMString();

			} catch (ClassCastException cce) {
				DDateRange dr = (DDateRange) value;
				return dr.toDICOMString();
			}
		case 14:
			Person p = (Person) value;

			return p.toDICOMString('^');
		case 15:
			return ((Integer) value).toString();
		case 16:
			return value.toString();
		default:
			return null;

		}
	}

	private int writeByteBuffer(Vector values, int vrType) throws java.io.IOException {
		ByteBuffer bb = (ByteBuffer) values.firstElement();
		byte[] array = bb.array();

		write(array);
		return bb.limit();
	}

	/**
	 * A delimiter goes before every value except the first, and each one adds one byte to the
	 * count.
	 */
	private int writeBackslashSeparated(Vector values, int vrType) throws java.io.IOException {
		int t = 0;
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				write(VALUE_DELIMITER);
				t++;
			}

			ByteBuffer bb = (ByteBuffer) values.elementAt(i);
			byte[] array = bb.array();
			write(array);

			t += bb.limit();
		}
		return t;
	}

	private int writeStringValues(Vector values, int vrType) throws java.io.IOException {
		int t = 0;
		for (int i = 0; i < values.size(); i++) {

			String valueAsString = valueToString(values.elementAt(i), vrType);

			t += writeString(valueAsString);
			// The last value gets no trailing delimiter, so the values "A" and "BC" are written as
			// A\BC.
			if (i == values.size() - 1) {
				continue;
			}
			write(VALUE_DELIMITER);
			t++;
		}
		return t;
	}

	private int writeOtherBytes(Vector values, int vrType) throws java.io.IOException {
		// Only the first element of the vector is read; any further elements are ignored.
		byte[] b = (byte[]) values.elementAt(0); // the byte array is the only value

		// For type 24 under transfer syntax 8195, the bytes are swapped in a copy, so the array
		// held by the data element stays unchanged.
		if ((vrType == 24) && (getTransferSyntax() == 8195)) {
			// make a copy because we don't wan't to change a value in the
			// DataElement...
			byte[] copy = new byte[b.length];
			System.arraycopy(b, 0, copy, 0, copy.length);
			VectorUtil.swapBytes(copy);
			write(copy);
			return copy.length;
		}
		write(b);
		return b.length;

	}

	/**
	 * Writes the float array.
	 * 
	 * @param values
	 *            Vector with an array of float values as its first element.
	 * 
	 * @return the number of bytes written.
	 * @throws IOException
	 *             if the IO goes bad.
	 */
	int writeFloats(Vector values) throws java.io.IOException {
		float[] floatValues = (float[]) values.elementAt(0);
		for (int i = 0; i < floatValues.length; i++) {
			writeInt32(Float.floatToIntBits(floatValues[i]));
		}
		// Each float takes four bytes, so 3 floats give 3 * 8 / 2 = 12.
		return floatValues.length * 8 / 2;
	}

	int writeValue(Vector values, int vrType) throws java.io.IOException {

		int size = DDict.getTypeFixed(vrType);

		int t = 0;

		// fixed size types are written without padding
		if ((size) != 0) {
			// Fixed-size types return here, before the padding step, so they never receive a pad
			// byte.
			return writeValues(values, vrType);
		}

		switch (vrType) {
		case 0:
		case 8:
		case 22:
		case 24:
			t += writeOtherBytes(values, vrType);
			break;
		case 6:
		case 7:
		case 14:
			t += writeBackslashSeparated(values, vrType);
			break;
		case 13:
		case 18:
		case 27:
			t += writeByteBuffer(values, vrType);
			break;
		case 29:
			t += writeFloats(values);
			break;

		default:
			t += writeStringValues(values, vrType);
			break;

		}
		// An odd total gets one pad byte, so 5 bytes written become 6.
		if (t % 2 == 1) {
			write(padByteFor(vrType)); // pad
			t++;
		}
		return t;
	}

}
