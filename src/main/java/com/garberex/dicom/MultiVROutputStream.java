package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * This stream writes an encoded Value field. This value field might contain
 * multiple Value Representations.
 */
public class MultiVROutputStream extends SingleVROutputStream {

    /**
     * This constant holds the byte that is used as a delimiter in multi-value
     * data elements.
     */
    private static final int DELIMITER = 92;

    /**
     * Creates a stream that writes to the given output stream.
     *
     * @param out the output stream to which the Data Elements will be encoded.
     */
    public MultiVROutputStream(OutputStream out) {
        super(out);
    }

    MultiVROutputStream(OutputStream out, long beginoff) {
        super(out, beginoff);
    }

    private int padChar(int dcm_type) {
        switch (dcm_type) {
            case 2:
            case 8:
            case 22:
            case 24:
            case 30:
                return 0;
            default:
                return ' ';
        }
    }

    /**
     * This function writes every element in a List object to the value
     * field.
     *
     * @throws IOException
     */
    private int writeFixed(List val, int dcm_type) throws IOException {
        int len = 0;
        for (int i = 0; i < val.size(); i++) {
            len += writeFixed(val.get(i), dcm_type);
        }
        return len;
    }

    /**
     * This function is used to encode the single byte[] that makes
     * up the value of a single value element.
     */
    private int writeSingleByteArray(List val, int dcm_type)
            throws IOException {
        byte[] ar = (byte[]) val.get(0);
        write(ar); // write the byte array
        return ar.length;
    }

    /**
     * This function is used to encode an array of byte[] objects that make up
     * the values of a multi value element.
     */
    private int writeMultiByteArray(List val, int dcm_type) throws IOException {
        int len = 0;
        for (int i = 0; i < val.size(); i++) {
            if (i > 0) {
                // put in delimiter, but not before first or after last item
                this.write(DELIMITER);
                len++;
            }
            byte[] ar = (byte[]) val.get(i);
            write(ar); // write the multi-byte array
            len += ar.length;
        }
        return len;
    }

    /**
     * This function is used to encode a single value byte stream, swapping
     * words or long words for a big endian transfer syntax.
     */
    private long writeSingleValue(List val, int dcm_type) throws IOException {
        ByteArray byteArray = (ByteArray) val.get(0);

        if (getTransferSyntax() == TransferSyntax.ExplicitVRBigEndian) {
            if (dcm_type == 24) {
                ByteArray temp = byteArray.copy();
                DicomUtils.swapWords(temp);
                write(temp); // write the swapped words
                return temp.length();
            }
            else if (dcm_type == 30) {
                ByteArray temp = byteArray.copy();
                DicomUtils.swapLongWords(temp);
                write(temp); // write the swapped long words
                return temp.length();
            }
            else {
                write(byteArray); // write the byte array unchanged
                return byteArray.length();
            }
        }
        else {
            write(byteArray); // write the byte array unchanged
            return byteArray.length();
        }
    }

    /**
     * This function writes every element of the float array to the value
     * field. All float elements will be written using a IEEE 754 float bit
     * representation.
     *
     * @throws IOException
     */
    int writeSingleOFValue(List val) throws IOException {
        float[] temp = (float[]) val.get(0);
        for (int i = 0; i < temp.length; i++) {
            writeInt32(Float.floatToIntBits(temp[i]));
        }
        return temp.length * 4;
    }

    /**
     * This function writes every element of the double array to the value
     * field. All double elements will be written using a IEEE 754 bit
     * representation.
     *
     * @throws IOException
     */
    int writeSingleODValue(List val) throws IOException {
        double[] temp = (double[]) val.get(0);
        for (int i = 0; i < temp.length; i++) {
            writeInt64(Double.doubleToLongBits(temp[i]));
        }
        return temp.length * 8;
    }

    /**
     * This function writes the values of an element, padded to an even
     * length, and returns the total number of bytes that has been written.
     *
     * @param val      the List containing the Element values
     * @param dcm_type the Value Representation
     * @throws IOException
     */
    int writeVRValues(List val, int dcm_type) throws IOException {
        int len = 0;
        switch (dcm_type) {
            case 1: // fixed-size values
            case 3:
            case 5:
            case 19:
            case 20:
            case 21:
            case 23:
            case 26:
                return writeFixed(val, dcm_type);
            case 29:
                len += writeSingleOFValue(val);
                break;
            case 31:
                len += writeSingleODValue(val);
                break;
            case 2: // backslash delimited values
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 28:
            case 32:
                len += writeMultiByteArray(val, dcm_type);
                break;
            case 13: // single byte arrays
            case 18:
            case 27:
            case 33:
                len += writeSingleByteArray(val, dcm_type);
                break;
            case 0: // single value byte streams
            case 8:
            case 22:
            case 24:
            case 30:
                len = (int) (len + writeSingleValue(val, dcm_type));
                break;
            default:
                assert false; // if programmed correctly it can never reach
                // this point
                throw new Error("unknown DICOM VR type constant: " + dcm_type);
        }
        if ((len % 2) == 1) { // write padding if necessary
            write(padChar(dcm_type));
            len++;
        }

        return len;
    }

}
