/*
 * Decodes the value field of one element into a Vector of values, using the stream and byte-order
 * handling inherited from ValueReader. readElementValues is the entry point. VRs that DDict gives
 * a fixed size are read one value at a time through readValues. Every other VR is read as a single
 * block by readBytes and then kept as raw bytes, wrapped in ByteBuffers, split at backslashes,
 * parsed as dates or unpacked as floats. Backslash-split text is turned into typed objects by
 * parseValue, whose parse methods trim the text and convert numbers and names.
 */
package com.garberex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import java.util.Vector;

class DicomValueReader extends ValueReader {

  /**
   * Byte compared against raw value bytes to find the separators between multiple values of one
   * element.
   */
  private static final byte BACKSLASH = 0x5C; // '\' backslash character

  /**
   * Largest array readBytes allocates up front, and the cap on the first float array in
   * readFloatValues, so a huge declared length reserves no memory before its bytes arrive.
   */
  private static final int READ_CHUNK_SIZE = 65536;

  DicomValueReader(InputStream aInputStream) {
    super(aInputStream);
  }

  DicomValueReader(InputStream aInputStream, int aByteOrder) {
    super(aInputStream, aByteOrder);
  }

  /*Read multiple values of vr.*/
  private Vector readValues(int vr, int vm) throws IOException {
    Vector vector = new Vector();

    // The mark is set once before the loop, then vm values are read back to back with the
    // inherited readValue; a vm of zero gives an empty Vector.
    setMark();
    for (int resultIndex = 0; resultIndex < vm; resultIndex++)
      vector.addElement(readValue(vr));

    return vector;
  }

  /*parse a String value of a certain VR.*/
  String parseShortText(String aText) {
    return aText.trim();
  }

  String parseLongText(String aText) {
    return aText.trim();
  }

  String parseCodeText(String aText) {
    return aText.trim();
  }


  String parseRawText(String aText) {
    return aText.trim();
  }


  String parseNameText(String aText) {
    return aText.trim();
  }


  String parseDateTimeText(String aText) {
    return aText.trim();
  }


  String parseTimeText(String aText) {
    return aText.trim();
  }


  String parseUidText(String aText) {
    return aText.trim();
  }


  String parseUnlimitedText(String aText) {
    return aText.trim();
  }


  String parseAgeText(String aText) {
    return aText.trim();
  }


  Object parseFloatValue(String aFloat) {
    // When Jdt.isDSAsString() is true the trimmed text is kept as a String; otherwise one leading
    // plus is dropped and the rest parsed, so " +1.5 " gives 1.5, blank text gives null and
    // non-numeric text throws NumberFormatException.
    if (Jdt.isDSAsString()) {
      return aFloat.trim();
    } else {
      String trimmed = aFloat.trim();
      String unSigned = (trimmed.startsWith("+") ? trimmed.substring(1) : trimmed);
      return (unSigned.trim().equals("") ? null : new Float(unSigned.trim()));
    }
  }


  Integer parseIntegerValue(String aInteger) {
    String trimmed = aInteger.trim();
    String unSigned = (trimmed.startsWith("+") ? trimmed.substring(1) : trimmed);

    // Blank text gives null instead of failing; otherwise a single leading plus is removed before
    // parsing, so "+42 " becomes 42.
    if (unSigned.equals("")) {
      return null;
    } else {
      return new Integer(unSigned);
    }
  }


  Person parsePersonName(String aPersonName) {
    return (new Person(aPersonName.trim()));
  }


  Object parseDateOrRange(String aString) {
    // A null string becomes DDate(null), and any dash makes the whole text one DDateRange.
    if ((aString != null) && (aString.indexOf("-") != -1)) {
      return (new DDateRange(aString));
    } else {
      return (new DDate(aString));
    }
  }


  /*parse String value*/
  Object parseValue(String aStringValue, int aVR) {
    // VR codes not listed here fall through and yield null.
    switch (aVR) {
      case 2:
        return parseAgeText(aStringValue);
      case 4:
        return parseShortText(aStringValue);
      case 6:
        return parseCodeText(aStringValue);
      case 7:
        return parseNameText(aStringValue);
      case 9:
        return parseLongText(aStringValue);
      case 11:
        return parseDateOrRange(aStringValue);
      case 12:
        return parseTimeText(aStringValue);
      case 13:
        return parseDateTimeText(aStringValue);
      case 14:
        return parsePersonName(aStringValue);
      case 15:
        return parseIntegerValue(aStringValue);
      case 16:
        return parseFloatValue(aStringValue);
      case 18:
        return parseRawText(aStringValue);
      case 27:
        return parseUidText(aStringValue);
      case 28:
        return parseUnlimitedText(aStringValue);
    }

    return null;
  }

  /*Read aLength bytes, growing the buffer only as data actually arrives.*/
  private byte[] readBytes(int aLength) throws IOException {
    if (aLength < 0)
      throw new IOException("invalid value length: " + aLength);
    // Lengths up to one chunk are read straight into an array of exact size.
    if (aLength <= READ_CHUNK_SIZE) {
      byte[] bytes = new byte[aLength];
      super.readFully(bytes);
      return bytes;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
    byte[] chunk = new byte[READ_CHUNK_SIZE];
    int remaining = aLength;
    // Longer values are read chunk by chunk, so 150000 bytes arrive as 65536, 65536 and a last
    // 18928 bytes, with a smaller array made only for that last piece.
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      if (n < chunk.length)
        chunk = new byte[n];
      super.readFully(chunk);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  private Vector readByteBufferValue(int aLength) throws IOException {

    Vector vector = new Vector();
    byte[] byteBuffer = readBytes(aLength);
    // The whole value becomes one ByteBuffer element and is not split at backslashes.
    vector.addElement(ByteBuffer.wrap(byteBuffer));
    return vector;
  }

  private Vector readBackslashSplitBytes(int aLength) throws IOException {

    Vector vector = new Vector();
    byte[] readBytes = readBytes(aLength);

    int startpos = 0;

    // Each backslash closes the piece before it, so "A\B" gives "A" and "B", and a trailing
    // backslash adds an empty last piece.
    for (int ix = 0; ix < readBytes.length; ix++) {
      if (readBytes[ix] == BACKSLASH) {
        byte[] newBytes = new byte[ix - startpos];
        System.arraycopy(readBytes, startpos, newBytes, 0, newBytes.length);
        vector.addElement(ByteBuffer.wrap(newBytes));
        startpos = ix + 1;
      }
    }

    // With no backslash the read array itself is wrapped, so there is exactly one element, even
    // for a zero length.
    if (startpos == 0) {
      vector.addElement(ByteBuffer.wrap(readBytes));
    } else {
      byte[] newBytes = new byte[readBytes.length - startpos];
      System.arraycopy(readBytes, startpos, newBytes, 0, newBytes.length);
      vector.addElement(ByteBuffer.wrap(newBytes));
    }

    return vector;
  }

  private Vector readBackslashSplitStrings(int aLength) throws IOException {

    Vector vector = new Vector();
    byte[] readBytes = readBytes(aLength);

    int startpos = 0;

    // Same splitting as readBackslashSplitBytes, but pieces become Strings decoded with the
    // platform default charset.
    for (int ix = 0; ix < readBytes.length; ix++) {
      if (readBytes[ix] == BACKSLASH) {
        vector.addElement(new String(readBytes, startpos, ix - startpos));
        startpos = ix + 1;
      }
    }

    if (startpos == 0) {
      vector.addElement(new String(readBytes));
    } else {
      vector.addElement(new String(readBytes, startpos, readBytes.length - startpos));
    }

    return vector;
  }

  private Vector readStringValues(int aVR, int aLength) throws IOException {

    Vector vector;
    if (aVR == 11 && aLength % 8 == 0) {
      String mergedString = super.readString(aLength);
      vector = new Vector();
      for (int index = 0; index < aLength / 8; index++)
        vector.addElement(mergedString.substring(index * 8, (index + 1) * 8));
    } else {
      vector = readBackslashSplitStrings(aLength);
    }

    // Each piece is replaced in place by its parsed form, which is null for an unlisted VR or for
    // blank numeric text.
    for (int ix = 0; ix < vector.size(); ix++)  // parse strings
      vector.setElementAt(parseValue((String) vector.elementAt(ix), aVR), ix);

    return vector;
  }

  private Vector readBinaryValue(int aVR, int aLength) throws IOException {

    byte[] binaryData = readBytes(aLength);
    // For VR 24 under byte order 8195 the bytes go through VectorUtil.fixBytes before being
    // stored; the Vector holds that one byte array.
    if (aVR == 24 && super.getByteOrder() == 8195) {
      VectorUtil.fixBytes(binaryData);
    }
    Vector vector = new Vector();
    vector.addElement(binaryData);
    return vector;
  }

  private Vector readDateValues(int aLength) throws IOException {

    Vector vector = new Vector();

    if (aLength == 0) { // date with no value defined
      vector.addElement(new DDate(null));
    } else { // non empty date
      String datestring = super.readString(aLength).trim();
      // A dash anywhere makes the whole trimmed text one DDateRange; otherwise StringTokenizer
      // splits at backslashes and skips empty tokens, so two adjacent backslashes add no extra
      // date.
      if (datestring.indexOf('-') != -1) {
        vector.addElement(new DDateRange(datestring));
      } else {
        StringTokenizer stringTokenizer = new StringTokenizer(datestring, "\\");
        while (stringTokenizer.hasMoreTokens()) {
          vector.addElement(new DDate(stringTokenizer.nextToken()));
        }
      }
    }
    return vector;
  }

  private Vector readFloatValues(int aLength) throws IOException {

    if (aLength < 0)
      throw new IOException("invalid value length: " + aLength);
    // Each float is four bytes read by the inherited readInt and reinterpreted with
    // Float.intBitsToFloat; a length of 10 gives two floats and two skipped bytes.
    int len = aLength / 4;
    float[] vofloat = new float[Math.min(len, READ_CHUNK_SIZE)];
    for (int i = 0; i < len; i++) {
      // The array starts at most one chunk long and doubles when full, capped at len, so it ends
      // exactly len long.
      if (i == vofloat.length) {
        float[] grown = new float[(int) Math.min((long) len, 2L * vofloat.length)];
        System.arraycopy(vofloat, 0, grown, 0, vofloat.length);
        vofloat = grown;
      }
      vofloat[i] = Float.intBitsToFloat(super.readInt());
    }
    if (aLength % 4 > 0) // skip trailing bytes that do not form a full float
      super.readFully(new byte[aLength % 4]);
    Vector vector = new Vector();
    vector.addElement(vofloat);
    return vector;
  }

/**
 * Reads one or more value of the VR element and stores this in the
 * returned vector. <code>aLength</code> gives the length of the value,
 * which means there may be more than one value.
 */
  Vector readElementValues(int aVR, int aLength) throws IOException {

    // A nonzero size from DDict is the byte width of each value, so the count is aLength / fixed;
    // for example, 12 bytes at width 4 give three values.
    int fixed = DDict.getTypeFixed(aVR);
    if (fixed != 0)
      return readValues(aVR, aLength / fixed);
    // The remaining VRs are dispatched by how their bytes are kept: as a raw array, one
    // ByteBuffer, backslash-split ByteBuffers, dates, floats, or parsed strings for every other
    // code.
    switch (aVR) {
      case 0:
      case 8:
      case 22:
      case 24:
        return readBinaryValue(aVR, aLength);
      case 13:
      case 18:
      case 27:
        return readByteBufferValue(aLength);
      case 6:
      case 7:
      case 14: // can contain backslashes
        return readBackslashSplitBytes(aLength);
      case 11:
        return readDateValues(aLength);
      case 29:
        return readFloatValues(aLength);
      default:
        return readStringValues(aVR, aLength);
    }
  }
}
