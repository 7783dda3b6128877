package com.garberex.dicom;

import java.util.Enumeration;
import java.util.List;

/**
 * This utility object implements functions that calculate the length of a
 * DICOM Data Element and Sequence Item. Also, it can calculate the length of
 * value fields. A last set of functions implements calculation of reserved
 * space for different sequence length types.
 */
class LengthUtils {

    /**
     * To make sure the size of the input is even, add one to it if necessary.
     *
     * @param n the input to be evened
     * @return an even interpretation of the input.
     */
    private static long addOneIfOdd(long n) {
        return (n & 1) == 1 ? n + 1 : n;
    }

    /***********************************************************************
     * ENCAPSULATED PIXEL DATA
     ***********************************************************************/

    /**
     * This function calculates the space taken up by the item headers and the
     * delimiter of an Encapsulated Pixel Data Field: 8 bytes plus 8 bytes for
     * each fragment.
     *
     * @param val the List of fragments
     * @return the space taken up by the item headers and the delimiter
     */
    private static int encapsulatedPixelHeaderLength(List val) {
        return 8 + val.size() * 8;
    }

    /**
     * This function calculates the space that the delimiters take up in a data
     * field.
     *
     * @param val the List
     * @return the number of delimiters in a field
     */
    private static int delimLength(List val) {
        if (val.size() > 0) {
            return val.size() - 1; // minus one because delimiters are between
                                   // items, not after or before
        }
        else {
            return 0;
        }
    }

    /***********************************************************************
     * SEQUENCE ITEM LENGTH
     ***********************************************************************/

    /**
     * This function calculates the length of a Sequence Item in bytes. A
     * sequence item has a Data Element Header, a value field and, in case of an
     * undefined length encoding, a delimiter. The length of the value field
     * is the summed lengths of the Data Elements' Headers and values.
     *
     * @param si a DICOM Sequence Item
     * @param seqLenState the length state of the item's sequence (1, 2 or 3)
     * @return the length of the Sequence Item
     */
    static long sequenceItemLength(DicomObject si, int seqLenState, int ts,
                                   int seqLengthOpt, int groupLengthOpt) {
        // The contribution of the item header and, for undefined length,
        // the item delimiter: each item is written as its sequence is
        long len = 8 + sequenceHeaderLength(seqLenState, seqLengthOpt);

        // The contribution of the contained data elements.
        Enumeration e = si.enumerateVRs(ts, seqLengthOpt,
                groupLengthOpt);
        while (e.hasMoreElements()) {
            VR vr = (VR) e.nextElement();
            len += calculateHeaderLength(vr.dcm_type, ts);
            len += calculateDataLength(vr, vr.dcm_type, ts, seqLengthOpt,
                    groupLengthOpt);
        }

        return len;
    }

    /***********************************************************************
     * SEQUENCE FIELD LENGTH
     ***********************************************************************/

    /**
     * This function calculates the summed lengths of the items in a Sequence
     * and stores each item's length in the item.
     *
     * @param val a List containing Sequence Items
     * @return the summed length of the items
     */
    private static long sequenceLength(List val, int seqLenState, int ts,
                                       int seqLengthOpt, int groupLengthOpt) {
        long len = 0;

        // tally up the length of each of the items.
        for (int i = 0; i < val.size(); i++) {
            DicomObject item = (DicomObject) val.get(i);
            item.length = sequenceItemLength(item, seqLenState, ts,
                    seqLengthOpt, groupLengthOpt);
            len += item.length;

        }

        return len;
    }

    /**
     * This function calculates the extra space that a Sequence takes up for
     * its delimiter: 8 bytes if it is encoded with undefined length, 0 bytes
     * if it is encoded with defined length.
     *
     * @param seqLenState  the length state of the sequence (1, 2 or 3)
     * @param seqLengthOpt the sequence length encoding option
     * @return the number of bytes taken up by the sequence delimiter
     * @throws IllegalArgumentException if the length state or option is not
     *                                  known.
     */
    private static int sequenceHeaderLength(int seqLenState, int seqLengthOpt) {
        final int DEFINEDLENGTH = 0;
        final int UNDEFINEDLENGTH = 8;

        if (seqLengthOpt == 8201) {
            return DEFINEDLENGTH;
        }
        else if (seqLengthOpt == 8200) {
            return UNDEFINEDLENGTH;
        }
        else if (seqLengthOpt == 8209) {
            if (seqLenState == 1
                    || seqLenState == 3) {
                return (DEFINEDLENGTH);
            }
            else if (seqLenState == 2) {
                return (UNDEFINEDLENGTH);
            }
            else {
                throw new IllegalArgumentException(
                        "illegal constant for seqLenState");
            }
        }
        else if (seqLengthOpt == 8208) {
            if (seqLenState == 1
                    || seqLenState == 2) {
                return UNDEFINEDLENGTH;
            }
            else if (seqLenState == 3) {
                return DEFINEDLENGTH;
            }
            else {
                throw new IllegalArgumentException(
                        "illegal constant for seqLenState");
            }
        }
        else {
            throw new IllegalArgumentException(
                    "illegal constant for seqLenState");
        }
    }

    /***********************************************************************
     * calculation of length of a value field dependent on data type
     ***********************************************************************/

    /**
     * This function calculates the storage space that the arrays of float (used
     * for OF values) will take up in a stream. Each float is 32 bit wide.
     *
     * @param val
     */
    private static int floatArrayForOFLength(List val) {
        int len = 0;
        for (int i = 0; i < val.size(); i++) {
            float[] temp = (float[]) val.get(i);
            // four bytes each element
            len += temp.length * 4;
        }
        return len;
    }

    /**
     * This function calculates the storage space that the arrays of double (used
     * for OD values) will take up in a stream. Each double is 64 bit wide.
     *
     * @param val
     */
    private static int doubleArrayForODLength(List val) {
        int len = 0;
        for (int i = 0; i < val.size(); i++) {
            double[] temp = (double[]) val.get(i);
            // 8 bytes for each element (64 bit)
            len += temp.length * 8;
        }
        return len;
    }

    /**
     * This function calculates the length of the Value Field of a Data Element
     * in bytes.
     */
    static long calculateDataLength(VR vr, int dcm_type, int ts,
                                    int seqLengthOpt, int groupLengthOpt) {
        int fix;
        int len = 0;
        if ((fix = DDict.getTypeFixed(dcm_type)) != 0) {
            return fix * vr.val.size();
        }
        switch (dcm_type) {
            case 0:
            case 8:
            case 22:
            case 24:
            case 30:
                if (vr.isEncapsulatedPixelData()) {
                    // fragments plus their item headers and the delimiter
                    return addOneIfOdd(byteArrayLength(vr.val)
                            + encapsulatedPixelHeaderLength(vr.val));
                }
                if (vr.val.size() > 0) {
                    return addOneIfOdd(((ByteArray) vr.val.get(0)).length());
                }
                else {
                    return 0;
                }

            case 10:
                return addOneIfOdd(sequenceLength(vr.val, vr.seqLenState, ts,
                        seqLengthOpt, groupLengthOpt)
                        + sequenceHeaderLength(vr.seqLenState, seqLengthOpt));

            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 27:
            case 28:
            case 32:
            case 33:
                // byte[] values, delimited by a backslash
                len = byteLength(vr.val);
                len += (delimLength(vr.val));
                return addOneIfOdd(len);

            case 29:
                // array of float
                len = floatArrayForOFLength(vr.val);
                len += (delimLength(vr.val));
                return addOneIfOdd(len);

            case 31:
                // array of double
                len = doubleArrayForODLength(vr.val);
                len += (delimLength(vr.val));
                return addOneIfOdd(len);
            default:
                len = byteLength(vr.val);
                len += (delimLength(vr.val));
                return addOneIfOdd(len);
        }
    }

    /**
     * This function calculates the summed length of the byte arrays in the
     * List.
     *
     * @param val the List
     * @return the sum of the lengths of the byte[]'s in the List.
     */
    private static int byteLength(List val) {
        int len = 0;
        for (int i = 0; i < val.size(); i++) {
            len += ((byte[]) val.get(i)).length;
        }
        return len;
    }

    private static long byteArrayLength(List val) {
        long len = 0;
        for (int i = 0; i < val.size(); i++) {
            len += ((ByteArray) val.get(i)).length();
        }
        return len;
    }

    /***********************************************************************
     * calculation of length of a header field
     ***********************************************************************/

    /**
     * This function calculates the length of the Data Element Header preceding
     * the Value Field. It is 8 bytes long in case an implicit VR transfer
     * syntax is used. With an explicit VR it is 12 bytes long for the types
     * with a 4 byte length field and 8 bytes long for the others.
     *
     * @return the header length
     */
    static int calculateHeaderLength(int dcm_type, int ts) {
        int len;
        if (ts == TransferSyntax.ImplicitVRLittleEndian
                || ts == TransferSyntax.GEPrivate) {
            len = 8;
        }
        else {
            switch (dcm_type) {
                case 0:
                case 8:
                case 10:
                case 22:
                case 24:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    len = 12;
                    break;
                default:
                    len = 8;
            }
        }

        return len;
    }
}
