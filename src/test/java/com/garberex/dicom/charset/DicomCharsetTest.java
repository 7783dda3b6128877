/*
 * Checks decoding, encoding and multi-value splitting through the shared charset coder, with
 * charsets looked up by their Specific Character Set defined terms. The cases cover single-byte
 * Latin-1, ISO 2022 escape sequences that switch character sets in the middle of a value, and the
 * refusal of an unknown term.
 */
package com.garberex.dicom.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;

import java.util.List;

import org.junit.Test;

public class DicomCharsetTest {

    /**
     * One coder from Jdt serves every test; each call passes its charsets explicitly.
     */
    private static final DicomCharsetCoder CODER = Jdt.getCharsetCoder();

    private static byte[] hex(String s) {
        // Input is space-separated two-digit hex; each token becomes one byte, and values above 7f
        // wrap to negative bytes.
        String[] p = s.split(" ");
        byte[] b = new byte[p.length];
        for (int i = 0; i < p.length; i++) {
            b[i] = (byte) Integer.parseInt(p[i], 16);
        }
        return b;
    }

    private static String decode(byte[] b, DicomCharset... charsets) {
        return CODER.decode(b, 0, b.length, charsets);
    }

    @Test
    public void latin1() throws Exception {
        // The trailing space, the padding of CS values, is ignored by the lookup and dropped from
        // the defined term.
        DicomCharset latin1 = DicomCharset.lookup("ISO_IR 100 ");
        assertEquals("ISO_IR 100", latin1.getDefinedTerm());
        assertEquals("Bär^Zoë", decode(hex("42 e4 72 5e 5a 6f eb"), latin1));
        assertArrayEquals(hex("42 e4 72"), CODER.encode("Bär", new DicomCharset[] {latin1}));
        // the same text with code extensions: ESC - A puts ISO-IR 100 into G1
        assertEquals("Bär", decode(hex("1b 2d 41 42 e4 72"), DicomCharset.lookup("ISO 2022 IR 6"),
                DicomCharset.lookup("ISO 2022 IR 100")));
    }

    /** PS3.5 H.3.1: Specific Character Set "\ISO 2022 IR 87". */
    @Test
    public void japaneseWithEscapeSequences() throws Exception {
        byte[] pn = hex("59 61 6d 61 64 61 5e 54 61 72 6f 75 3d 1b 24 42 3b 33 45 44 1b 28 42 5e 1b 24 42 42 40 4f 3a"
                + " 1b 28 42 3d 1b 24 42 24 64 24 5e 24 40 1b 28 42 5e 1b 24 42 24 3f 24 6d 24 26 1b 28 42");
        // An empty first value stands for the default repertoire, which the lookup returns as the
        // shared DEFAULT instance.
        assertSame(DicomCharset.DEFAULT, DicomCharset.lookup("")); // empty first value
        assertEquals("Yamada^Tarou=山田^太郎=やまだ^たろう",
                decode(pn, DicomCharset.lookup(""), DicomCharset.lookup("ISO 2022 IR 87")));
    }

    /** The second byte of ぼ (JIS X 0208 24 5C) is a backslash byte but no delimiter. */
    @Test
    public void multiValuedTextSplitsAtDelimitersOnly() throws Exception {
        DicomCharset[] charsets = {DicomCharset.DEFAULT, DicomCharset.lookup("ISO 2022 IR 87")};
        // The charsets go in the order of the Specific Character Set values, the default first and
        // the escape-switched set second.
        List values = CODER.splitMultivaluedText(hex("1b 24 42 24 5c 1b 28 42 5c 41 5c"), charsets);
        assertEquals(3, values.size());
        assertEquals("ぼ", decode((byte[]) values.get(0), charsets));
        assertEquals("A", decode((byte[]) values.get(1), charsets));
        // The trailing delimiter yields a third, empty value instead of being dropped.
        assertEquals(0, ((byte[]) values.get(2)).length);
    }

    @Test(expected = DicomException.class)
    public void unknownTermIsRefused() throws Exception {
        DicomCharset.lookup("ISO_IR 99");
    }
}
