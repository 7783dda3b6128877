/*
 * Checks DicomReader, DicomWriter, DicomObject, DumpUtils and Offsets against the external dcmtk
 * tools. Inputs are built from dcmdump text with dump2dcm, and written files are checked by
 * searching the dcmdump output. DATA is the shared fixture, a data set with a Latin-1 person name,
 * a two-valued DS and a nested sequence of three referenced images; assertValues states what a
 * correct read of it returns. newObject builds a comparable data set in memory for the write and
 * dump tests.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading, writing, changing and dumping data sets, checked against dcmtk. */
public class DicomIOTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so tests can reuse
     * file names without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ISO_IR 100 lets the u-umlaut of the name be stored as one Latin-1 byte. (0008,1115) holds
     * one item whose (0008,1140) holds three items; only the first of these also carries a SOP
     * class UID.
     */
    static final String DATA = "(0008,0005) CS [ISO_IR 100]\n"
            + "(0008,0016) UI =CTImageStorage\n"
            + "(0008,0018) UI [1.2.3.4.5]\n"
            + "(0008,0020) DA [20240131]\n"
            + "(0008,1115) SQ (Sequence)\n"
            + "(fffe,e000) na (Item)\n"
            + "(0020,000e) UI [1.2.3.9]\n"
            + "(0008,1140) SQ (Sequence)\n"
            + "(fffe,e000) na\n(0008,1150) UI =CTImageStorage\n(0008,1155) UI [1.2.3.9.1]\n(fffe,e00d) na\n"
            + "(fffe,e000) na\n(0008,1155) UI [1.2.3.9.2]\n(fffe,e00d) na\n"
            + "(fffe,e000) na\n(0008,1155) UI [1.2.3.9.3]\n(fffe,e00d) na\n"
            + "(fffe,e0dd) na\n(fffe,e00d) na\n(fffe,e0dd) na\n"
            + "(0010,0010) PN [M\u00fcller^Hans]\n"
            + "(0018,0050) DS [1.25\\2.5]\n"
            + "(0020,0013) IS [7]\n"
            + "(0028,0010) US 2\n";

    /**
     * Reads a whole Part 10 file; try-with-resources closes the stream even when parsing throws.
     */
    private DicomObject read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return new DicomReader().read(in);
        }
    }

    /**
     * Goes to item 0 of (0008,1115) and then to item i of the (0008,1140) inside it.
     */
    private static DicomObject referencedImage(DicomObject d, int i) {
        DicomObject series = d.getDataElement(0x0008, 0x1115).getSequenceItem(0);
        return series.getDataElement(0x0008, 0x1140).getSequenceItem(i);
    }

    private static void assertValues(DicomObject d) throws DicomException {
        assertEquals("M\u00fcller^Hans", d.getString(0x00100010, 0));
        assertTrue(d.get(0x00100010) instanceof Person);
        assertEquals(2, d.getSize(0x00180050));
        // Index 1 picks the second backslash-separated DS value, 2.5 of 1.25\2.5.
        assertEquals(new BigDecimal("2.5"), d.getBigDecimal(0x00180050, 1));
        assertEquals(Integer.valueOf(7), d.getInteger(0x00200013, 0));
        assertEquals(Integer.valueOf(2), d.getInteger(0x00280010, 0));
        assertEquals("20240131", d.getString(0x00080020, 0));
        assertEquals("1.2.3.9.3", referencedImage(d, 2).getString(0x00081155, 0));
        // The =CTImageStorage symbol written by dump2dcm must read back as its UID.
        assertEquals("1.2.840.10008.5.1.4.1.1.2", referencedImage(d, 0).getString(0x00081150, 0));
        // An element absent from the data set must give null, not an exception.
        assertNull(d.getString(0x00100020, 0));
    }

    @Test
    public void readsPart10FilesInEachTransferSyntax() throws Exception {
        // Each pair is a dump2dcm transfer syntax option (implicit little, explicit little,
        // explicit big endian) and the UID that must then appear in the file meta (0002,0010).
        String[][] cases = {{"+ti", "1.2.840.10008.1.2"}, {"+te", "1.2.840.10008.1.2.1"},
                {"+tb", "1.2.840.10008.1.2.2"}};
        for (String[] c : cases) {
            DicomObject d = read(Dcmtk.dump2dcm(tmp.getRoot(), "a" + c[0], DATA, c[0], "-e"));
            assertEquals(c[1], d.getFileMetaInformation().getString(0x00020010, 0));
            assertValues(d);
        }
    }

    @Test
    public void readsBareDataSets() throws Exception {
        // -F writes the data set alone, with no file meta, so the reader is given the syntax code:
        // 8193 here and 8195 below. These are implicit little and explicit big endian, matching
        // the codes and labels in writesPart10FilesThatDcmtkReads.
        File f = Dcmtk.dump2dcm(tmp.getRoot(), "bare", DATA, "-F", "+ti");
        try (InputStream in = new FileInputStream(f)) {
            DicomObject d = new DicomReader().read(in, 8193);
            assertNull(d.getFileMetaInformation());
            assertValues(d);
        }
        DicomObject d = new DicomObject();
        try (InputStream in = new FileInputStream(Dcmtk.dump2dcm(tmp.getRoot(), "bareBE", DATA, "-F", "+tb"))) {
            d.read(in, 8195, false);
        }
        assertValues(d);
    }

    @Test
    public void readsEncapsulatedPixelData() throws Exception {
        File f = Dcmtk.dump2dcm(tmp.getRoot(), "img",
                Dcmtk.image(2, 4, 8, "MONOCHROME2", 1, "OB", "01\\01\\01\\01\\02\\03\\04\\05"));
        File rle = new File(tmp.getRoot(), "rle");
        // dcmcrle re-encodes the 2 x 4 8-bit image as RLE Lossless, so the pixel data becomes
        // encapsulated fragments.
        Dcmtk.run("dcmcrle", f.getPath(), rle.getPath());
        DicomObject d = read(rle);
        assertEquals("1.2.840.10008.1.2.5", d.getFileMetaInformation().getString(0x00020010, 0));
        // The size counts the items: item 0 is the basic offset table, 4 bytes for the offset of
        // the single frame, and item 1 is the RLE frame. That frame begins with the 64-byte RLE
        // header, so it is longer than 64.
        assertEquals(2, d.getSize(0x7FE00010));
        assertEquals(4, d.getByteArray(0x7FE00010, 0).length()); // basic offset table of one frame
        assertTrue(d.getByteArray(0x7FE00010, 1).length() > 64);
    }

    @Test
    public void tagReadListenerSkipsAndStops() throws Exception {
        File f = Dcmtk.dump2dcm(tmp.getRoot(), "l", DATA);
        DicomReader reader = new DicomReader();
        final List<Integer> seen = new ArrayList<>();
        // afterHeader runs once each element header is read. SKIP_TAG drops the patient name
        // value. Stopping at (0020,0013) still keeps that element but reads nothing after it.
        reader.addTagReadListener(new TagReadListener() {
            public void afterHeader(TagReadEvent e) {
                seen.add(e.getTag());
                if (e.getTag() == 0x00100010)
                    e.setDataReadStatus(TagReadEvent.SKIP_TAG);
                if (e.getTag() == 0x00200013)
                    e.setStopReading(true);
            }
        });
        DicomObject d;
        try (InputStream in = new FileInputStream(f)) {
            d = reader.read(in);
        }
        // getSize gives -1 for an element the object does not hold.
        assertEquals(-1, d.getSize(0x00100010));
        assertEquals(Integer.valueOf(7), d.getInteger(0x00200013, 0));
        assertEquals(-1, d.getSize(0x00280010));
        // Tags inside sequence items reach the listener too, while (0028,0010), which comes after
        // the stop, never does.
        assertTrue(seen.contains(0x00081155));
        assertFalse(seen.contains(0x00280010));
    }

    @Test
    public void truncatedFileGivesEOFException() throws Exception {
        byte[] b = Files.readAllBytes(Dcmtk.dump2dcm(tmp.getRoot(), "t", DATA).toPath());
        try {
            // Dropping the last byte cuts the final US value (0028,0010) short, which must end in
            // EOFException rather than a partial object.
            new DicomReader().read(new ByteArrayInputStream(b, 0, b.length - 1));
            fail("truncated file read");
        } catch (EOFException expected) {
        }
    }

    /**
     * Builds in memory a data set shaped like DATA but with two referenced images, for the write
     * and dump tests.
     */
    private DicomObject newObject() throws DicomException {
        DicomObject d = new DicomObject();
        d.set(0x00080016, "1.2.840.10008.5.1.4.1.1.7");
        d.set(0x00080018, "1.2.3.4.6");
        d.setString(0x00100010, "Doe^Jane", 0);
        d.setInteger(0x00280010, 512, 0);
        d.setString(0x00180050, "0.5", 0);
        DicomObject series = new DicomObject();
        series.setString(0x0020000E, "1.2.3.7", 0);
        for (int i = 1; i <= 2; i++) {
            DicomObject image = new DicomObject();
            image.setString(0x00081155, "1.2.3.7." + i, 0);
            series.addSequenceItem(0x00081140, image);
        }
        d.addSequenceItem(0x00081115, series);
        return d;
    }

    @Test
    public void writesPart10FilesThatDcmtkReads() throws Exception {
        // Each case gives the syntax code, whether sequences get undefined length, whether group
        // lengths are written, and the transfer syntax label dcmdump prints.
        Object[][] cases = {{8193, true, true, "Little Endian Implicit"}, {8194, false, false, "Little Endian Explicit"},
                {8195, true, false, "Big Endian Explicit"}};
        for (Object[] c : cases) {
            DicomObject d = newObject();
            File f = new File(tmp.getRoot(), "w" + c[0]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                d.write(out, true, (Integer) c[0], (Boolean) c[1], (Boolean) c[2]);
            }
            String dump = Dcmtk.dcmdump(f);
            assertTrue(dump, dump.contains("Used TransferSyntax: " + c[3]));
            assertTrue(dump, dump.contains("(0010,0010) PN [Doe^Jane]"));
            assertTrue(dump, dump.contains("(0008,1155) UI [1.2.3.7.2]"));
            // The writer must fill in the file meta implementation class UID with
            // Jdt.DEFAULT_IMPLEMENTATION_CLASS_UID.
            assertTrue(dump, dump.contains("(0002,0012) UI [" + Jdt.DEFAULT_IMPLEMENTATION_CLASS_UID + "]"));
            assertEquals(dump, (Boolean) c[1], dump.contains("Sequence with undefined length"));
            assertEquals(dump, (Boolean) c[2], dump.contains("(0008,0000) UL"));
            DicomObject back = read(f);
            assertEquals("Doe^Jane", back.getString(0x00100010, 0));
            assertEquals("1.2.3.7.2", back.getDataElement(0x0008, 0x1115).getSequenceItem(0)
                    .getDataElement(0x0008, 0x1140).getSequenceItem(1).getString(0x00081155, 0));
        }
    }

    @Test
    public void keepsTheLengthFormOfEachSequenceRead() throws Exception {
        DicomObject d = read(Dcmtk.dump2dcm(tmp.getRoot(), "s", DATA));
        d.addSequenceItem(0x00081115, new DicomObject());
        File f = new File(tmp.getRoot(), "s8208");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // writeDataSet writes no file meta, so dcmdump is told with -f and -te to read a bare
            // explicit little endian data set. The sequence was read with explicit length, and it
            // must keep that form while counting the item just added.
            new DicomWriter().writeDataSet(d, out, 8194, 8208, DicomWriter.NO_GROUP_LENGTHS);
        }
        String dump = Dcmtk.dcmdump(f, "-f", "-te");
        assertTrue(dump, dump.contains("(0008,1115) SQ (Sequence with explicit length #=2)"));
    }

    @Test
    public void changesValuesInSequencesAndFileMeta() throws Exception {
        DicomObject d = read(Dcmtk.dump2dcm(tmp.getRoot(), "c", DATA));
        // Changes a value two sequence levels deep; the dump must show the new value after the
        // write.
        referencedImage(d, 1).setString(0x00081155, "1.2.3.99", 0);
        d.setInteger(0x00280010, 300, 0);
        d.setLong(0x00280011, 400L, 0);
        // File meta elements can be changed like data set elements, and the writer must carry the
        // change into the file.
        d.getFileMetaInformation().setString(0x00020016, "MYAE", 0);
        DicomObject study = new DicomObject(); // its text takes the character set of its parent
        study.setString(0x00081030, "\u00c9tude cr\u00e2nienne", 0);
        d.addSequenceItem(0x00081032, study);
        assertEquals("\u00c9tude cr\u00e2nienne", study.getString(0x00081030, 0));
        File f = new File(tmp.getRoot(), "changed");
        try (FileOutputStream out = new FileOutputStream(f)) {
            new DicomWriter().write(d, out, true);
        }
        // +U8 makes dcmdump print text as UTF-8, so the accented study description can be matched
        // directly.
        String dump = Dcmtk.dcmdump(f, "+U8");
        assertTrue(dump, dump.contains("(0008,1155) UI [1.2.3.99]"));
        assertTrue(dump, dump.contains("(0008,1030) LO [\u00c9tude cr\u00e2nienne]"));
        assertTrue(dump, dump.contains("(0028,0010) US 300"));
        assertTrue(dump, dump.contains("(0028,0011) US 400"));
        assertTrue(dump, dump.contains("(0002,0016) AE [MYAE]"));
        assertTrue(dump, dump.contains("(0010,0010) PN [M\ufffdller^Hans]") || dump.contains("M\u00fcller"));
        // A long set on (0028,0011), written as US, reads back as Long 400.
        assertEquals(Long.valueOf(400), read(f).getLong(0x00280011, 0));

        // US or SS read with implicit VR, settled to SS
        d = read(Dcmtk.dump2dcm(tmp.getRoot(), "xs", "(0028,0106) SS -5\n", "+ti"));
        // Type code 23 is SS, as DDictTest checks. With implicit VR the reader could not tell US
        // from SS, so the code is set before writing explicit VR 8194, and -5 must survive.
        d.setType(0x00280106, 23);
        try (FileOutputStream out = new FileOutputStream(f)) {
            d.write(out, true, 8194, false, false);
        }
        dump = Dcmtk.dcmdump(f);
        assertTrue(dump, dump.contains("(0028,0106) SS -5"));
    }

    @Test
    public void dumpsAsText() throws Exception {
        DicomObject d = newObject();
        StringBuffer sb = new StringBuffer();
        // The dump must contain nested item brackets ("[" then a newline) and the innermost UID;
        // dumpVRs must give the same text.
        new DumpUtils(true, false).dump(d, sb);
        String s = sb.toString();
        assertTrue(s, s.contains("(0010,0010)") && s.contains("Doe^Jane"));
        assertTrue(s, s.contains("[\n") && s.contains("1.2.3.7.2"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        d.dumpVRs(out);
        assertEquals(s, out.toString());
        assertEquals("(7fe0,0010)", DumpUtils.tagString(0x7FE0, 0x0010));

        // +te stores each VR explicitly, so UC, UR, OW, OD and OL are each read as their own type.
        d = read(Dcmtk.dump2dcm(tmp.getRoot(), "vr", "(0008,0119) UC [long code]\n(0008,1190) UR [http://h/x]\n"
                + "(0028,1201) OW 0001\\0002\\0003\\fffe\\7fff\\8000\n(0066,0022) OD 1.5\\-2.25\n"
                + "(0066,0040) OL 1\\2\n", "+te"));
        sb = new StringBuffer();
        new DumpUtils(false, false).dump(d, sb);
        s = sb.toString();
        // OW words are dumped as their bytes in little-endian order: 0001 becomes 01\00 and fffe
        // becomes fe\ff.
        String ow = "[01\\00\\02\\00\\03\\00\\fe\\ff\\ff\\7f\\00\\80]";
        assertTrue(s, s.contains(ow));
        assertEquals(ow, "[" + d.getString(0x00281201, 0) + "]");
        // OD values are joined with ';', and OL 1\2 prints its 8 little-endian bytes 01 00 00 00
        // 02 00 00 00.
        assertTrue(s, s.contains("[long code]") && s.contains("[http://h/x]") && s.contains("[1.5;-2.25]")
                && s.contains("[01\\00\\00\\00\\02\\00\\00\\00]"));
    }

    /** Positions of the items of the Referenced Image Sequence, found by scanning the file. */
    private static List<Long> itemPositions(byte[] b) {
        List<Long> found = new ArrayList<>();
        // i + 16 < b.length keeps the reads up to b[i + 11] inside the array.
        for (int i = 0; i + 16 < b.length; i++) {
            // Matches the item tag (FFFE,E000) as little-endian bytes FE FF 00 E0, skips 4 length
            // bytes, then requires (0008,1155) as 08 00 55 11 at i + 8. Only items whose first
            // element is (0008,1155) count.
            if ((b[i] & 0xFF) == 0xFE && (b[i + 1] & 0xFF) == 0xFF && b[i + 2] == 0 && (b[i + 3] & 0xFF) == 0xE0
                    && b[i + 8] == 0x08 && b[i + 9] == 0 && (b[i + 10] & 0xFF) == 0x55 && b[i + 11] == 0x11)
                found.add((long) i);
        }
        return found;
    }

    @Test
    public void itemOffsetsAreTheirPositionsInTheFile() throws Exception {
        String flat = "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [1.2.3.4.5]\n(0008,1140) SQ\n"
                + "(fffe,e000) na\n(0008,1155) UI [1.2.3.9.1]\n(fffe,e00d) na\n"
                + "(fffe,e000) na\n(0008,1155) UI [1.2.3.9.22]\n(0020,0013) IS [3]\n(fffe,e00d) na\n"
                + "(fffe,e0dd) na\n";
        File f = Dcmtk.dump2dcm(tmp.getRoot(), "o", flat, "+te");
        List<Long> expected = itemPositions(Files.readAllBytes(f.toPath()));
        // flat has exactly two such items, so the scan must find two.
        assertEquals(2, expected.size());
        DicomObject d = read(f);
        for (int i = 0; i < 2; i++)
            assertEquals(expected.get(i).longValue(), d.getOffset(0x00081140, i));

        // Offsets of a data set as DicomWriter writes it
        new Offsets(d).updateSequenceItemOffsets(8194, true, false, true);
        // updateSequenceItemOffsets has just stored the offsets for this form, and the file
        // written next must show items at those positions.
        File w = new File(tmp.getRoot(), "ow");
        try (FileOutputStream out = new FileOutputStream(w)) {
            d.write(out, true, 8194, true, false);
        }
        expected = itemPositions(Files.readAllBytes(w.toPath()));
        for (int i = 0; i < 2; i++) {
            assertEquals(expected.get(i).longValue(), d.getOffset(0x00081140, i));
            // calculateOffset must agree with the scanned positions as well as with the stored
            // offsets.
            assertEquals(expected.get(i).longValue(),
                    new Offsets(d).calculateOffset(0x00081140, i, 8194, true, false, true));
        }
        // An element inside an item, written with group lengths
        try (FileOutputStream out = new FileOutputStream(w)) {
            // Group lengths add elements and shift the positions of the items and their contents.
            d.write(out, true, 8194, true, true);
        }
        String b = new String(Files.readAllBytes(w.toPath()), StandardCharsets.ISO_8859_1);
        // Searches the Latin-1 text for the IS element of item 1 in explicit little endian: bytes
        // 20 00 13 00 and then "IS", which is tag (0020,0013).
        assertEquals(b.indexOf(" \0\u0013\0IS"),
                new Offsets(d).calculateOffset(0x00081140, 1, 0x00200013, 8194, true, true, true));
        ByteArrayOutputStream dataSet = new ByteArrayOutputStream();
        new DicomWriter().writeDataSet(d, dataSet, 8195, 8201, DicomWriter.GROUP_LENGTHS);
        // calculateSize for the big-endian 8195 form with group lengths must equal the byte count
        // writeDataSet produced.
        assertEquals(dataSet.size(), new Offsets(d).calculateSize(true, 8195, false));
    }
}
