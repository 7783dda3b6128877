package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;
import com.garberex.dicom.charset.DicomCharsetCoder;
import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class has multi Value Representation capabilities.
 *
 */
public class MultiVRInputStream extends SingleVRInputStream {

    /**
     * The logger
     */
    protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(MultiVRInputStream.class);

    /**
     * This constant holds the byte that is used as a delimiter in multi value
     * data elements
     */
    private static final byte DELIMITER = 92;

    /**
     * Number of bytes that value data is read in at a time, so that memory
     * grows with the data actually present in the stream.
     */
    private static final int READ_CHUNK_SIZE = 65536;

    /**
     * This constructor will initialise the input stream
     *
     * @param in the input stream
     */
    MultiVRInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads num fixed-size values of the given type into a List.
     */
    private List readFixed(int dcm_type, long num) throws IOException {
        List v = new ArrayList();
        resetCounter();
        for (long i = 0; i < num; i++) {
            v.add(readFixed(dcm_type));
        }
        return v;
    }

    /**
     * This function is used to read in the single byte[] that makes up
     * the value of a single value element.
     */
    private List readSingleByteArray(long len) throws IOException {
        List v = new ArrayList();
        byte[] buf = readValueBytes(len);
        v.add(buf);
        return v;
    }

    /**
     * Reads len bytes of value data, growing the buffer as the data arrives.
     */
    private byte[] readValueBytes(long len) throws IOException {
        if (len < 0 || len > Integer.MAX_VALUE - 8) {
            throw new IOException("Invalid value length: " + len);
        }
        if (len <= READ_CHUNK_SIZE) {
            byte[] buf = new byte[(int) len];
            readFully(buf);
            return buf;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        long remaining = len;
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[(int) remaining];
            }
            readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    private List readMultiByteArrayWithCharsetReplacement(long len, DicomCharset[] dicomCharsets)
            throws IOException {
        if(dicomCharsets.length == 1) return readMultiByteArray(len);

        byte[] buf = readValueBytes(len);
        try {
            DicomCharsetCoder dicomCharsetCoder = new DicomCharsetCoder();
            return dicomCharsetCoder.splitMultivaluedText(buf, dicomCharsets);

        } catch (Exception ex) {
            log.warn("Exception when reading multi-valued data element with replacement charsets.",ex);
            return splitMultiByteArray(buf != null ? buf : this.buf); // Use the default charset instead

        }
    }

    /**
     * This function is used to read in the bytes of a multi value element and
     * split them into an array of byte[] objects.
     */
    private List readMultiByteArray(long len) throws IOException {
        return splitMultiByteArray(readValueBytes(len));
    }

    /**
     * This function is used to split the bytes of a multi value element into
     * one byte[] per value, at the delimiters.
     */
    private List splitMultiByteArray(byte[] buf) {
        List v = new ArrayList();
        int offset = 0;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == DELIMITER) {
                // copy the buf, minus the delimiter byte.
                byte[] buf2 = new byte[i - offset];
                System.arraycopy(buf, offset, buf2, 0, buf2.length);
                v.add(buf2);
                offset = i + 1;
            }
        }

        if (offset == 0) {
            v.add(buf);
        }
        else {
            byte[] buf2 = new byte[buf.length - offset];
            System.arraycopy(buf, offset, buf2, 0, buf2.length);
            v.add(buf2);
        }
        return v;
    }

    /**
     * This function is used to read in a single value byte stream.
     *
     * @return a List with a single element that is a ByteArray
     */
    private List readSingleValue(int dcm_type, long len) throws IOException {
        ByteArray byteArray = new ByteArray(len);
        try {
            readFully(byteArray);
        }
        catch (EOFException ex) {
            if (!Jdt.isReadIncompleteTag()) {
                throw ex;
            }
            log.warn("encountered EOFException while reading OB,OW or UN. Proceeding with partially read data");
        }
        if (getTransferSyntax() == TransferSyntax.ExplicitVRBigEndian) {
            if (dcm_type == 24) {
                DicomUtils.swapWords(byteArray);
            }
            else if (dcm_type == 30) {
                DicomUtils.swapLongWords(byteArray);
            }
        }
        List v = new ArrayList();
        v.add(byteArray);
        return v;
    }

    /**
     * This function is used to read in a single value OF byte stream.
     */
    private List readSingleOFValue(long len) throws IOException {
        if (len < 0 || len / 4 > Integer.MAX_VALUE - 8) {
            throw new IOException("Invalid value length: " + len);
        }
        int l = (int) (len / 4);
        float[] floatArray = new float[Math.min(l, READ_CHUNK_SIZE)];
        for (int i = 0; i < l; i++) {
            if (i == floatArray.length) {
                floatArray = Arrays.copyOf(floatArray, (int) Math.min((long) l, 2L * floatArray.length));
            }
            floatArray[i] = Float.intBitsToFloat(readUInt32());
        }
        int remainder = (int) (len % 4);
        if (remainder > 0) {
            readFully(new byte[remainder]);
        }
        List v = new ArrayList();
        v.add(floatArray);
        return v;
    }

    /**
     * This function is used to read in a single value OD byte stream.
     */
    private List readSingleODValue(long len) throws IOException {
        if (len < 0 || len / 8 > Integer.MAX_VALUE - 8) {
            throw new IOException("Invalid value length: " + len);
        }
        int l = (int) (len / 8);
        double[] doubleArray = new double[Math.min(l, READ_CHUNK_SIZE)];
        for (int i = 0; i < l; i++) {
            if (i == doubleArray.length) {
                doubleArray = Arrays.copyOf(doubleArray, (int) Math.min((long) l, 2L * doubleArray.length));
            }
            doubleArray[i] = Double.longBitsToDouble(readUInt64());
        }
        int remainder = (int) (len % 8);
        if (remainder > 0) {
            readFully(new byte[remainder]);
        }
        List v = new ArrayList();
        v.add(doubleArray);
        return v;
    }

    /**
     * This function depending on the type of Value Representation reads a
     * List of elements from the stream.
     *
     * @param dcm_type the Value Representation type
     */
    List readVRValues(int dcm_type, long len, DicomCharset[] dicomCharsets) throws IOException {
        switch (dcm_type) {
            case 1: // 4-byte values
            case 5:
            case 19:
            case 26:
                return readFixed(dcm_type, len / 4);
            case 3: // 2-byte values
            case 21:
            case 23:
                return readFixed(dcm_type, len / 2);
            case 2: // backslash delimited values
            case 4:
            case 9:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 28:
                return readMultiByteArray(len);
            case 6: // backslash delimited values that may use replacement charsets
            case 7:
            case 14:
            case 32:
                return readMultiByteArrayWithCharsetReplacement(len,dicomCharsets);
            case 29:
                return readSingleOFValue(len);
            case 31:
                return readSingleODValue(len);
            case 20: // 8-byte values
                return readFixed(dcm_type, len / 8);
            case 0: // single value byte streams
            case 8:
            case 22:
            case 24:
            case 30:
                return readSingleValue(dcm_type, len);
            case 13: // single byte arrays
            case 18:
            case 27:
            case 33:
                return readSingleByteArray(len);
            default:
                assert false; // if programmed correctly it can never reach
                // this point
                throw new Error("unknown DICOM VR type constant: " + dcm_type);
        }
    }

    List<ByteArray> readFragments() throws DicomException, IOException {
        List<ByteArray> fragments = new ArrayList<ByteArray>();
        while (true) {
            ByteArray byteArray = readFragment(false);
            if (byteArray == null) {
                return fragments;
            }
            else {
                fragments.add(byteArray);
            }
        }
    }

    public long readFragmentHeader() throws IOException, DicomException {
        int group = readUInt16();
        int element = readUInt16();
        if (group == 0xFFFE && element == 0xE0DD) {
            skipBytes(4);
            return -1;
        }
        else if (group == 0xFFFE && element == 0xE000) {
            long fragmentLength = readUInt32();
            return fragmentLength;
        }
        else {
            throw new DicomException(String.format(
                    "Unexpected tag encountered when reading onReaderEvent: %s",
                    DumpUtils.tagString(group, element)));
        }
    }

    public ByteArray readFragment(boolean skip) throws IOException,
            DicomException {
        int group = readUInt16();
        int element = readUInt16();
        if (group == 0xFFFE && element == 0xE0DD) {
            skipBytes(4);
            return null;
        }
        else if (group == 0xFFFE && element == 0xE000) {
            long fragmentLength = readUInt32();
            if (skip == true) {
                skipBytes(fragmentLength);
                return new ByteArray(0);
            }
            else {
                ByteArray byteArray = new ByteArray(fragmentLength);
                readFully(byteArray);
                return byteArray;
            }
        }
        else {
            throw new DicomException(String.format(
                    "Unexpected tag encountered when reading onReaderEvent: %s",
                    DumpUtils.tagString(group, element)));
        }
    }

    /**
     * This function returns the current transfer syntax of this
     * stream.
     *
     * @return current transfer syntax
     */
    public int getCurrentTransferSyntax() {
        return super.getTransferSyntax();
    }
}
