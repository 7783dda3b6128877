package com.garberex.dicom.charset;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the bytes of text values into Strings and back. Without charsets the default repertoire
 * is used. With several charsets, or an ISO 2022 term first, the text uses code extensions (PS3.5
 * 6.1.2.5): escape sequences switch G0 (bytes below 0x80) and G1 (bytes from 0x80) between the
 * charsets, starting from the state the first charset sets. Stateless, so one instance serves all
 * threads.
 */
public class DicomCharsetCoder {

    private static final byte ESC = 0x1b;

    private static final byte BACKSLASH = 0x5c;

    public String decode(byte[] b) {
        return decode(b, 0, b.length);
    }

    public String decode(byte[] b, int off, int len) {
        return new String(b, off, len, DicomCharset.DEFAULT.getJavaCharset());
    }

    public String decode(byte[] b, int off, int len, DicomCharset[] charsets) {
        if (charsets == null || charsets.length == 0) {
            return decode(b, off, len);
        }
        if (charsets.length == 1 && !charsets[0].isCodeExtension()) {
            return new String(b, off, len, charsets[0].getJavaCharset());
        }

        StringBuilder sb = new StringBuilder(len);
        DicomCharset g0 = initialG0(charsets[0]);
        DicomCharset g1 = initialG1(charsets[0]);
        int end = off + len;
        int start = off;
        int i = off;

        while (i < end) {
            DicomCharset designated = b[i] == ESC ? DicomCharset.lookupEscape(b, i, end) : null;
            if (designated == null) {
                i++;
                continue;
            }
            appendRun(sb, b, start, i, g0, g1);
            if (designated.isG1()) {
                g1 = designated;
            } else {
                g0 = designated;
            }
            i += designated.getEscapeLength();
            start = i;
        }
        appendRun(sb, b, start, end, g0, g1);
        return sb.toString();
    }

    /**
     * Decodes bytes between escape sequences: bytes below 0x80 with the G0 charset, the others
     * with the G1 charset.
     */
    private void appendRun(StringBuilder sb, byte[] b, int from, int to, DicomCharset g0, DicomCharset g1) {
        int i = from;
        while (i < to) {
            boolean high = b[i] < 0;
            int j = i;
            while (j < to && (b[j] < 0) == high) {
                j++;
            }
            DicomCharset charset = high && g1 != null ? g1 : g0;
            sb.append(new String(b, i, j - i, charset.getJavaCharset()));
            i = j;
        }
    }

    /**
     * Splits a multi-valued text at the backslashes that are delimiters. A backslash byte inside
     * a character of a two-byte G0 set (ISO 2022 IR 87, IR 159) is part of that character. Every
     * value starts in the initial state of the first charset.
     * 
     * @return a List of byte[], one per value
     */
    public List splitMultivaluedText(byte[] b, DicomCharset[] charsets) {
        List values = new ArrayList();
        DicomCharset first = charsets != null && charsets.length > 0 ? charsets[0] : DicomCharset.DEFAULT;
        DicomCharset g0 = initialG0(first);
        int start = 0;
        int i = 0;

        while (i < b.length) {
            if (b[i] == ESC) {
                DicomCharset designated = DicomCharset.lookupEscape(b, i, b.length);
                if (designated != null) {
                    if (!designated.isG1()) {
                        g0 = designated;
                    }
                    i += designated.getEscapeLength();
                    continue;
                }
            }
            if (b[i] == BACKSLASH && g0.getBytesPerChar() == 1) {
                values.add(copy(b, start, i));
                start = i + 1;
                g0 = initialG0(first);
            }
            i++;
        }
        values.add(copy(b, start, b.length));
        return values;
    }

    /**
     * Encodes a String in the first charset; the default repertoire when charsets is null or
     * empty. Characters the charset cannot hold become '?'.
     */
    public byte[] encode(String s, DicomCharset[] charsets) {
        DicomCharset charset = charsets != null && charsets.length > 0 ? charsets[0] : DicomCharset.DEFAULT;
        return s.getBytes(charset.getJavaCharset());
    }

    /**
     * G0 at the start of a value: ASCII, except the JIS X 0201 Romaji set for ISO 2022 IR 13 and
     * the first charset itself when it is a G0 set or no ISO 2022 term.
     */
    private static DicomCharset initialG0(DicomCharset first) {
        if (!first.isCodeExtension() || !first.isG1()) {
            return first;
        }
        return first.getDefinedTerm().equals("ISO 2022 IR 13") ? DicomCharset.JIS_X0201_ROMAN : DicomCharset.DEFAULT;
    }

    /**
     * G1 at the start of a value: the first charset when it is a G1 set or no ISO 2022 term,
     * otherwise none.
     */
    private static DicomCharset initialG1(DicomCharset first) {
        return !first.isCodeExtension() || first.isG1() ? first : null;
    }

    private static byte[] copy(byte[] b, int from, int to) {
        byte[] value = new byte[to - from];
        System.arraycopy(b, from, value, 0, value.length);
        return value;
    }
}
