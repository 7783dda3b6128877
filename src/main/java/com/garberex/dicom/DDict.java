package com.garberex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The DICOM data dictionary: name, VR, VM and retired flag of every public data element. A tag is
 * group << 16 | element, e.g. 0x00100010 for Patient's Name. The table is read once, when the
 * class is loaded, from the resource ddict.txt beside this class; repeating groups (50xx, 60xx,
 * 7Fxx, private creators, group lengths) are kept as ranges and match every tag in them.
 */
public class DDict extends DDictBase {

    private static final String RESOURCE = "ddict.txt";

    /** exact tag -> index in entries */
    private static final DDictMap tags = new DDictMap();

    private static final List entries = new ArrayList();

    /** the range entries in table order; the first one matching a tag wins */
    private static final List ranges = new ArrayList();

    static {
        InputStream in = DDict.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException("data dictionary resource " + RESOURCE + " not found");
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        add(line.split("\t"));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read data dictionary resource " + RESOURCE + ": " + ex);
        }
    }

    /**
     * Adds one line of the table: tag, VR, VM, name and an optional "R" for retired. The tag is
     * gggg,eeee; a part may be a range lo-hi (even numbers), lo-o-hi (odd) or lo-u-hi (all).
     */
    private static void add(String[] f) {
        int comma = f[0].indexOf(',');
        int[] g = parseRange(f[0].substring(0, comma));
        int[] e = parseRange(f[0].substring(comma + 1));
        boolean retired = f.length > 4 && f[4].equals("R");
        DDictEntry entry = new DDictEntry(g[0], e[0], typeCode(f[1]), f[3], f[2], retired);

        if (g[0] == g[1] && e[0] == e[1]) {
            tags.put(g[0] << 16 | e[0], entries.size());
            entries.add(entry);
        } else {
            ranges.add(new Range(g, e, entry));
        }
    }

    /**
     * Returns {lo, hi, parity}; parity 0 = even numbers only, 1 = odd only, -1 = all.
     */
    private static int[] parseRange(String s) {
        String[] p = s.split("-");
        int lo = Integer.parseInt(p[0], 16);
        if (p.length == 1) {
            return new int[] { lo, lo, -1 };
        }
        int hi = Integer.parseInt(p[p.length - 1], 16);
        int parity = p.length == 2 ? 0 : p[1].equals("o") ? 1 : -1;
        return new int[] { lo, hi, parity };
    }

    /**
     * Type code of the VR column. "US or SS" is US_US (21) and "OB or OW" OW_OB (22); "US or SS or
     * OW" (LUT data) is read as OW. A VR without a type code (OV, SV, UV) is UN.
     */
    private static int typeCode(String vr) {
        if (vr.equals("US or SS")) {
            return 21;
        }
        if (vr.equals("OB or OW")) {
            return 22;
        }
        if (vr.equals("US or SS or OW")) {
            return 24;
        }
        try {
            return getTypeCode(vr);
        } catch (DicomException ex) {
            return 0;
        }
    }

    /**
     * Returns the tag of a known element, for a repeating group the tag itself, or -1 for an
     * element that is not in the dictionary.
     */
    public static int lookupDDict(int group, int element) {
        int tag = group << 16 | element;
        return getEntry(tag) != null ? tag : -1;
    }

    /**
     * Returns the name of a tag, "Undefined" for an unknown one (including -1).
     */
    public static String getDescription(int tag) {
        DDictEntry entry = getEntry(tag);
        return entry != null ? entry.getDescription() : "Undefined";
    }

    public static int getGroup(int tag) {
        return tag >>> 16;
    }

    public static int getElement(int tag) {
        return tag & 0xFFFF;
    }

    /**
     * Returns the type code of an element, 0 (UN) when it is not in the dictionary.
     */
    public static int getTypeCode(int group, int element) {
        DDictEntry entry = getEntry(group << 16 | element);
        return entry != null ? entry.getType() : 0;
    }

    /**
     * The type of a private element. The table holds the public elements only, so the type does
     * not depend on the creator: it is that of the tag (UN unless a range covers it).
     */
    public static int getTypeCode(int group, int element, String privateCreator) {
        return getTypeCode(group, element);
    }

    public static int getTypeCode(int tag) {
        return getTypeCode(getGroup(tag), getElement(tag));
    }

    /**
     * Returns the dictionary entry of a tag or null. An entry of a repeating group is returned
     * with the group and element of the tag asked for.
     */
    public static DDictEntry getEntry(int tag) {
        if (tags.containsKey(tag)) {
            return (DDictEntry) entries.get(tags.get(tag));
        }
        int group = getGroup(tag);
        int element = getElement(tag);
        for (int i = 0; i < ranges.size(); i++) {
            Range range = (Range) ranges.get(i);
            if (Range.matches(range.group, group) && Range.matches(range.element, element)) {
                DDictEntry e = range.entry;
                return new DDictEntry(group, element, e.getType(), e.getDescription(), e.getVM(), e.isRetired());
            }
        }
        return null;
    }

    private static class Range {

        final int[] group;

        final int[] element;

        final DDictEntry entry;

        Range(int[] group, int[] element, DDictEntry entry) {
            this.group = group;
            this.element = element;
            this.entry = entry;
        }

        static boolean matches(int[] range, int n) {
            return n >= range[0] && n <= range[1] && (range[2] == -1 || (n & 1) == range[2]);
        }
    }
}
