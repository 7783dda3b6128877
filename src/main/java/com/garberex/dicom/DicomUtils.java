package com.garberex.dicom;

/**
 * Byte order helpers for 16-bit and 32-bit words.
 */
public class DicomUtils {

    /** Swaps the two bytes of every 16-bit word, in place. */
    public static void swapWords(ByteArray byteArray) {
        for (int i = 0; i < byteArray.arrays(); i++) {
            swapWords(byteArray.getArray(i));
        }
    }

    /** Reverses the four bytes of every 32-bit word, in place. */
    public static void swapLongWords(ByteArray byteArray) {
        for (int a = 0; a < byteArray.arrays(); a++) {
            byte[] b = byteArray.getArray(a);
            for (int i = 0; i + 3 < b.length; i += 4) {
                byte t = b[i];
                b[i] = b[i + 3];
                b[i + 3] = t;
                t = b[i + 1];
                b[i + 1] = b[i + 2];
                b[i + 2] = t;
            }
        }
    }

    /** The bytes of all backing arrays in order; a single backing array is returned itself. */
    public static byte[] toBytes(ByteArray byteArray) {
        if (byteArray.arrays() == 1) {
            return byteArray.getArray(0);
        }
        byte[] b = new byte[(int) byteArray.length()];
        int p = 0;
        for (int i = 0; i < byteArray.arrays(); i++) {
            byte[] a = byteArray.getArray(i);
            System.arraycopy(a, 0, b, p, a.length);
            p += a.length;
        }
        return b;
    }

    /** Swaps the two bytes of every 16-bit word, in place. */
    public static void swapWords(byte[] b) {
        for (int i = 0; i + 1 < b.length; i += 2) {
            byte t = b[i];
            b[i] = b[i + 1];
            b[i + 1] = t;
        }
    }

    /** Reads the bytes as unsigned 16-bit words. */
    public static int[] ushortToInt(byte[] b, boolean bigEndian) {
        int[] words = new int[b.length / 2];
        for (int i = 0; i < words.length; i++) {
            int lo = b[2 * i + (bigEndian ? 1 : 0)] & 0xFF;
            int hi = b[2 * i + (bigEndian ? 0 : 1)] & 0xFF;
            words[i] = (hi << 8) | lo;
        }
        return words;
    }
}
