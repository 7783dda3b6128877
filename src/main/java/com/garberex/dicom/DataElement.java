package com.garberex.dicom;

import java.io.Serializable;
import java.util.List;

/**
 * The value holder of a data element: tag, VR type code and the list of values as read or set. VR
 * adds reading and writing. Values are kept in their stored form (byte[] for text, ByteArray for
 * OB/OW/UN, Long/Integer/Short/Float/Double for binary numbers, ATValue, float[]/double[] for
 * OF/OD, DicomObject items for SQ); the getters hand out the Java value.
 */
public class DataElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the data set this element belongs to */
    protected DicomObject dcm;

    protected int group;

    protected int element;

    /** the values */
    protected List val;

    /** the VR type code */
    protected int dcm_type;

    /** the length of the value field in bytes */
    protected long dataLen;

    public int getGroup() {
        return group;
    }

    public int getElement() {
        return element;
    }

    /** The tag, group << 16 | element. */
    public int getTag() {
        return (group << 16) | element;
    }

    /** The VR type code. */
    public int getVR() {
        return dcm_type;
    }

    /** The number of values. */
    public int size() {
        return val == null ? 0 : val.size();
    }

    /** The index'th value as a Java object (String, Integer, Float, Person, DDate, byte[], ...). */
    public Object getValue(int index) {
        if (index >= size()) {
            return null;
        }
        return ConvertUtils.objectToExternalObject(val.get(index), dcm_type, charsets(), true);
    }

    /** The index'th value as text. */
    public String getString(int index) throws DicomException {
        if (index >= size()) {
            return null;
        }
        Object o = val.get(index);
        if (o instanceof ByteArray) {
            o = ((ByteArray) o).getArray(0);
        }
        try {
            return ConvertUtils.objectToString(o, dcm_type, charsets(), true);
        } catch (RuntimeException ex) {
            throw new DicomException(group, element, "value cannot be shown as text: " + ex);
        }
    }

    /** The index'th value as an Integer. */
    public Integer getInteger(int index) throws DicomException {
        Object o = getValue(index);
        if (o == null) {
            return null;
        }
        return Integer.valueOf(ConvertUtils.objectToInt(o, dcm_type));
    }

    /** The index'th value as bytes (OB, OW, UN and raw text values). */
    public byte[] getBytes(int index) throws DicomException {
        if (index >= size()) {
            return null;
        }
        Object o = val.get(index);
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (o instanceof ByteArray && ((ByteArray) o).arrays() == 1) {
            return ((ByteArray) o).getArray(0);
        }
        throw new DicomException(group, element, "value is not a byte array");
    }

    /** The index'th item of a sequence. */
    public DicomObject getSequenceItem(int index) {
        return index < size() ? (DicomObject) val.get(index) : null;
    }

    private com.garberex.dicom.charset.DicomCharset[] charsets() {
        return dcm == null ? null : dcm.dicomCharsets();
    }
}
