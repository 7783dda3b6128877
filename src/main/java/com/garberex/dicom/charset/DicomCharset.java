package com.garberex.dicom.charset;

import com.garberex.dicom.DicomException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A character set named by a defined term of Specific Character Set (0008,0005), PS3.3
 * C.12.1.1.2, with the Java charset that decodes its bytes. The ISO 2022 terms also carry the
 * escape sequence that designates them and whether they go to G0 (bytes 0x21..0x7E) or G1 (bytes
 * 0xA1..0xFE); PS3.5 6.1.2.5.
 */
public final class DicomCharset {

    private static final Map TERMS = new LinkedHashMap();

    /** The default character repertoire (ISO-IR 6, ASCII). */
    public static final DicomCharset DEFAULT = add("ISO_IR 6", "US-ASCII", null, false, 1);

    static {
        // single code, no code extensions
        add("ISO_IR 100", "ISO-8859-1", null, false, 1);
        add("ISO_IR 101", "ISO-8859-2", null, false, 1);
        add("ISO_IR 109", "ISO-8859-3", null, false, 1);
        add("ISO_IR 110", "ISO-8859-4", null, false, 1);
        add("ISO_IR 144", "ISO-8859-5", null, false, 1);
        add("ISO_IR 127", "ISO-8859-6", null, false, 1);
        add("ISO_IR 126", "ISO-8859-7", null, false, 1);
        add("ISO_IR 138", "ISO-8859-8", null, false, 1);
        add("ISO_IR 148", "ISO-8859-9", null, false, 1);
        add("ISO_IR 13", "JIS_X0201", null, false, 1);
        add("ISO_IR 166", "TIS-620", null, false, 1);
        add("ISO_IR 192", "UTF-8", null, false, 1);
        add("GB18030", "GB18030", null, false, 1);
        add("GBK", "GBK", null, false, 1);
        // code extensions: ESC ( F designates a 94-set to G0, ESC - F a 96-set to G1, ESC $ F and
        // ESC $ ( F a multi-byte set to G0, ESC $ ) F a multi-byte set to G1
        add("ISO 2022 IR 6", "US-ASCII", "\u001b(B", false, 1);
        add("ISO 2022 IR 100", "ISO-8859-1", "\u001b-A", true, 1);
        add("ISO 2022 IR 101", "ISO-8859-2", "\u001b-B", true, 1);
        add("ISO 2022 IR 109", "ISO-8859-3", "\u001b-C", true, 1);
        add("ISO 2022 IR 110", "ISO-8859-4", "\u001b-D", true, 1);
        add("ISO 2022 IR 144", "ISO-8859-5", "\u001b-L", true, 1);
        add("ISO 2022 IR 127", "ISO-8859-6", "\u001b-G", true, 1);
        add("ISO 2022 IR 126", "ISO-8859-7", "\u001b-F", true, 1);
        add("ISO 2022 IR 138", "ISO-8859-8", "\u001b-H", true, 1);
        add("ISO 2022 IR 148", "ISO-8859-9", "\u001b-M", true, 1);
        add("ISO 2022 IR 13", "JIS_X0201", "\u001b)I", true, 1);
        add("ISO 2022 IR 166", "TIS-620", "\u001b-T", true, 1);
        add("ISO 2022 IR 87", "x-JIS0208", "\u001b$B", false, 2);
        add("ISO 2022 IR 159", "JIS_X0212-1990", "\u001b$(D", false, 2);
        add("ISO 2022 IR 149", "EUC-KR", "\u001b$)C", true, 2);
        add("ISO 2022 IR 58", "GB2312", "\u001b$)A", true, 2);
    }

    /** ESC ( J: the JIS X 0201 Romaji half of ISO 2022 IR 13, designated to G0 */
    static final DicomCharset JIS_X0201_ROMAN = new DicomCharset("ISO 2022 IR 13", "JIS_X0201", "\u001b(J", false, 1);

    private final String definedTerm;

    private final Charset javaCharset;

    private final byte[] escapeSequence;

    private final boolean g1;

    private final int bytesPerChar;

    private DicomCharset(String definedTerm, String javaCharset, String escapeSequence, boolean g1,
            int bytesPerChar) {
        this.definedTerm = definedTerm;
        this.javaCharset = Charset.forName(javaCharset);
        this.escapeSequence = escapeSequence != null ? escapeSequence.getBytes(StandardCharsets.US_ASCII) : null;
        this.g1 = g1;
        this.bytesPerChar = bytesPerChar;
    }

    private static DicomCharset add(String definedTerm, String javaCharset, String escapeSequence, boolean g1,
            int bytesPerChar) {
        DicomCharset charset = new DicomCharset(definedTerm, javaCharset, escapeSequence, g1, bytesPerChar);
        TERMS.put(definedTerm, charset);
        return charset;
    }

    /**
     * Returns the charset of a defined term; leading and trailing spaces are ignored, and an
     * empty term (an empty first value of Specific Character Set) is the default repertoire.
     * 
     * @throws DicomException
     *             for a term that is not defined
     */
    public static DicomCharset lookup(String definedTerm) throws DicomException {
        String term = definedTerm != null ? definedTerm.trim() : "";
        if (term.length() == 0) {
            return DEFAULT;
        }
        DicomCharset charset = (DicomCharset) TERMS.get(term);
        if (charset == null) {
            throw new DicomException("unknown Specific Character Set defined term: " + definedTerm);
        }
        return charset;
    }

    /**
     * Returns the charset an ISO 2022 escape sequence at pos designates, or null.
     */
    static DicomCharset lookupEscape(byte[] b, int pos, int end) {
        if (matches(JIS_X0201_ROMAN.escapeSequence, b, pos, end)) {
            return JIS_X0201_ROMAN;
        }
        for (Iterator it = TERMS.values().iterator(); it.hasNext();) {
            DicomCharset charset = (DicomCharset) it.next();
            if (charset.escapeSequence != null && matches(charset.escapeSequence, b, pos, end)) {
                return charset;
            }
        }
        return null;
    }

    private static boolean matches(byte[] seq, byte[] b, int pos, int end) {
        if (end - pos < seq.length) {
            return false;
        }
        for (int i = 0; i < seq.length; i++) {
            if (b[pos + i] != seq[i]) {
                return false;
            }
        }
        return true;
    }

    public String getDefinedTerm() {
        return definedTerm;
    }

    public Charset getJavaCharset() {
        return javaCharset;
    }

    /** true for an ISO 2022 term (code extensions with escape sequences) */
    boolean isCodeExtension() {
        return escapeSequence != null;
    }

    int getEscapeLength() {
        return escapeSequence.length;
    }

    /** true for a set designated to G1, false for G0 */
    boolean isG1() {
        return g1;
    }

    int getBytesPerChar() {
        return bytesPerChar;
    }

    public String toString() {
        return definedTerm;
    }
}
