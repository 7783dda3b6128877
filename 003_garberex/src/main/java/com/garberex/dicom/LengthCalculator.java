package com.garberex.dicom;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

/*
 * <p>This class contains some methods to calculate the length of a Elementlist, a DataElement,..
 * as they need to be written to disk</p>
 * <p>All methods in this class are static</p>
 */
class LengthCalculator {
    
    /**
     * Utility method: return an even number.
     * @param length uneven or even number
     * @result even number, either length+1 (odd) or same (even)
     */
    static int roundUpToEven(int length) {
            // An odd length gets one pad byte: 7 becomes 8, while 8 stays 8.
            return ((length & 1) == 1) ? ++length : length;
    }
    
    /**
     * number of separators between the values
     * @return lastIndex or 0
     */
    private static int lastIndex(Vector v) {
        // n values need n - 1 separators. An empty vector gives 0, not -1.
        return (v.size() > 0) ? (v.size()-1) : 0;
    }

    /**
     * total length of the String values, null entries skipped
     */
    private static int totalStringLength(Vector v) {
        int result = 0;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) != null)
                result = result + ((String)v.elementAt(i)).length();
        }
        return result;
    }

    /**
     * total length of the Float values as text, null entries skipped
     */
    private static int totalFloatLength(Vector v) {
        int result = 0;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) != null)
                    result = result + ((Float)v.elementAt(i)).toString().length();
        }
        return result;
    }

    /**
     * total length of the Integer values as text, null entries skipped
     */
    private static int totalIntegerLength(Vector v) {
        int result = 0;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) != null)
                result = result + ((Integer)v.elementAt(i)).toString().length();
        }
        return result;
    }

    /**
     * total byte length of the Person values as DICOM strings
     */
    private static int totalPersonLength(Vector v) {
        int result = 0;
        for (int i = 0; i < v.size(); i++) {
            // There is no null check here, unlike the String, Float and Integer totals, so every
            // entry must be a Person. Bytes are counted, so a multi-byte character counts more
            // than once.
            result = result + ((Person)v.elementAt(i)).toDICOMString('^').getBytes().length;
        }
        return result;
    }

    /**
     * total length of the dates, or of the single date range
     */
    private static int dateLength(Vector v) {
        int result=0;
        if (v.size() == 0)
            return 0;
        // If the first value is a DDateRange, only that range is counted.
        if (v.elementAt(0) instanceof DDateRange)
            result = ((DDateRange)v.elementAt(0)).toDICOMString().length();
        else
            for (int i = 0; i < v.size(); i++)
                result = result + ((DDate)v.elementAt(i)).toDICOMString().length();
        return result;
    }

    /**
     * byte size
     */
    private static int byteBufferLength(Vector v) {
        int result = 0;
        for (int i = 0; i < v.size(); i++)
            result = result + ((ByteBuffer)v.elementAt(i)).limit();
        return result;
    }


    /**
     * byte size
     */
    private static int byteArrayLength(Vector v) {
        int result = 0;
        for (int i = 0; i < v.size(); i++)
            result = result + ((byte[])v.elementAt(i)).length;
        return result;
    }

    /**
     * return the size of an object: TYPE and Length + content + delimiters(sequence items) in even number
     */
    static int objectLength(DicomObject obj, int byteOrder, boolean explicitVR, boolean png) {
        // A fixed 16 bytes under explicit VR, or 8 otherwise, is counted before any element.
        int result = explicitVR ? 16 : 8; 
        Enumeration iter = obj.enumerateVRs(png, byteOrder, explicitVR);
        DataElement element;
        while (iter.hasMoreElements()) {
            element = (DataElement)iter.nextElement();
            result = result + vectorLength(element.val, element.vrType, byteOrder, explicitVR) + elementLength(element, byteOrder, explicitVR, png);
        }
        return result;
    }

    /**
     * the sum of the lengths of the items
     */
    private static int sequenceItemsLength(Vector val, int byteOrder, boolean explicitVR, boolean png){
        int result = 0;
        for (int i=0; i < val.size(); i++) {
            ((DicomObject)val.elementAt(i)).length = objectLength((DicomObject)val.elementAt(i), byteOrder, explicitVR, png);
            result = result + ((DicomObject)val.elementAt(i)).length;
        }
        return result;
    }

    /**
     * extra length added to a sequence: 8 in explicit VR, 0 otherwise
     */
    private static int sequenceDelimiterLength(Vector v, boolean explicitVR) {
        return explicitVR ? 8 : 0;
    }


    /*
     * for every element in the sequence, an item type and length have to be written
     */
    private static int itemOverhead(Vector val){
        // Each value adds 8 bytes, plus 8 more once: 3 fragments give 32.
        return val.size()*(4+4)+8;
    }

    /*
     * returns true if the byte order is none of 8193, 8194, 8195 and 8227 (an encapsulated syntax)
     */
    private static boolean isNotSpecialSyntax(int byteOrder){
        return byteOrder != 8193 && byteOrder != 8194 && byteOrder != 8195 && byteOrder != 8227;
    }

    /**
     * total byte length of the float arrays
     */
    private static int totalFloatArrayLength(Vector val){
        int result = 0;
        for (int i=0; i < val.size(); i++)
            result = result + (((float[])val.elementAt(i)).length * 4);
        return result;
    }

    /**
     * length of 1 DataElement = length of value + lastindex, in even number;
     * types with a fixed length use that length per value
     */
    static int elementLength(DataElement element, int byteOrder, boolean explicitVR, boolean png) {
        int result = 0;
        int vrTypeLength = DDict.getTypeFixed(element.vrType);
        if (vrTypeLength != 0)
            return vrTypeLength * element.val.size();
        switch (element.vrType) {
            case 2: case 4: case 9: case 12: case 28:
                            result = totalStringLength(element.val);
                            break;
            case 6: case 7: case 13: case 14: case 18: case 27:
                            result = byteBufferLength(element.val);
                            break;
            case 8:
            case 22:
            case 24:
                    // dictionary entry 1184 in an encapsulated syntax: count
                    // item tags, item lengths and data in one sweep
                    if (element.lookupDictionaryEntry() == 1184 && isNotSpecialSyntax(byteOrder))
                            return roundUpToEven(byteArrayLength(element.val) + itemOverhead(element.val));
                    // Otherwise only the first byte array is counted, padded to even: 5 bytes give
                    // 6.
                    if (element.val.size() > 0)
                            return roundUpToEven(((byte[])element.val.elementAt(0)).length);
                    else
                            return 0;
            // Sequences get no separators. The item lengths are stored on the items as a side
            // effect.
            case 10: return roundUpToEven(sequenceItemsLength(element.val, byteOrder, explicitVR, png) + sequenceDelimiterLength(element.val, explicitVR));
            case 11: result = dateLength(element.val);
                            break;
            case 15: result = totalIntegerLength(element.val);
                            break;
            // This must match the choice made in parseString. Changing the setting between parsing
            // and writing breaks the casts here.
            case 16: if (Jdt.isDSAsString())
                                    result = totalStringLength(element.val);
                            else
                                    result = totalFloatLength(element.val);
                            break;
            case 29: result = totalFloatArrayLength(element.val);
                            break;
            default: result = byteArrayLength(element.val);
                            break;
        }
        // For example, "AB" and "CDE" give 5 characters plus 1 separator, which is 6 and already
        // even.
        return roundUpToEven(result + lastIndex(element.val));
    }



    /**
     * Length of the tag and length fields of an element of the given type
     * under the given byte order.
     */
    private static int paddedLengthFor(int vrType, int byteOrder) {
        // Under 8193 and 8227 every header is 8 bytes. Otherwise types 0, 8, 10, 22, 24 and 27
        // take 12 and all others take 8.
        if (byteOrder == 8193 || byteOrder == 8227) {
            return 8;
        }
        
        switch (vrType) {
            case 0:
            case 8:
            case 10:
            case 22:
            case 24:
            case 27:
                return 12;
            default:
                return 8;
        }
    }
    
    /**
     * return the size of the tag, length, padded, of an element that has to be
     * written to disk.
     */
    static int vectorLength(Vector v, int vrType, int byteOrder, boolean explicitVR) {
        // The header size depends only on the type and the byte order.
        return paddedLengthFor(vrType, byteOrder);
    }

    /**
     * Return the size of the dataset as it should be written to disk
     */
    static int datasetLength(ElementList top, int explicitVR, boolean png, boolean littleEndian) {
        int result = 0;
        Enumeration iter = top.elements();
        DataElement element;
        while (iter.hasMoreElements()) {
            element = (DataElement) iter.nextElement();
            result += vectorLength(element.val, element.vrType, explicitVR, png) + elementLength(element, explicitVR, png, littleEndian);
        }
        return result;
    }
}
