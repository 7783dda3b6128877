package com.garberex.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * The VR type codes used throughout the library (0 UN, 1 UL, 2 UI, 3 US, ... 33 UR) and the tag
 * classes that need no dictionary table. DDict adds the table itself.
 */
public class DDictBase {

    /**
     * Type names by code. A plain VR has its two letters; 21 (US or SS) and 22 (OB or OW) start
     * with the VR written for them, since only the first two characters go into a VR header. 25
     * is the type of the item and delimiter tags (FFFE,eeee), which have no VR.
     */
    private static final String[] TYPE_NAMES = { "UN", "UL", "UI", "US", "AE", "AT", "LO", "SH", "OB", "CS", "SQ",
            "DA", "TM", "ST", "PN", "IS", "DS", "AS", "LT", "SL", "FD", "US_US", "OW_OB", "SS", "OW", "NA", "FL",
            "UT", "DT", "OF", "OL", "OD", "UC", "UR" };

    /**
     * Bytes per value of the types read and written as binary numbers; 0 for every other type.
     */
    private static final int[] TYPE_FIXED = new int[TYPE_NAMES.length];

    /** two-letter VR -> type code */
    private static final Map TYPE_CODES = new HashMap();

    static {
        TYPE_FIXED[1] = 4; // UL
        TYPE_FIXED[3] = 2; // US
        TYPE_FIXED[5] = 4; // AT
        TYPE_FIXED[19] = 4; // SL
        TYPE_FIXED[20] = 8; // FD
        TYPE_FIXED[21] = 2; // US or SS
        TYPE_FIXED[23] = 2; // SS
        TYPE_FIXED[26] = 4; // FL

        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].length() == 2) {
                TYPE_CODES.put(TYPE_NAMES[i], Integer.valueOf(i));
            }
        }
    }

    /**
     * Returns the type code of a two-letter VR, e.g. 3 for "US".
     * 
     * @throws DicomException
     *             if vr is not one of the VRs in the table
     */
    public static int getTypeCode(String vr) throws DicomException {
        Integer code = vr != null ? (Integer) TYPE_CODES.get(vr) : null;
        if (code == null) {
            throw new DicomException("unknown VR: " + vr);
        }
        return code.intValue();
    }

    /**
     * Returns the name of a type code, e.g. "UL", "US_US" or "OW_OB"; "UN" for a code outside the
     * table.
     */
    public static String getTypeName(int code) {
        return (code >= 0 && code < TYPE_NAMES.length) ? TYPE_NAMES[code] : "UN";
    }

    /**
     * Returns the name of a type code together with the code, e.g. "SQ (10)".
     */
    public static String getTypeCodeName(int code) {
        return getTypeName(code) + " (" + code + ")";
    }

    /**
     * Returns the byte size of one value of a fixed size type (UL 4, US 2, AT 4, SL 4, FD 8,
     * US_US 2, SS 2, FL 4), 0 for all other types.
     */
    public static int getTypeFixed(int code) {
        return (code >= 0 && code < TYPE_FIXED.length) ? TYPE_FIXED[code] : 0;
    }

    /**
     * A private data element: odd group other than 0001, 0003, 0005, 0007 and FFFF, element
     * xx10..xxFF with xx from 10 to FF. Its creator is (group, element >> 8).
     */
    public static boolean isPrivateTag(int group, int element) {
        return isPrivateGroup(group) && element >= 0x1000;
    }

    /**
     * A private creator element: odd group as for isPrivateTag, element 0010..00FF.
     */
    public static boolean isPrivateCreatorTag(int group, int element) {
        return isPrivateGroup(group) && element >= 0x0010 && element <= 0x00FF;
    }

    private static boolean isPrivateGroup(int group) {
        return (group & 1) == 1 && group > 0x0007 && group < 0xFFFF;
    }
}
