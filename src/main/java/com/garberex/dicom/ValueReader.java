package com.garberex.dicom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides class-specific functions for reading of the various types of values
 * in a DICOM stream. This class extends {@link ByteOrderInputStream
 * ByteOrderInputStream} which contains all the methods for reading of the basic
 * types (e.g. int, short, etc.)
 */
class ValueReader extends ByteOrderInputStream {

    /**
     * Constructor. Creates a new ValueReader using the specified InputStream.
     * 
     * @param is
     *                The input stream to read from.
     */
    ValueReader(InputStream is) {
        super(is);
    }

    /**
     * Constructor. Creates a new ValueReader using the specified InputStream
     * and the specified start count.
     * 
     * @param is
     *                The input stream to read from.
     * @param start
     *                The start count, passed on to the superclass constructor.
     */
    ValueReader(InputStream is, int start) {
        super(is, start);
    }

    /**
     * Read a string from the input stream.
     * 
     * @return The String read from the stream.
     */
    String readString() throws IOException {
        return readString(4);
    }

    /**
     * Read a 4 bytes signed integer value, made of two unsigned shorts, from
     * the input stream.
     * 
     * @return The Integer object holding the signed integer value.
     * @exception IOException
     */
    Integer readInt2() throws IOException {
        return new Integer((readUnsignedShort() << 16) + readUnsignedShort());
    }

    /**
     * Read a 4 bytes floating point value from the input stream.
     * 
     * @return The Float object holding the floating point value.
     * @exception IOException
     */
    Float readFloat() throws IOException {
        return new Float(Float.intBitsToFloat(readInt()));
    }

    /**
     * Read a 8 bytes floating point value from the input stream.
     * 
     * @return The Double object holding the floating point value.
     * @exception IOException
     */
    Double readDouble() throws IOException {
        return new Double(Double.longBitsToDouble(readSignedLong()));
    }

    /**
     * Read a signed integer value from the input stream.
     * 
     * @return The Long object holding the signed integer value.
     * @exception IOException
     */
    Long readLong() throws IOException {
        return new Long(readSignedInt());
    }

    /**
     * Read a 2 bytes signed integer value from the input stream.
     * 
     * @return The Short object holding the signed integer value.
     * @exception IOException
     */
    Short readShort2() throws IOException {
        return new Short((short) readShort());
    }

    /**
     * Read a 4 bytes unsigned integer value from the input stream.
     * 
     * @return The Long object holding the unsigned integer value.
     * @exception IOException
     */
    Long readUnsignedInt() throws IOException {
        return new Long(readInt() & 0xFFFFFFFFL);
    }

    /**
     * Read a 2 bytes unsigned integer value from the input stream.
     * 
     * @return The Integer object holding the unsigned integer value.
     * @exception IOException
     */
    Integer readUnsignedShort2() throws IOException {
        return new Integer(readUnsignedShort());
    }

    /**
     * Read a 2 bytes word from the input stream.
     * 
     * @return The Integer object holding the word's value.
     * @exception IOException
     */
    Integer readWord() throws IOException {
        return new Integer(readUnsignedShort());
    }

    /**
     * Reads a value from the input stream, based on the specified type. The
     * type determines the Class of the object returned and the number of bytes
     * read.
     * 
     * @param type
     *                The DICOM type of the value to read.
     * @return The value read, or null if the type is not handled here.
     * @exception IOException
     */
    Object readValue(int type) throws IOException {
        Object result = null;

        switch (type) {
        case 1:
            result = readUnsignedInt();
            break;
        case 3:
            result = readUnsignedShort2();
            break;
        case 5:
            result = readInt2();
            break;
        case 17:
            result = readString();
            break;
        case 19:
            result = readLong();
            break;
        case 20:
            result = readDouble();
            break;
        case 21:
            result = readWord();
            break;
        case 23:
            result = readShort2();
            break;
        case 26:
            result = readFloat();
            break;
        default:
            break;
        }

        return result;
    }
}
