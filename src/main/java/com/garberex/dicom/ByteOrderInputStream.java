package com.garberex.dicom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extension of the CountingInputStream to handle byte order issues.
 */
class ByteOrderInputStream extends CountingInputStream {

    /** The stream byteOrder */
    int byteOrder;
    /** The value of the last int read */
    int lastInt;
    /** The value of the last long read */
    long lastLong;

    /** Buffer used for the 16 bit read methods */
    byte[] shortBuffer;
    /** Buffer used for the readInt methods */
    byte[] intBuffer;
    /** Buffer used for the readLong methods */
    byte[] longBuffer;

    ByteOrderInputStream(InputStream in) {
        super(in);
        // Every order other than 8195 reads the least significant byte first, so the default 8193
        // reads little-endian.
        byteOrder = 8193;
        lastInt = 0;
        lastLong = 0L;
        // The buffers are allocated once and reused by every read, so their contents are
        // overwritten on the next call.
        shortBuffer = new byte[2];
        intBuffer = new byte[4];
        longBuffer = new byte[8];
    }

    ByteOrderInputStream(InputStream in, int start) {
        super(in, start);
        byteOrder = 8193;
        lastInt = 0;
        lastLong = 0L;
        shortBuffer = new byte[2];
        intBuffer = new byte[4];
        longBuffer = new byte[8];
    }

    /**
     * Converts a byte to an unsigned value.
     */
    private int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Sets the new byte order.
     */
    void setByteOrder(int byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Gets the current byte order.
     */
    int getByteOrder() {
        return byteOrder;
    }

    /**
     * Reads an unsigned 16 bit number from the stream.
     */
    int readUnsignedShort() throws IOException {
        readFully(shortBuffer);

        // 8195 is the only big-endian order. Any other value, known or not, reads little-endian.
        // Bytes 0x12 0x34 give 0x1234 under 8195 and 0x3412 otherwise.
        if (byteOrder == 8195)
            return (toUnsigned(shortBuffer[0]) << 8)
                 + toUnsigned(shortBuffer[1]);
        else
            return (toUnsigned(shortBuffer[1]) << 8)
                 + toUnsigned(shortBuffer[0]); 
    }

    /**
     * Writes the two bytes of a 16 bit value back into the stream.
     */
    void writeShortUnread(int s) throws IOException {
        // The byte layout mirrors readUnsignedShort, so the next read returns the low 16 bits of s
        // again.
        if(byteOrder == 8195 ) {
            shortBuffer[1] = (byte)s;
            shortBuffer[0] = (byte)(s >>> 8);
        } else {
            shortBuffer[0] = (byte)s;
            shortBuffer[1] = (byte)(s >>> 8);
        }
        unread(shortBuffer);
    }

    /**
     * Reads a signed 16 bit number from the stream.
     */
    int readShort() throws IOException {
        readFully(shortBuffer);

        // The high byte is not masked, so its sign carries through: bytes 0xFF 0xFE under 8195
        // give -2.
        if ( byteOrder == 8195)
            return (shortBuffer[0] << 8) + toUnsigned(shortBuffer[1]);
        else
            return (shortBuffer[1] << 8) + toUnsigned(shortBuffer[0]);
    }

    /**
     * Reads a 32 bit Integer number from the stream.
     */
    int readInt() throws IOException {
        readFully(intBuffer);

        // An int holds exactly 32 bits, so this gives the same value as readSignedInt: four 0xFF
        // bytes read as -1. The result is also kept in lastInt.
        if (byteOrder == 8195) {
            lastInt  = toUnsigned(intBuffer[3]);
            lastInt += toUnsigned(intBuffer[2]) << 8;
            lastInt += toUnsigned(intBuffer[1]) << 16;
            lastInt += toUnsigned(intBuffer[0]) << 24;
        } else {
            lastInt  = toUnsigned(intBuffer[0]);
            lastInt += toUnsigned(intBuffer[1]) << 8;
            lastInt += toUnsigned(intBuffer[2]) << 16;
            lastInt += toUnsigned(intBuffer[3]) << 24;
        }

        return lastInt;
    }

    /**
     * Reads a 32 bit signed Integer number from the stream.
     */
    int readSignedInt() throws IOException {
        readFully(intBuffer);

        if (byteOrder == 8195) {
            lastInt  = toUnsigned(intBuffer[3]);
            lastInt += toUnsigned(intBuffer[2]) << 8;
            lastInt += toUnsigned(intBuffer[1]) << 16;
            lastInt += intBuffer[0] << 24;
        } else {
            lastInt  = toUnsigned(intBuffer[0]);
            lastInt += toUnsigned(intBuffer[1]) << 8;
            lastInt += toUnsigned(intBuffer[2]) << 16;
            lastInt += intBuffer[3] << 24;
        }
        return lastInt;
    }

    /**
     * Reads a signed 64 bit number from the stream
     */
    long readSignedLong() throws IOException {
        readFully(longBuffer);

        // The byte shifted by 56 sets the sign bit of the long. The result is also kept in
        // lastLong.
        if (byteOrder == 8195) {
            lastLong  = toUnsigned(longBuffer[7]);
            lastLong += (long)toUnsigned(longBuffer[6]) << 8;
            lastLong += (long)toUnsigned(longBuffer[5]) << 16;
            lastLong += (long)toUnsigned(longBuffer[4]) << 24;
            lastLong += (long)toUnsigned(longBuffer[3]) << 32;
            lastLong += (long)toUnsigned(longBuffer[2]) << 40;
            lastLong += (long)toUnsigned(longBuffer[1]) << 48;
            lastLong += (long)toUnsigned(longBuffer[0]) << 56;

        } else {
            lastLong  = toUnsigned(longBuffer[0]);
            lastLong += (long)toUnsigned(longBuffer[1]) << 8;
            lastLong += (long)toUnsigned(longBuffer[2]) << 16;
            lastLong += (long)toUnsigned(longBuffer[3]) << 24;
            lastLong += (long)toUnsigned(longBuffer[4]) << 32;
            lastLong += (long)toUnsigned(longBuffer[5]) << 40;
            lastLong += (long)toUnsigned(longBuffer[6]) << 48;
            lastLong += (long)toUnsigned(longBuffer[7]) << 56;
        }

        return lastLong;
    }

    /**
     * Reads an unsigned 64 bit number from the stream.
     */
    long readUnsignedLong() throws IOException {
        readFully(longBuffer);
        long result;

        // A long cannot hold values above Long.MAX_VALUE, so an input whose top bit is set comes
        // back negative, the same as readSignedLong.
        if (byteOrder == 8195) {
            result = toUnsigned(longBuffer[7]);
            result += ((long)toUnsigned(longBuffer[6])) << 8;
            result += ((long)toUnsigned(longBuffer[5])) << 16;
            result += ((long)toUnsigned(longBuffer[4])) << 24;
            result += ((long)toUnsigned(longBuffer[3])) << 32;
            result += ((long)toUnsigned(longBuffer[2])) << 40;
            result += ((long)toUnsigned(longBuffer[1])) << 48;
            result += ((long)toUnsigned(longBuffer[0])) << 56;

        } else {
            result  = toUnsigned(longBuffer[0]);
            result += ((long)toUnsigned(longBuffer[1])) << 8;
            result += ((long)toUnsigned(longBuffer[2])) << 16;
            result += ((long)toUnsigned(longBuffer[3])) << 24;
            result += ((long)toUnsigned(longBuffer[4])) << 32;
            result += ((long)toUnsigned(longBuffer[5])) << 40;
            result += ((long)toUnsigned(longBuffer[6])) << 48;
            result += ((long)toUnsigned(longBuffer[7])) << 56;
        }

        return result;
    }

    /**
     * Reads a string from the stream.
     */
    String readString(int length) throws IOException {
        // The bytes are decoded with the platform default charset. A negative length throws
        // NegativeArraySizeException.
        byte[] strBuffer = new byte[length];
        readFully(strBuffer);
        return (new String(strBuffer));
    }

}
