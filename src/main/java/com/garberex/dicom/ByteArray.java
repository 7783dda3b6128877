/*
 * Spreads one logical byte sequence over several backing arrays so its total length can exceed a
 * single Java array. length() sums the parts, and callers read each part by index through
 * getArray.
 */
package com.garberex.dicom;

import java.io.Serializable;

public class ByteArray implements Serializable {

    public static final int     MAXLENGTH_BYTEARRAY     = 2147483638;

    private byte[][] arrays;

    /**
     * Keeps the caller's arrays without copying them. A null part would make length() and copy()
     * fail, so it is rejected up front.
     */
    public ByteArray(byte[]... arrays) {
        // Validate there are no null arrays
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i] == null) {
                throw new IllegalArgumentException("specified byte arrays must be non-null");
            }
        }
        this.arrays = arrays;
    }

    public ByteArray(long capacity) {
        // A capacity of 5 gives one backing array of length 5. A capacity equal to
        // MAXLENGTH_BYTEARRAY gives one full array plus a trailing array of length 0.
        int numBackingArrays = (int) (capacity / MAXLENGTH_BYTEARRAY + 1);
        int lastArrayLength = (int) (capacity % MAXLENGTH_BYTEARRAY);

        arrays = new byte[numBackingArrays][];
        for (int i = 0; i < numBackingArrays - 1; i++) {
            arrays[i] = new byte[MAXLENGTH_BYTEARRAY];
        }

        arrays[numBackingArrays - 1] = new byte[lastArrayLength];
    }

    public long length() {
        long length = 0;
        for (int i = 0; i < arrays.length; i++) {
            length += arrays[i].length;
        }
        return length;
    }

    public int arrays() {
        return arrays.length;
    }

    public byte[] getArray(int index) {
        return arrays[index];
    }

    /** for internal usage only */
    ByteArray copy() {
        byte[][] copy = new byte[arrays()][];
        for (int i = 0; i < arrays(); i++) {
			copy[i] = new byte[getArray(i).length];
			System.arraycopy(getArray(i), 0, copy[i], 0, getArray(i).length);
        }
        return new ByteArray(copy);
    }

}
