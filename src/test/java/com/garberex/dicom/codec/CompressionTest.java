/*
 * Round-trips small synthetic images through Compression and checks the pixels byte for byte.
 * Native images are built from a text dump with the Dcmtk helpers; the dcmtk tools compress or
 * decompress them, then DicomReader reads the result and Compression handles it, so each direction
 * is checked against an independent codec. The constant 8197 is used for compression, and the
 * files it writes carry the UID 1.2.840.10008.1.2.4.70. A separate test covers the DicomException
 * messages for transfer syntaxes that Compression refuses, and checks that a failed compression
 * leaves the pixels in place.
 */
package com.garberex.dicom.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Dcmtk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // odd sizes: 8-bit pixel data is padded to an even length
    private static final int W = 5, H = 3;

    /** 8-bit MONOCHROME2, 16-bit MONOCHROME2 and 8-bit RGB: {bits allocated, samples per pixel}. */
    private static final int[][] KINDS = {{8, 1}, {16, 1}, {8, 3}};

    /** The known pixels of an image: a ramp (smooth enough for baseline JPEG). */
    static byte[] pixels(int bits, int samples) {
        // Width × height × samples × bytes per sample: 5 × 3 × 1 × 1 = 15 bytes for 8-bit gray, 30
        // for 16-bit gray, 45 for 8-bit RGB.
        byte[] p = new byte[W * H * samples * bits / 8];
        // The byte cast wraps i * 17 modulo 256; for RGB the ramp passes 255 at i = 16 and
        // restarts at 16.
        for (int i = 0; i < p.length; i++) p[i] = (byte) (i * 17);
        return p;
    }

    private File nativeImage(int bits, int samples) throws Exception {
        // The photometric interpretation and VR follow the kind: RGB for three samples, OW for
        // 16-bit data, OB otherwise; the bit depth is passed along with the hex dump of the
        // pixels.
        return Dcmtk.dump2dcm(tmp.getRoot(), "n" + bits + "_" + samples + ".dcm", Dcmtk.image(H, W, bits,
                samples == 3 ? "RGB" : "MONOCHROME2", samples, bits == 16 ? "OW" : "OB",
                Dcmtk.hex(pixels(bits, samples), bits)));
    }

    private File dcmtk(String tool, String option, File in) throws Exception {
        // The output name carries the tool and option, so each conversion of the same input gets
        // its own file in the temp folder.
        File out = new File(tmp.getRoot(), in.getName() + "." + tool + option);
        Dcmtk.run(tool, option, in.getPath(), out.getPath());
        return out;
    }

    private static DicomObject read(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return new DicomReader().read(in);
        }
    }

    private static byte[] pixelData(DicomObject dcm, int length) {
        // Only the expected length is compared because the stored value may carry a pad byte: 15
        // bytes of 8-bit gray are stored as 16.
        return Arrays.copyOf(dcm.getByteArray(0x7FE00010, 0).getArray(0), length);
    }

    private static byte[] decompressed(File f, int length) throws Exception {
        DicomObject dcm = read(f);
        new Compression(dcm).decompress();
        // After decompress the file meta information must name Explicit VR Little Endian, so the
        // transfer syntax is updated along with the pixels.
        assertEquals("1.2.840.10008.1.2.1", dcm.getFileMetaInformation().getS(0x00020010));
        return pixelData(dcm, length);
    }

    @Test
    public void decompressJpegLosslessRleAndBaseline() throws Exception {
        for (int[] k : KINDS) {
            byte[] expected = pixels(k[0], k[1]);
            File n = nativeImage(k[0], k[1]);
            // Both the +e1 JPEG and the RLE file must decode to exactly the ramp for every kind.
            assertArrayEquals(expected, decompressed(dcmtk("dcmcjpeg", "+e1", n), expected.length));
            assertArrayEquals(expected, decompressed(dcmtk("dcmcrle", "-q", n), expected.length));
        }
        byte[] expected = pixels(8, 1);
        byte[] baseline = decompressed(dcmtk("dcmcjpeg", "+eb", nativeImage(8, 1)), expected.length);
        // Baseline JPEG is lossy: each sample, compared unsigned, may differ from the ramp by at
        // most 6.
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i] & 0xFF, baseline[i] & 0xFF, 6);
        // colour baseline frames come back as interleaved RGB
        DicomObject colour = read(dcmtk("dcmcjpeg", "+eb", nativeImage(8, 3)));
        new Compression(colour).decompress();
        assertEquals("RGB", colour.getS(0x00280004));
        // Besides the pixels, decompress must rewrite the photometric interpretation and the
        // planar configuration attributes.
        assertEquals(0, colour.getI(0x00280006));
    }

    @Test
    public void compressToJpegLosslessDecodesToSamePixels() throws Exception {
        for (int[] k : KINDS) {
            byte[] expected = pixels(k[0], k[1]);
            DicomObject dcm = read(nativeImage(k[0], k[1]));
            new Compression(dcm).compress(8197);
            File out = new File(tmp.getRoot(), "c" + k[0] + "_" + k[1] + ".dcm");
            try (OutputStream os = new FileOutputStream(out)) {
                // Writes with 8197 as the transfer syntax; dcmdump then checks the UID in the meta
                // header.
                dcm.write(os, true, 8197, false, false);
            }
            assertTrue(Dcmtk.dcmdump(out, "-Un", "+P", "0002,0010").contains("1.2.840.10008.1.2.4.70"));
            // dcmdjpeg decodes the written file independently and must yield the original ramp.
            assertArrayEquals(expected, pixelData(read(dcmtk("dcmdjpeg", "-q", out)), expected.length));
            // and back in memory, from the fragments compress left in the object
            new Compression(dcm).decompress();
            assertArrayEquals(expected, pixelData(dcm, expected.length));
        }
        // colour frames are compressed one by one
        byte[] frames = new byte[2 * W * H * 3];
        for (int i = 0; i < frames.length; i++) frames[i] = (byte) (i * 17);
        DicomObject dcm = read(Dcmtk.dump2dcm(tmp.getRoot(), "rgb2.dcm", Dcmtk.image(H, W, 8, "RGB", 3, "OB",
                Dcmtk.hex(frames, 8)).replace("(0028,0010)", "(0028,0008) IS [2]\n(0028,0010)")));
        new Compression(dcm).compress(8197);
        File out = new File(tmp.getRoot(), "c_rgb2.dcm");
        try (OutputStream os = new FileOutputStream(out)) {
            dcm.write(os, true, 8197, false, false);
        }
        assertArrayEquals(frames, pixelData(read(dcmtk("dcmdjpeg", "-q", out)), frames.length));
    }

    @Test
    public void compressAndDecompressOneFrame() throws Exception {
        byte[] gray = pixels(16, 1);
        // A 16-bit gray round trip through the static frame codec, with no DicomObject involved.
        assertArrayEquals(gray, Compression.decompressFrame(8197, Compression.compressFrame(8197, gray, W, H), W, H));
        // color by plane in, color by pixel out
        byte[] rgb = pixels(8, 3);
        byte[] planes = new byte[rgb.length];
        // Byte i, sample i % 3 of pixel i / 3, moves to plane position (i % 3) × 15 + i / 3: for
        // example rgb[4], pixel 1 green, goes to planes[16].
        for (int i = 0; i < rgb.length; i++) planes[(i % 3) * W * H + i / 3] = rgb[i];
        // COLORBYPLANE tells compressFrame the input layout; decompressFrame takes no such flag
        // and returns color by pixel, so its result equals rgb.
        byte[] jpeg = Compression.compressFrame(8197, planes, W, H, Compression.COLORBYPLANE);
        assertArrayEquals(rgb, Compression.decompressFrame(8197, jpeg, W, H));
    }

    @Test
    public void unsupportedTransferSyntaxGivesItsException() throws Exception {
        DicomObject dcm = read(nativeImage(8, 1));
        try {
            new Compression(dcm).compress(8198);
            fail("RLE compression");
        } catch (DicomException e) {
            assertTrue(e.getMessage().contains("unsupported transfer syntax"));
        }
        try {
            new Compression(dcm).decompress();
            fail("decompression of native pixels");
        } catch (DicomException e) {
            assertTrue(e.getMessage().contains("unsupported transfer syntax"));
        }
        // pixels too few for their rows fail to encode and stay as they were
        dcm.setInteger(0x00280010, H + 1, 0);
        try {
            new Compression(dcm).compress(8197);
            fail("compression of too few pixels");
        } catch (DicomException e) {
            assertTrue(e.getMessage().contains("not enough pixeldata"));
        }
        assertArrayEquals(pixels(8, 1), pixelData(dcm, W * H));
        try {
            Compression.decompressFrame(8195, pixels(8, 1), W, H);
            fail("decompression of explicit big endian");
        } catch (DicomException e) {
            assertTrue(e.getMessage().contains("unsupported transfer syntax"));
        }
    }
}
