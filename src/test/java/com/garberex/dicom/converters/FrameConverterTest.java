/*
 * Drives FrameConverter from stream to stream with three operations: JPEG input to native output,
 * native input to JPEG lossless, and a byte-order-only conversion between native transfer
 * syntaxes. The single frame result of each conversion gives the offset and length of the frame's
 * bytes in the output file. The test checks those bytes directly, the pixel data as DicomReader
 * reads it, and the pixels dcmtk extracts. An observer records the callbacks in the events list so
 * their order can be asserted. Inputs are built from text dumps with the dcmtk tools, which also
 * serve as independent encoders and decoders.
 */
package com.garberex.dicom.converters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // odd sizes: 8-bit pixel data is padded to an even length
    private static final int W = 5, H = 3;

    private static final TransferSyntaxUID ILE = TransferSyntax.ImplicitVRLittleEndianUID,
            ELE = TransferSyntax.ExplicitVRLittleEndianUID, EBE = TransferSyntax.ExplicitVRBigEndianUID;

    /**
     * Filled by the observer in convert; JUnit makes a new instance for each test method, so each
     * test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /** The known pixels, color by pixel: a ramp. */
    private static byte[] pixels(int bits, int samples) {
        // 15, 30 or 45 bytes for 8-bit gray, 16-bit gray and 8-bit RGB.
        byte[] p = new byte[W * H * samples * bits / 8];
        for (int i = 0; i < p.length; i++) p[i] = (byte) (i * 17);
        return p;
    }

    private File nativeImage(int bits, int samples, int planar, String... options) throws Exception {
        byte[] p = pixels(bits, samples);
        if (planar == 1) {
            p = new byte[p.length];
            // Color by plane: byte i of the interleaved ramp goes to plane i % 3 at pixel i / 3,
            // so decoding color by pixel still gives pixels(bits, samples).
            for (int i = 0; i < p.length; i++) p[(i % 3) * W * H + i / 3] = (byte) (i * 17);
        }
        String dump = Dcmtk.image(H, W, bits, samples == 3 ? "RGB" : "MONOCHROME2", samples,
                bits == 16 ? "OW" : "OB", Dcmtk.hex(p, bits)).replace("(0028,0006) US 0", "(0028,0006) US " + planar);
        // The file name joins bits, samples, planar value and option count to keep inputs apart
        // within one temp folder.
        return Dcmtk.dump2dcm(tmp.getRoot(), "n" + bits + samples + planar + options.length, dump, options);
    }

    private File dcmtk(String tool, String option, File in) throws Exception {
        // The output name is the input name plus tool and option, so repeated conversions of one
        // input do not collide.
        File out = new File(tmp.getRoot(), in.getName() + tool + option);
        Dcmtk.run(tool, option, in.getPath(), out.getPath());
        return out;
    }

    /** Runs the converter; gives the one frame's result, its offset and length checked to lie in the output. */
    private FrameConverterResult.FrameResult convert(File in, FrameConverterOp op, File out) throws Exception {
        FrameConverter converter = new FrameConverter(op);
        // Each callback is logged as a word; frameWritten also logs index, offset and length so
        // they can be compared with the returned result.
        converter.addFrameConverterObserver(new FrameConverterObserver() {
            public void beforePixelDataRead(DicomObject dcm) { events.add("read"); }
            public void beforePixelDataWritten(DicomObject dcm) { events.add("written"); }
            public void frameWritten(Integer i, FrameConverterResult.FrameResult r) {
                events.add("frame " + i + " " + r.getOffset() + " " + r.getLength());
            }
            public void conversionCompleted() { events.add("completed"); }
        });
        FrameConverterResult result;
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            // The streams are closed before the result is used, so the output file is complete
            // when bytesAt reads it.
            result = converter.transform(is, os);
        }
        // Every input passed here holds one frame, so exactly one frame result is expected.
        assertEquals(1, result.getFrameResults().length);
        return result.getFrameResults()[0];
    }

    private static byte[] bytesAt(File f, FrameConverterResult.FrameResult r) throws Exception {
        // Offset and length index the whole output file as read from its first byte.
        return Arrays.copyOfRange(Files.readAllBytes(f.toPath()), (int) r.getOffset(), (int) (r.getOffset() + r.getLength()));
    }

    private static DicomObject read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return new DicomReader().read(in);
        }
    }

    private static byte[] pixelData(File f, int length) throws Exception {
        // Cut to the expected length to drop any pad byte of an odd value.
        return Arrays.copyOf(read(f).getByteArray(0x7FE00010, 0).getArray(0), length);
    }

    /** The pixels as dcmtk reads them (little endian), and the transfer syntax dcmdump shows. */
    private byte[] dcmtkPixels(File f, TransferSyntaxUID ts, int length) throws Exception {
        File dir = tmp.newFolder();
        // +W makes dcmdump write the pixel data into the fresh folder while the dump text is
        // checked for the transfer syntax UID; the first file listed is taken, and each call gets
        // an empty folder of its own.
        assertTrue(Dcmtk.dcmdump(f, "-Un", "+W", dir.getPath()).contains("(0002,0010) UI [" + ts.getValue() + "]"));
        return Arrays.copyOf(Files.readAllBytes(dir.listFiles()[0].toPath()), length);
    }

    private static byte[] swapped(byte[] b) {
        byte[] s = b.clone();
        // Swaps each byte pair; an odd last byte stays in place, so {1, 2, 3} becomes {2, 1, 3}.
        for (int i = 0; i + 1 < s.length; i += 2) { s[i] = b[i + 1]; s[i + 1] = b[i]; }
        return s;
    }

    private static void assertClose(byte[] expected, byte[] actual) {
        // Lossy baseline results may drift by up to 2 per sample, compared unsigned.
        for (int i = 0; i < expected.length; i++) assertEquals("byte " + i, expected[i] & 0xFF, actual[i] & 0xFF, 2);
    }

    @Test
    public void jpegLosslessAndBaselineToNative() throws Exception {
        // {bits, samples, baseline}; in big endian an odd frame takes the padding before its last byte
        int[][] kinds = {{16, 1, 0}, {8, 3, 0}, {8, 1, 1}, {8, 3, 1}};
        for (int[] k : kinds) {
            byte[] expected = pixels(k[0], k[1]);
            File jpeg = dcmtk("dcmcjpeg", k[2] == 1 ? "+eb" : "+e1", nativeImage(k[0], k[1], 0));
            if (k[2] == 1) {
                // baseline: what dcmdjpeg decodes (color subsampling moves the colors of a ramp)
                expected = dcmtkPixels(dcmtk("dcmdjpeg", "+px", jpeg), ELE, expected.length);
            }
            if (k[1] == 3) {
                // a JPEG labelled color by plane still decodes color by pixel
                Dcmtk.run("dcmodify", "-nb", "-m", "(0028,0006)=1", jpeg.getPath());
            }
            for (TransferSyntaxUID ts : new TransferSyntaxUID[] {ILE, ELE, EBE}) {
                File out = new File(tmp.getRoot(), jpeg.getName() + ts.getValue());
                FrameConverterResult.FrameResult frame = convert(jpeg, new NativeFrameConverterOp(ts), out);
                // In big endian an odd frame gets one pad byte: 45 RGB bytes come out as 46, while
                // 30 bytes of 16-bit gray stay 30.
                assertEquals(expected.length + (ts == EBE ? expected.length % 2 : 0), frame.getLength());
                byte[] inFile = bytesAt(out, frame);
                // Swapping pairs restores little-endian order and puts the pad last, where copyOf
                // cuts it off: the final pair pad, b44 becomes b44, pad.
                if (ts == EBE) inFile = Arrays.copyOf(swapped(inFile), expected.length);
                if (k[2] == 1) {
                    assertClose(expected, inFile);
                    assertClose(expected, pixelData(out, expected.length));
                    assertClose(expected, dcmtkPixels(out, ts, expected.length));
                } else {
                    assertArrayEquals(expected, inFile);
                    assertArrayEquals(expected, pixelData(out, expected.length));
                    assertArrayEquals(expected, dcmtkPixels(out, ts, expected.length));
                }
                if (k[1] == 3) {
                    // The output must say RGB and color by pixel even though the JPEG was labelled
                    // planar configuration 1.
                    assertEquals("RGB", read(out).getString(0x00280004, 0).trim());
                    assertEquals(0, read(out).getInteger(0x00280006, 0).intValue());
                }
            }
        }
        // odd frames lie back to back in one big endian value
        byte[] frames = new byte[3 * W * H];
        for (int i = 0; i < frames.length; i++) frames[i] = (byte) (i * 7);
        File jpeg = dcmtk("dcmcjpeg", "+e1", Dcmtk.dump2dcm(tmp.getRoot(), "n3", Dcmtk.image(H, W, 8, "MONOCHROME2", 1,
                "OB", Dcmtk.hex(frames, 8)).replace("(0028,0010)", "(0028,0008) IS [3]\n(0028,0010)")));
        File out = new File(tmp.getRoot(), "n3be");
        try (InputStream is = new FileInputStream(jpeg); OutputStream os = new FileOutputStream(out)) {
            new FrameConverter(new NativeFrameConverterOp(EBE)).transform(is, os);
        }
        // dcmtk must read all 45 bytes back in order, which holds only if no pad sits between the
        // frames.
        assertArrayEquals(frames, dcmtkPixels(out, EBE, frames.length));
    }

    @Test
    public void nativeToJpegLossless() throws Exception {
        // {bits, samples, planar configuration}: color by plane comes out color by pixel
        int[][] kinds = {{8, 1, 0}, {16, 1, 0}, {8, 3, 1}};
        for (int[] k : kinds) {
            // Cleared so each kind sees only the callbacks of its own conversion.
            events.clear();
            byte[] expected = pixels(k[0], k[1]);
            File out = new File(tmp.getRoot(), "jl" + k[0] + k[1]);
            File in = nativeImage(k[0], k[1], k[2]);
            FrameConverterResult.FrameResult frame = convert(in, new JPEGLosslessFrameConverterOp(), out);
            // The callbacks arrive as read, written, one frame, completed, and frameWritten
            // reports the same offset and length as the result.
            assertEquals(Arrays.asList("read", "written", "frame 0 " + frame.getOffset() + " " + frame.getLength(), "completed"), events);
            // the offset points at the JPEG data of an item of even length
            byte[] file = Files.readAllBytes(out.toPath());
            int offset = (int) frame.getOffset();
            // The 4 bytes before the offset are the item's little-endian length: the frame length
            // rounded up to even, so an odd length L gives an item of L + 1.
            assertEquals(frame.getLength() + frame.getLength() % 2,
                    ByteBuffer.wrap(file, offset - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            // The raw frame bytes, decoded with the project's own decoder, must give back the ramp
            // exactly.
            assertArrayEquals(expected, new JPEG14SelectionValue1Decoder().decode(bytesAt(out, frame)));
            DicomObject dcm = read(out);
            assertEquals("1.2.840.10008.1.2.4.70", dcm.getFileMetaInformation().getString(0x00020010, 0).trim());
            // native pixel data can be converted, JPEG lossless not
            assertTrue(new JPEGLosslessFrameConverterOp().canConvert(read(in)));
            assertFalse(new JPEGLosslessFrameConverterOp().canConvert(dcm));
            if (k[1] == 3) {
                // A color-by-plane input is labelled color by pixel after conversion.
                assertEquals(0, dcm.getInteger(0x00280006, 0).intValue());
            }
            File decoded = dcmtk("dcmdjpeg", "-q", out);
            assertArrayEquals(expected, dcmtkPixels(decoded, ELE, expected.length));
        }
        // pixel data longer than its frame and pad byte: the element after it is still read
        String dump = Dcmtk.image(H, W, 8, "MONOCHROME2", 1, "OB", Dcmtk.hex(Arrays.copyOf(pixels(8, 1), W * H + 3), 8));
        File in = Dcmtk.dump2dcm(tmp.getRoot(), "long", dump + "(7fe1,0010) LO [after]\n");
        File out = new File(tmp.getRoot(), "longjl");
        assertArrayEquals(pixels(8, 1), new JPEG14SelectionValue1Decoder().decode(
                bytesAt(out, convert(in, new JPEGLosslessFrameConverterOp(), out))));
        assertEquals("after", read(out).getString(0x7FE10010, 0).trim());
    }

    @Test
    public void nativeToNativeSwapsBytes() throws Exception {
        byte[] expected = pixels(16, 1);
        File be = new File(tmp.getRoot(), "be");
        // With EBE as the target only the byte order changes: the file holds each 16-bit word
        // swapped, while DicomReader and dcmtk both give the little-endian values back.
        FrameConverterResult.FrameResult frame = convert(nativeImage(16, 1, 0), new NoopFrameConverterOp(EBE), be);
        assertArrayEquals(swapped(expected), bytesAt(be, frame));
        assertArrayEquals(expected, pixelData(be, expected.length));
        assertArrayEquals(expected, dcmtkPixels(be, EBE, expected.length));

        File le = new File(tmp.getRoot(), "le");
        // Converting the big endian file to implicit little endian restores the original bytes in
        // the file.
        frame = convert(be, new NoopFrameConverterOp(ILE), le);
        assertArrayEquals(expected, bytesAt(le, frame));
        assertArrayEquals(expected, dcmtkPixels(le, ILE, expected.length));

        // without a target the big endian words stay as they are
        File kept = new File(tmp.getRoot(), "kept");
        assertArrayEquals(swapped(expected), bytesAt(kept, convert(be, new NoopFrameConverterOp(), kept)));
        // The file stays big endian, as the dcmtk check against EBE shows.
        assertArrayEquals(expected, dcmtkPixels(kept, EBE, expected.length));
    }
}
