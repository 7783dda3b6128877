/*
 * Checks the readers from DicomReaderFactory that drop top-level pixel data, and the fragment
 * events reported for encapsulated pixel data. Test files are built with dcmtk tools from a
 * two-frame noise image that also carries an icon sequence with its own pixel data. A Fragments
 * observer collects FragmentEvents, and fragmentsOf checks every event's offset and length against
 * the raw file bytes, the basic offset table and the frame boundaries. Native files must yield no
 * events; JPEG and RLE copies made by dcmcjpeg and dcmcrle must yield fragments whose
 * last-fragment flags mark frame ends.
 */
package com.garberex.dicom.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TransferSyntax;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading without pixel data, and the fragments of encapsulated pixel data, checked on dcmtk files. */
public class DicomReaderFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Collects the fragment events it is told of. */
    static class Fragments extends BaseReaderObserver {
        /**
         * Events are kept in the order notify is called, which fragmentsOf expects to be file
         * order.
         */
        final List<FragmentEvent> events = new ArrayList<>();

        Fragments() {
            // Subscribes to fragment events only; notify casts each event on that basis.
            super(ReaderEvent.EventType.FRAGMENT_EVENT);
        }

        @Override
        public void notify(ReaderEvent e) {
            events.add((FragmentEvent) e);
        }
    }

    /** A 2-frame 48x48 8-bit image of noise (so JPEG gives fragments over 1 KB), native. */
    private File nativeImage(String name, String... options) throws Exception {
        // Builds 2 * 48 * 48 = 4608 backslash-separated hex bytes; the fixed seed gives the same
        // pixels on every run.
        StringBuilder pixels = new StringBuilder();
        Random random = new Random(7);
        for (int i = 0; i < 2 * 48 * 48; i++)
            pixels.append(i == 0 ? "" : "\\").append(String.format("%02x", random.nextInt(256)));
        // One icon item holding its own two-byte pixel data element, used to check that nested
        // pixel data is kept.
        String icon = "(0088,0200) SQ (Sequence)\n(fffe,e000) na\n(0028,0010) US 1\n"
                + "(7fe0,0010) OB 01\\02\n(fffe,e00d) na\n(fffe,e0dd) na\n";
        // The "+l 20000" pair always comes first, followed by any options the caller passes.
        return Dcmtk.dump2dcm(tmp.getRoot(), name, Dcmtk.image(48, 48, 8, "MONOCHROME2", 1, "OB",
                pixels.toString()) + "(0028,0008) IS [2]\n" + icon, with("+l", "20000", options));
    }

    /**
     * Returns a and b followed by rest; List.of throws NullPointerException if any element is
     * null.
     */
    private static String[] with(String a, String b, String... rest) {
        List<String> all = new ArrayList<>(List.of(a, b));
        all.addAll(List.of(rest));
        return all.toArray(new String[0]);
    }

    private static void assertReadWithoutPixelData(DicomObject d) throws Exception {
        // Top-level pixel data must be absent, while the other elements read before it are still
        // present.
        assertNull(d.getDataElement(0x7fe0, 0x0010));
        assertEquals("Doe^John", d.getS(0x00100010));
        assertEquals(48, d.getI(0x00280010));
        // pixel data inside a sequence item is kept
        DicomObject iconItem = d.getDataElement(0x0088, 0x0200).getSequenceItem(0);
        assertNotNull(iconItem.getDataElement(0x7fe0, 0x0010));
    }

    @Test
    public void readsWithoutPixelData() throws Exception {
        byte[] file = Files.readAllBytes(nativeImage("native.dcm").toPath());
        assertReadWithoutPixelData(DicomReaderFactory.readWithoutPixelData(new ByteArrayInputStream(file)));
        assertReadWithoutPixelData(DicomReaderFactory.createReaderWithNoPixelData()
                .read(new ByteArrayInputStream(file)));
        // native pixel data has a defined length: no fragment is reported
        Fragments fragments = new Fragments();
        assertReadWithoutPixelData(DicomReaderFactory.readWithoutPixelData(new ByteArrayInputStream(file),
                fragments));
        // Native pixel data has a defined length, so the observer is never called.
        assertTrue(fragments.events.isEmpty());

        // These options give a bare data set, so the transfer syntax has to be passed to the
        // reader and no file meta information results.
        byte[] dataSet = Files.readAllBytes(nativeImage("dataset.dcm", "-F", "+ti").toPath());
        DicomObject d = DicomReaderFactory.readWithoutPixelData(new ByteArrayInputStream(dataSet),
                TransferSyntax.ImplicitVRLittleEndianUID, fragments);
        assertReadWithoutPixelData(d);
        assertNull(d.getFileMetaInformation());
    }

    /** Reads the file with an observer; checks every fragment against the file bytes. */
    private List<FragmentEvent> fragmentsOf(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        Fragments fragments = new Fragments();
        DicomObject d = DicomReaderFactory.createReaderWithOffsetTableAndNoPixelData(fragments)
                .read(new ByteArrayInputStream(bytes));
        assertNull(d.getDataElement(0x7fe0, 0x0010));
        assertEquals(2, d.getI(0x00280008));
        // Tags and lengths in these files are little-endian, so they are read back as
        // little-endian ints.
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        List<FragmentEvent> events = fragments.events;
        for (FragmentEvent e : events) {
            int at = (int) e.getOffset();
            // An event's offset points at the fragment's value; the 8 bytes before it hold the
            // item tag (fffe,e000), read as 0xe000fffe, and the 32-bit length.
            assertEquals(0xe000fffe, b.getInt(at - 8)); // item tag
            assertEquals(e.getLength(), b.getInt(at - 4));
        }
        FragmentEvent last = events.get(events.size() - 1);
        // The sequence delimitation tag must follow the last fragment's value directly.
        assertEquals(0xe0ddfffe, b.getInt((int) (last.getOffset() + last.getLength()))); // delimiter
        // the offset table first: one offset per frame, each the start of a frame's first fragment
        FragmentEvent table = events.get(0);
        // Two frames give two 4-byte offsets, so the offset table is 8 bytes long.
        assertEquals(8, table.getLength());
        assertTrue(table.isLastFragment());
        // Offsets in the table count from firstItem, the tag of the first data fragment; if the
        // table value starts at 1000, firstItem is 1008 and a value at 1016 gives 1016 - 8 - 1008
        // = 0 for frame 0.
        long firstItem = table.getOffset() + table.getLength();
        assertEquals(events.get(1).getOffset() - 8 - firstItem, b.getInt((int) table.getOffset()));
        int frame = 0;
        // Fragments are contiguous, each value starting 8 bytes after the previous one ends; when
        // the previous data fragment ended a frame, the current one must start at the next offset
        // in the table.
        for (int i = 1; i < events.size(); i++) {
            if (i > 1)
                assertEquals(events.get(i - 1).getOffset() + events.get(i - 1).getLength() + 8,
                        events.get(i).getOffset());
            if (events.get(i - 1).isLastFragment() && i > 1)
                assertEquals(events.get(i).getOffset() - 8 - firstItem,
                        b.getInt((int) table.getOffset() + 4 * ++frame));
        }
        // Exactly one frame boundary follows the first frame, matching the two frames of the
        // image.
        assertEquals(1, frame);
        assertTrue(last.isLastFragment());
        return events;
    }

    @Test
    public void reportsJpegFragmentsWithFrameEnds() throws Exception {
        File jpeg = new File(tmp.getRoot(), "jpeg.dcm");
        Dcmtk.run("dcmcjpeg", "+fs", "1", nativeImage("n.dcm").getPath(), jpeg.getPath());
        List<FragmentEvent> events = fragmentsOf(jpeg);
        // More than five events means at least five data fragments across the two frames.
        assertTrue(events.size() > 5);
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        int frameEnds = 0;
        for (FragmentEvent e : events.subList(1, events.size())) {
            int end = (int) (e.getOffset() + e.getLength());
            // A frame's JPEG stream ends with the FF D9 end-of-image marker, either last or
            // followed by one pad byte that keeps the fragment length even.
            boolean eoi = bytes[end - 2] == (byte) 0xff && bytes[end - 1] == (byte) 0xd9
                    || bytes[end - 3] == (byte) 0xff && bytes[end - 2] == (byte) 0xd9;
            assertEquals(eoi, e.isLastFragment());
            frameEnds += eoi ? 1 : 0;
        }
        assertEquals(2, frameEnds);
    }

    @Test
    public void reportsEachRleFragmentAsAFrame() throws Exception {
        File rle = new File(tmp.getRoot(), "rle.dcm");
        Dcmtk.run("dcmcrle", nativeImage("n.dcm").getPath(), rle.getPath());
        List<FragmentEvent> events = fragmentsOf(rle);
        // The offset table plus one fragment per frame; every RLE fragment is a whole frame, so
        // each is flagged last.
        assertEquals(3, events.size());
        for (FragmentEvent e : events)
            assertTrue(e.isLastFragment());
    }
}
