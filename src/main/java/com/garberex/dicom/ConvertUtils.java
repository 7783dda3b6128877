/*
 * Converts attribute values between their stored form and what callers receive, keyed by a numeric
 * type code. objectToExternalObject decodes raw bytes into strings, dates, person names or
 * numbers. objectToString builds display text and hands most text codes back to
 * objectToExternalObject, while objectToInt returns numeric codes as int. trim supplies the start
 * and length window used before decoding, and its rules differ by type code.
 */
package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;

class ConvertUtils {
	/**
	 * Casts o to the class each type code implies, so a value of another class throws
	 * ClassCastException, and unlisted codes return o unchanged. When codes 15 and 16 parse a
	 * number, they trim whatever the flag says.
	 */
	static Object objectToExternalObject(Object o, int dcm_type,
			DicomCharset[] dicomCharsets, boolean trim) {
		switch (dcm_type) {
		case 0:
		case 8:
		case 22:
		case 24:
		case 30: {
			ByteArray byteArray = (ByteArray) o;
			// A single backing array is unwrapped to a plain byte[], so callers must handle both
			// byte[] and ByteArray.
			if (byteArray.arrays() == 1) {
				return byteArray.getArray(0);
			} else {
				return o; // several backing arrays are returned unchanged
			}
		}

		case 2:
		case 4:
		case 9:
		case 12:
		case 17:
		case 28:
		case 33: {
			byte[] ar = (byte[]) o;
			if (trim) {
				int[] pos = trim(ar, dcm_type);
				return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
			} else {
				return Jdt.getCharsetCoder().decode(ar, 0, ar.length);
			}
		}

		case 5: { // Attribute Tag
			ATValue at = (ATValue) o;
			// Packs the pair into one int, so group 0x0010 with element 0x0020 gives 0x00100020.
			return new Integer((at.getGroup() << 16) + at.getElement());
		}

		case 6:
		case 7:
		case 13:
		case 18:
		case 27:
		case 32: {
			byte[] ar = (byte[]) o;
			if (trim) {
				int[] pos = trim(ar, dcm_type);
				// Unlike the group above, these codes are decoded with the given character sets.
				return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1], dicomCharsets);
			} else {
				return Jdt.getCharsetCoder().decode(ar, 0, ar.length, dicomCharsets);
			}
		}

		case 11: { // Date only
			byte[] ar = (byte[]) o;
			String s = Jdt.getCharsetCoder().decode(ar);
			assert s != null;
			// A '-' anywhere marks a range, which DDateRange splits at the first '-' into two
			// dates.
			if (s.indexOf('-') != -1) {
				return new DDateRange(s);
			}
			return new DDate(s); // DDate throws NumberFormatException
		}

		case 14: { // Person Name
			byte[] ar = (byte[]) o;
			if (trim) {
				int[] pos = trim(ar, dcm_type);

				// With PN-as-bytes mode on, the caller gets trimmed raw bytes instead of a Person,
				// so no character set is applied.
				if (Jdt.isPNAsByteArray()) {
					// do make byte array smaller:
					byte[] ar2 = new byte[pos[1]];
					System.arraycopy(ar, pos[0], ar2, 0, pos[1]);
					return ar2;
				}
				return new Person(Jdt.getCharsetCoder().decode(ar, pos[0], pos[1], dicomCharsets));
			}
			if (Jdt.isPNAsByteArray()) {
				return ar;
			}
			return new Person(Jdt.getCharsetCoder().decode(ar, 0, ar.length, dicomCharsets));
		}

		case 15: { // Integer String
			byte[] ar = (byte[]) o;
			// An all-blank value trims to length 0, and Integer.valueOf then throws
			// NumberFormatException.
			int[] pos = trim(ar, dcm_type);
			String s = Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
			return Integer.valueOf(s, 10); // trimming is done by trim()
		}

		case 16: { // Decimal String
			byte[] ar = (byte[]) o;
			if (Jdt.isDSAsString()) {
				if (trim) {
					int[] pos = trim(ar, dcm_type);
					return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
				} else {
					return Jdt.getCharsetCoder().decode(ar, 0, ar.length);
				}
			}
			int[] pos = trim(ar, dcm_type);
			String s = Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]); // trimming is done by trim()
			// An empty value yields null rather than a Float, and objectToString turns that null
			// into an empty string.
			if(s==null || s.equals("")) return null;
			return Float.valueOf(s);
		}

		default:
			return o;
		}
		// end switch

	}

	static String objectToString(Object o, int dcm_type,
			DicomCharset[] dicomCharsets, boolean trim) {
		String s = "";
		// Null input returns null before the switch, so no case needs its own null check.
		if (o == null) {
			return null;
		}

		switch (dcm_type) {
		case 0:
		case 8:
		case 22:
		case 24:
		case 30: {
			s = "";
			// Multi-array values are flattened first so the loop can index a single byte[].
			if (o instanceof ByteArray) o = DicomUtils.toBytes((ByteArray) o);
			// do not print more than 12 values
			int len = ((byte[]) o).length;
			// Caps the output at 12 hex bytes separated by backslashes. The "..." suffix is added
			// when more than 12 bytes exist.
			if (len > 12) len = 12;
			// Each byte is masked to 0..255 and printed as two hex digits, with a backslash after
			// every byte but the last, so bytes 1 and 171 give 01 and ab joined by a backslash.
			for (int i = 0; i < len;) {
				if (i != len - 1) {
					s = s
							+ DumpUtils.toHexString(((byte[]) o)[i] & 0xFF, 2)
							+ "\\";
					++i;
				} else {
					s = s
							+ DumpUtils
							.toHexString(((byte[]) o)[i] & 0xFF, 2);
					++i;
				}
			}
			if (((byte[]) o).length > 12) {
				s = s + "...";
			}
			return s;
		}

		case 1:
		case 3:
		case 19:
		case 20:
		case 21:
		case 23:
		case 26:
			return o.toString();

		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 12:
		case 13:
		case 17:
		case 18:
		case 27:
		case 28:
		case 32:
		case 33:
			// These codes decode to String in objectToExternalObject, so the cast holds.
			return (String) objectToExternalObject(o, dcm_type, dicomCharsets, trim);

		case 5: { // Attribute Tag
			ATValue at = (ATValue) o;
			int g = at.getGroup();
			int e = at.getElement();
			return "(" + DumpUtils.toHexString(g, 4) + "," + DumpUtils.toHexString(e, 4) + ")";
		}

		case 11: // Date only
			return Jdt.getCharsetCoder().decode((byte[]) o);

		case 14: { // Person Name
			byte[] ar = (byte[]) o;
			if (trim) {
				int[] pos = trim(ar, dcm_type);
				return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1], dicomCharsets);
			}
			return Jdt.getCharsetCoder().decode(ar, 0, ar.length, dicomCharsets);
		}

		case 15: { // Integer String
			byte[] ar = (byte[]) o;
			if (trim) {
				int[] pos = trim(ar, dcm_type);
				return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
			}
			return Jdt.getCharsetCoder().decode(ar, 0, ar.length);
		}

		case 16: // Decimal String
			if (Jdt.isDSAsString()) {
				return (String) objectToExternalObject(o, dcm_type, dicomCharsets, trim);
			}
			Object ds = objectToExternalObject(o, dcm_type, dicomCharsets, trim);
			// The value goes through Float, so the text 1.50 comes back as 1.5.
			return ds == null ? "" : ds.toString();

		case 29: { // float array
			s = "";
			// do not print more than 2 values
			int len = ((float[]) o).length;
			if (len > 2) len = 2;
			for (int i = 0; i < len;) {
				if (i != len - 1) {
					s += ((float[]) o)[i] + ";";
					++i;
				} else {
					s += ((float[]) o)[i];
					++i;
				}
			}
			// For {1.0, 2.0, 3.0} the result is 1.0;2.0;...
			if (((float[]) o).length > 2) s += ";...";
			return s;
		}

		case 31: { // double array
			s = "";
			// do not print more than 2 values
			int len = ((double[]) o).length;
			if (len > 2) len = 2;
			for (int i = 0; i < len;) {
				if (i != len - 1) {
					s += ((double[]) o)[i] + ";";
					++i;
				} else {
					s += ((double[]) o)[i];
					++i;
				}
			}
			if (((double[]) o).length > 2) s += ";...";
			return s;
		}

		default:
			return null;
		}

	}

	static int objectToInt(Object o, int dcm_type) throws DicomException {
		if (o == null) {
			// Null input returns Integer.MAX_VALUE, the same value DDictMap.get returns for a
			// missing key.
			return Integer.MAX_VALUE;
		}
		switch (dcm_type) {
		// long to int conversion may loss precision
		case 1:
		case 19:
			return ((Long) o).intValue();
		case 3:
		case 15:
		case 21:
			return ((Integer) o).intValue();
		case 5: // Attribute Tag (numeric value a group-element pair)
			ATValue at = (ATValue) o;
			return new Integer((at.getGroup() << 16) + at.getElement());
		case 23:
			return ((Short) o).intValue();
		default:
			// Every other code, text codes included, is rejected with the type's dictionary name
			// in the message.
			throw new DicomException("unable to convert "
					+ DDict.getTypeName(dcm_type) + " to int");
		}

	}

	/**
	 * trim() returns an array of integer with start pos and length.
	 */
	static int[] trim(byte[] ar, int dcm_type) {

		int startpos;
		int length;

		// Empty input returns {0, 0} for every type code before any byte is read.
		if (ar.length == 0) {
			return new int[] { 0, 0 };
		}

		switch (dcm_type) {
		case 2:
			// only a single trailing space or \0 is removed
			if (ar[ar.length - 1] == 0 || ar[ar.length - 1] == (byte) ' ') {
				return new int[] { 0, ar.length - 1 };
			} else {
				return new int[] { 0, ar.length };
			}

		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
		case 12:
		case 15:
		case 16:
		case 28:
			// get startpostion and length of the string
			// whitespaces and \0 are trimmed
			startpos = 0;
			// The bytes space, space, '1', '2', space, 0 give start 2 and length 2. An all-blank
			// value reaches ar.length and returns {0, 0} instead.
			while (startpos < ar.length && (ar[startpos] == 0x20 || ar[startpos] == 0)) { // space or 0
				startpos++;
			}
			if (startpos == ar.length) {
				return new int[] { 0, 0 };
			}

			length = ar.length;
			while (length > 0 && (ar[length - 1] == 0x20 || ar[length - 1] == 0)) {
				length--;
			}
			return new int[] { startpos < ar.length ? startpos : 0,
					Math.max(length - startpos, 0) };

		case 13:
		case 14:
		case 18:
		case 27:
		case 32:
		case 33:
			// only trailing whitespaces and \0 are trimmed
			startpos = 0;
			length = ar.length;
			while (length > 0 && (ar[length - 1] == 0x20 || ar[length - 1] == 0)) {
				length--;
			}
			return new int[] { startpos < ar.length ? startpos : 0,
					Math.max(length - startpos, 0) };

		case 17:
			// no trim for this one
			return new int[] { 0, ar.length };

		default:
			// Unknown type codes fail the assertion when assertions are enabled, and otherwise
			// fall through to return null.
			assert false;
		}
		return null;
	}
}
