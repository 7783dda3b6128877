/*
 * Checks DICOMDIR reading, building, writing, printing and in-place appending against file-sets
 * made by the dcmtk tools. fileSet writes four single-image files from dump text built by image,
 * then has dcmmkdir index them into the patient, study, series and image tree spelled out in TREE.
 * The tests flatten record trees into strings of record types with types or walk and compare them
 * with TREE. links turns dcmdump output into item-number links, which checks the offsets that the
 * writer and the in-place appender put into the file. The just-in-time test changes the DICOMDIR
 * on disk and commits twice, the second time from the end returned by the first.
 */
package com.garberex.dicom.dir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomWriter;
import com.garberex.dicom.dir.impl.DicomDirBuilderImpl;
import com.garberex.dicom.dir.impl.DicomDirPrinterImpl;
import com.garberex.dicom.dir.impl.DicomDirReaderImpl;
import com.garberex.dicom.dir.impl.DicomDirWriterImpl;
import com.garberex.dicom.dir.impl.DicomFileScanner;
import com.garberex.dicom.dir.jit.JITDicomDirReaderImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DICOMDIRs made by dcmmkdir, read, built, written, printed and appended to in place. */
public class DicomDirTest {

    /**
     * Gives each test method its own temporary folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Pre-order of the file-set below: P1 (study 1: two images, study 2: one), P2 (one image). */
    static final String TREE = "PATIENT STUDY SERIES IMAGE IMAGE STUDY SERIES IMAGE PATIENT STUDY SERIES IMAGE";

    /**
     * Dump text for dump2dcm of one 2 x 2, 8-bit secondary capture image. The UIDs follow from
     * study and instance: study 1, instance 2 gives SOP instance 1.2.3.4.1.1.2 in study 1.2.3.4.1
     * and series 1.2.3.4.1.1. That makes one series per study, and Series Number is 1 in every
     * file.
     */
    static String image(String patient, String name, int study, int instance) {
        return "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [1.2.3.4." + study + ".1." + instance + "]\n"
                + "(0008,0020) DA [20200101]\n(0008,0030) TM [120000]\n"
                + "(0008,0050) SH [ACC" + study + "]\n(0008,0060) CS [OT]\n"
                + "(0010,0010) PN [" + name + "]\n(0010,0020) LO [" + patient + "]\n"
                + "(0020,000d) UI [1.2.3.4." + study + "]\n(0020,000e) UI [1.2.3.4." + study + ".1]\n"
                + "(0020,0010) SH [S" + study + "]\n(0020,0011) IS [1]\n(0020,0013) IS [" + instance + "]\n"
                + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n"
                + "(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n"
                + "(7fe0,0010) OB 01\\02\\03\\04\n";
    }

    /** Makes the four files of the file-set and its DICOMDIR with dcmmkdir (options added). */
    File fileSet(String... options) throws Exception {
        // newFolder makes a fresh folder on each call, so a test that calls fileSet several times
        // gets separate file-sets.
        File base = tmp.newFolder();
        new File(base, "P1").mkdir();
        new File(base, "P2").mkdir();
        // Columns are path, Patient ID, Patient Name, study and instance. P1 holds study 1 with
        // instances 1 and 2 and study 2 with instance 1, and P2 holds study 3.
        String[][] files = { { "P1/IMG1", "P1", "Doe^John", "1", "1" }, { "P1/IMG2", "P1", "Doe^John", "1", "2" },
                { "P1/IMG3", "P1", "Doe^John", "2", "1" }, { "P2/IMG1", "P2", "Roe^Jane", "3", "1" } };
        // Quiet run, with file IDs relative to base (+id) and output to base/DICOMDIR (+D); extra
        // options land before the file names added in the loop.
        List<String> cmd = new ArrayList<>(List.of("dcmmkdir", "-q", "+id", base.getPath(), "+D",
                new File(base, "DICOMDIR").getPath()));
        cmd.addAll(List.of(options));
        for (String[] f : files) {
            Dcmtk.dump2dcm(base, f[0], image(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])),
                    "--write-xfer-little");
            // Removes the dump text left beside each file, so the folder ends up with the four
            // images and the DICOMDIR, the five files the scanner test counts.
            new File(base, f[0] + ".txt").delete();
            cmd.add(f[0]);
        }
        Dcmtk.run(cmd.toArray(new String[0]));
        return new File(base, "DICOMDIR");
    }

    static String types(Iterator<?> records) {
        StringBuilder sb = new StringBuilder();
        // Space-separated record types in iteration order. Each element is cast to
        // DirectoryRecord, so query results work here too, and an empty iterator gives the empty
        // string.
        while (records.hasNext())
            sb.append(sb.length() > 0 ? " " : "").append(((DirectoryRecord) records.next()).getDirectoryRecordType());
        return sb.toString();
    }

    static String id(DirectoryRecord r) throws DicomException {
        // Patient ID (0010,0020) of the record's own data set.
        return r.getDicomObject().getS(0x00100020);
    }

    @Test
    public void readsTreeIteratesAndQueries() throws Exception {
        DicomDir dir = new DicomDirReaderImpl().read(fileSet());
        assertEquals("DCMTK_MEDIA_DEMO", dir.getFilesetIdentification().getFilesetId());
        assertTrue(dir.isFilesetConsistent());
        assertEquals(TREE, types(dir.iterator()));
        // The root records are the patients, chained by getNext and ended by null.
        DirectoryRecord root = dir.getRootDirectoryRecord();
        assertEquals("P1", id(root));
        assertEquals("P2", id(root.getNext()));
        assertNull(root.getNext().getNext());
        // Patient, study, series and first image, then that image's next: the second image of
        // study 1. Its file ID components come back joined with the platform separator.
        DirectoryRecord img2 = root.getChild().getChild().getChild().getNext();
        assertEquals("P1" + File.separator + "IMG2", img2.getReferencedFileId().getPath());

        // Instance Number 1: the first image of each series; Series Number 1 is not looked at
        Iterator<?> hits = dir.query(e -> e.getTag() == 0x00200013, (v, p) -> p.equals(v), "1");
        assertEquals("IMAGE IMAGE IMAGE", types(hits));
        // Only Roe^Jane's patient record matches the prefix, so there is one hit and then an
        // exhausted iterator.
        hits = dir.query(e -> e.getTag() == 0x00100010, (v, p) -> v.startsWith(p), "Roe");
        assertEquals("P2", id((DirectoryRecord) hits.next()));
        assertTrue(!hits.hasNext());
    }

    @Test
    public void recordReferencedTwiceIsRefused() throws Exception {
        DicomObject dcm = new DicomObject();
        try (InputStream in = new FileInputStream(fileSet())) {
            // Read as a plain data set so that a link can be overwritten as a raw offset:
            // (0004,1400) holds the offset of a record's next record within the directory record
            // sequence (0004,1220).
            dcm.read(in);
        }
        // the second study of P1 (item 5) gets the first study, already P1's child, as its next
        ((DicomObject) dcm.get(0x00041220, 5)).setLong(0x00041400, dcm.getOffset(0x00041220, 1), 0);
        try {
            new DicomDirReaderImpl().read(dcm);
            fail();
        } catch (DicomException e) {
            assertEquals("directory record is referenced more than once", e.getMessage());
        }
    }

    @Test
    public void scansFileSetAndResolvesReferencedFiles() throws Exception {
        File dicomdir = fileSet();
        File base = dicomdir.getParentFile();
        // The four images plus the DICOMDIR itself.
        Set<File> scanned = new HashSet<>(new DicomFileScanner(base).list());
        assertEquals(5, scanned.size());
        assertTrue(scanned.contains(dicomdir));
        int images = 0;
        for (Iterator<?> it = new DicomDirReaderImpl().read(dicomdir).iterator(); it.hasNext();) {
            // Only image records carry a referenced file ID here; each one is resolved against the
            // file-set folder and must be among the scanned files.
            ReferencedFileId ref = ((DirectoryRecord) it.next()).getReferencedFileId();
            if (ref != null && scanned.contains(ref.getFile(base)))
                images++;
        }
        assertEquals(4, images);
    }

    /** Item offsets of a DICOMDIR as dcmdump shows them, and next/lower links as item numbers. */
    static String links(String dump) {
        // Item start offsets in the order dcmdump prints them; an item's number is its index in
        // this list.
        List<String> offsets = new ArrayList<>();
        Matcher m = Pattern.compile("offset=\\$(\\d+)").matcher(dump);
        while (m.find())
            offsets.add(m.group(1));
        StringBuilder sb = new StringBuilder();
        // Values of first and last root (0004,1200/1202) and of next and lower (0004,1400/1420)
        // become item numbers, and 0 becomes "-". A colon joins the two values of a pair and a
        // space ends the pair. An offset missing from the list becomes -1.
        m = Pattern.compile("\\((0004,1200|0004,1202|0004,1400|0004,1420)\\) up (\\d+)").matcher(dump);
        while (m.find())
            sb.append(m.group(2).equals("0") ? "-" : String.valueOf(offsets.indexOf(m.group(2))))
                    .append(m.group(1).endsWith("1420") || m.group(1).endsWith("1202") ? " " : ":");
        return sb.toString().trim();
    }

    @Test
    public void buildsAndWritesWithRightOffsets() throws Exception {
        DicomDirBuilder b = new DicomDirBuilderImpl();
        DicomDir dir = b.newDicomDir();
        FilesetIdentification fsi = b.newFilesetIdentification();
        fsi.setFilesetId("BUILT");
        dir.setFilesetIdentification(fsi);
        DicomObject meta = new DicomObject();
        meta.set(0x00020001, new byte[] { 0, 1 });
        // Media Storage SOP Class of a DICOMDIR, Media Storage Directory Storage.
        meta.set(0x00020002, "1.2.840.10008.1.3.10");
        meta.set(0x00020003, "1.2.3.4.99");
        dir.setFileMetaInformation(meta);
        dir.setFilesetConsistent(true);
        // The tree built here: P1 followed by P2, with one study, one series and two images under
        // P1.
        DirectoryRecord p1 = patient(b, "P1"), p2 = patient(b, "P2");
        DirectoryRecord study = b.newDirectoryRecord(DirectoryRecordType.STUDY, true);
        DirectoryRecord series = b.newDirectoryRecord(DirectoryRecordType.SERIES, true);
        DirectoryRecord i1 = b.newDirectoryRecord(DirectoryRecordType.IMAGE, true);
        DirectoryRecord i2 = b.newDirectoryRecord(DirectoryRecordType.IMAGE, true);
        i1.setReferencedFileId(new String[] { "P1", "IMG1" });
        i2.setReferencedFileId(new String[] { "P1", "IMG2" });
        dir.setRootDirectoryRecord(p1);
        p1.setNext(p2);
        p1.setChild(study);
        study.setChild(series);
        series.setChild(i1);
        i1.setNext(i2);
        File file = tmp.newFile("DICOMDIR");
        // Writing in pre-order numbers the items P1 0, study 1, series 2, IMG1 3, IMG2 4 and P2 5.
        // The header then reads 0:5, and P1 has next 5 and lower 1.
        new DicomDirWriterImpl().write(dir, file);

        String dump = Dcmtk.dcmdump(file);
        assertTrue(dump, dump.contains("(0004,1130) CS [BUILT]"));
        // The two file ID components are stored as one CS value, with a backslash between them.
        assertTrue(dump, dump.contains("(0004,1500) CS [P1\\IMG2]"));
        // root 0, last root 5; then per item next:lower
        assertEquals("0:5 5:1 -:2 -:3 4:- -:- -:-", links(dump));

        // Reading the file back shows that the written links give the tree that was built.
        DicomDir back = new DicomDirReaderImpl().read(file);
        assertEquals("PATIENT STUDY SERIES IMAGE IMAGE PATIENT", types(back.iterator()));
        assertEquals("P2", id(back.getRootDirectoryRecord().getNext()));
        assertEquals("BUILT", back.getFilesetIdentification().getFilesetId());
        assertTrue(back.isFilesetConsistent());
    }

    /**
     * A PATIENT record with its Patient ID set, for the builder test.
     */
    static DirectoryRecord patient(DicomDirBuilder b, String id) throws DicomException {
        DirectoryRecord p = b.newDirectoryRecord(DirectoryRecordType.PATIENT, true);
        p.getDicomObject().set(0x00100020, id);
        return p;
    }

    @Test
    public void printsIndentedTree() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes automatically, so every printed line is in the buffer once print
        // returns.
        new DicomDirPrinterImpl().print(new DicomDirReaderImpl().read(fileSet()), new PrintStream(out, true));
        String[] lines = out.toString().split("\\R");
        // There is one line per record of TREE, and the indent grows by two spaces per level. In
        // pre-order, lines[4] is the second image and lines[8] the second patient.
        assertEquals(12, lines.length);
        assertEquals("PATIENT <PatientName:Doe^John> <PatientID:P1>", lines[0]);
        assertEquals("  STUDY <StudyDate:20200101> <StudyTime:120000> <StudyID:S1> <AccessionNumber:ACC1>", lines[1]);
        assertEquals("    SERIES <Modality:OT> <SeriesNumber:1>", lines[2]);
        assertEquals("      IMAGE <InstanceNumber:2> <ReferencedFileID:P1" + File.separator + "IMG2>", lines[4]);
        assertEquals("PATIENT <PatientName:Roe^Jane> <PatientID:P2>", lines[8]);
    }

    @Test
    public void readsJustInTimeAndAppendsInPlace() throws Exception {
        // directory record sequences of undefined and of defined length, and with group lengths
        appendInPlace(fileSet("-e"), true);
        appendInPlace(fileSet(), false);
        appendInPlace(fileSet("-e", "+g"), true);
    }

    private void appendInPlace(File file, boolean undefinedLength) throws Exception {
        // The just-in-time tree is walked through getNext and getChild alone and must give the
        // same pre-order as the full reader.
        DicomDir jit = new JITDicomDirReaderImpl().read(file);
        List<String> walked = new ArrayList<>();
        walk(jit.getRootDirectoryRecord(), walked);
        assertEquals(TREE, String.join(" ", walked));

        DirectoryRecord p2 = jit.getRootDirectoryRecord().getNext();
        DicomDirBuilder b = new DicomDirBuilderImpl();
        // The new records go to the file's end: P3 as the next of P2, the last root record, and a
        // STUDY under P3.
        DirectoryRecord p3 = b.newJITDirectoryRecord(DirectoryRecordType.PATIENT);
        p3.getDicomObject().set(0x00100020, "P3");
        DirectoryRecord study = b.newJITDirectoryRecord(DirectoryRecordType.STUDY);
        p2.appendNext(p3, 8200, DicomWriter.NO_GROUP_LENGTHS);
        p3.appendChild(study, 8200, DicomWriter.NO_GROUP_LENGTHS);
        // The end returned by the first commit is the new file length.
        long end = jit.commit();
        assertEquals(file.length(), end);
        // a second round on records appended before, committed with the logical file end
        DirectoryRecord series = b.newJITDirectoryRecord(DirectoryRecordType.SERIES);
        DirectoryRecord image = b.newJITDirectoryRecord(DirectoryRecordType.IMAGE);
        image.setReferencedFileId(new String[] { "P2", "IMG1" });
        study.appendChild(series, 8200, DicomWriter.NO_GROUP_LENGTHS);
        series.appendChild(image, 8200, DicomWriter.NO_GROUP_LENGTHS);
        // Committing again from that end grows the file further.
        assertTrue(jit.commit(end) > end);

        String added = TREE + " PATIENT STUDY SERIES IMAGE";
        DicomDir back = new DicomDirReaderImpl().read(file);
        assertEquals(added, types(back.iterator()));
        // P3 is the third root record, and its IMAGE three levels down refers to P2/IMG1.
        DirectoryRecord p3back = back.getRootDirectoryRecord().getNext().getNext();
        assertEquals("P3", id(p3back));
        assertEquals(new File(file.getParentFile(), "P2/IMG1"),
                p3back.getChild().getChild().getChild().getReferencedFileId().getFile(file.getParentFile()));
        walked.clear();
        // A fresh just-in-time read also walks the appended records.
        walk(new JITDicomDirReaderImpl().read(file).getRootDirectoryRecord(), walked);
        assertEquals(added, String.join(" ", walked));
        String dump = Dcmtk.dcmdump(file);
        assertTrue(dump, dump.contains("(0010,0020) LO [P3]"));
        // the last root record is P3, item 12
        assertTrue(dump, links(dump).startsWith("0:12 "));
        // group 0004 runs from behind preamble, "DICM", group 0002 and (0004,0000) to the file end
        Matcher m = Pattern.compile("\\(0002,0000\\) UL (\\d+)[\\s\\S]*?\n\\(0004,0000\\) UL (\\d+)").matcher(dump);
        // (0004,0000) exists only in the +g file-set, so this check runs only there. 156 is 128
        // preamble bytes, 4 for "DICM", and 12 each for the (0002,0000) and (0004,0000) elements
        // in explicit VR little endian.
        if (m.find())
            assertEquals(file.length() - 156 - Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
        // the file ends with an item delimitation and a sequence delimitation item, both of length 0
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The delimiter tags appear in little-endian byte order, each followed by a 32-bit zero
        // length, which makes 8 bytes apiece.
        assertEquals(undefinedLength ? "feff0de000000000feffdde000000000" : "feff0de000000000",
                HexFormat.of().formatHex(bytes, bytes.length - (undefinedLength ? 16 : 8), bytes.length));
    }

    static void walk(DirectoryRecord r, List<String> types) {
        // Pre-order: each record, then its subtree, then its siblings; the recursion depth equals
        // the tree depth.
        for (; r != null; r = r.getNext()) {
            types.add(r.getDirectoryRecordType().getName());
            walk(r.getChild(), types);
        }
    }
}
