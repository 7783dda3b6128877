/*
 * Exercises the DICOM ImageIO plugin on tiny images built as dump text. dcm puts SC before
 * attribute strings from mono or color and has dump2dcm write the file. convert runs a dcmtk
 * compressor over a file, and the JPEG 2000 case wraps a code stream from jai-imageio's writer.
 * reader takes the first ImageIO reader for "DICOM" and feeds it files as image input streams and
 * data sets unchanged; read, param and raw choose the frame and the parameters. Results are
 * checked as one band's samples or as packed ARGB, and assertSameImage compares the raw stored
 * samples of two files frame by frame within a tolerance.
 */
package com.garberex.dicom.iioplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garberex.dicom.Dcmtk;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.iioplugin.image.DicomImageObjectBuilder;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Images read through ImageIO, inputs made with dcmtk (and jai-imageio's JPEG 2000 writer). */
public class DicomImageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SOP Class and SOP Instance UID that begin every dump written by dcm.
     */
    private static final String SC = "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3.4]\n";

    private File dcm(String name, String... lines) throws Exception {
        // The lines are joined with newlines into one dump, which is written into the temporary
        // folder under the given name.
        return Dcmtk.dump2dcm(tmp.getRoot(), name, SC + String.join("\n", lines) + "\n");
    }

    /** Image attributes of a columns x rows image with one sample per pixel. */
    private static String mono(String photometric, int columns, int rows, int allocated, int stored, int signed) {
        // High Bit is stored minus 1, so 12 stored bits give high bit 11. signed becomes Pixel
        // Representation, 0 or 1, and Rows comes before Columns in tag order.
        return "(0028,0002) US 1\n(0028,0004) CS [" + photometric + "]\n(0028,0010) US " + rows
                + "\n(0028,0011) US " + columns + "\n(0028,0100) US " + allocated + "\n(0028,0101) US " + stored
                + "\n(0028,0102) US " + (stored - 1) + "\n(0028,0103) US " + signed;
    }

    private static String color(String photometric, int planar, int columns, int rows) {
        // Three 8-bit samples per pixel. Planar 0 interleaves R, G and B per pixel; planar 1
        // stores the whole R plane, then G, then B.
        return "(0028,0002) US 3\n(0028,0004) CS [" + photometric + "]\n(0028,0006) US " + planar
                + "\n(0028,0010) US " + rows + "\n(0028,0011) US " + columns
                + "\n(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0";
    }

    private static ImageReader reader(Object input) throws IOException {
        // next throws if no reader for the DICOM format is registered.
        ImageReader reader = ImageIO.getImageReadersByFormatName("DICOM").next();
        // Files are opened as image input streams; other inputs, such as a DicomObject or an array
        // of them, go to the reader unchanged.
        reader.setInput(input instanceof File ? ImageIO.createImageInputStream(input) : input);
        return reader;
    }

    private static BufferedImage read(Object input, int frame, DicomImageReadParam param) throws IOException {
        // Each call makes a fresh reader on the input.
        return reader(input).read(frame, param);
    }

    private static DicomImageReadParam param() {
        return new DicomImageReadParam();
    }

    private static DicomImageReadParam raw() {
        DicomImageReadParam p = new DicomImageReadParam();
        // Asks for a DicomBufferedImage of stored pixel values, as the raw samples in the window
        // test show.
        p.setCreateDicomBufferedImage(true);
        return p;
    }

    private static int[] samples(BufferedImage image, int band) {
        // One band's samples, row by row, width times height of them.
        return image.getRaster().getSamples(0, 0, image.getWidth(), image.getHeight(), band, (int[]) null);
    }

    private static int[] rgb(BufferedImage image) {
        // Packed ARGB, one int per pixel, with the image width as the scan line length.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static DicomObject object(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // Parses the file into a data set, for tests that give the reader data sets rather
            // than files.
            return new DicomReader().read(in);
        }
    }

    @Test
    public void monochromeImagesThroughImageIORead() throws Exception {
        File m2 = dcm("m2", mono("MONOCHROME2", 4, 1, 8, 8, 0), "(7fe0,0010) OB 00\\40\\80\\ff");
        // MONOCHROME2 8-bit values pass through unchanged.
        assertArrayEquals(new int[] {0, 64, 128, 255}, samples(ImageIO.read(m2), 0));
        File m1 = dcm("m1", mono("MONOCHROME1", 4, 1, 8, 8, 0), "(7fe0,0010) OB 00\\40\\80\\ff");
        // MONOCHROME1 comes out inverted as 255 minus the value: 64 gives 191 and 128 gives 127.
        assertArrayEquals(new int[] {255, 191, 127, 0}, samples(ImageIO.read(m1), 0));
        // -128, -1, 0, 127 and 12 bit -2048, -1, 0, 2047
        File s8 = dcm("s8", mono("MONOCHROME2", 4, 1, 8, 8, 1), "(7fe0,0010) OB 80\\ff\\00\\7f");
        // The four signed bytes span the whole 8-bit range and come out as value plus 128.
        assertArrayEquals(new int[] {0, 127, 128, 255}, samples(ImageIO.read(s8), 0));
        File s16 = dcm("s16", mono("MONOCHROME2", 4, 1, 16, 12, 1), "(7fe0,0010) OW f800\\ffff\\0000\\07ff");
        // The 12-bit values span -2048 to 2047 and land the same way, with -1 and 0 on either side
        // of the middle at 127 and 128.
        assertArrayEquals(new int[] {0, 127, 128, 255}, samples(ImageIO.read(s16), 0));
        // 12 stored bits, signed or not, lie in 16-bit samples
        File u16 = dcm("u16", mono("MONOCHROME2", 4, 1, 16, 12, 0), "(7fe0,0010) OW 0000\\0001\\0800\\0fff");
        for (File f : new File[] {s16, u16}) {
            // The first image type offered keeps 16-bit samples for signed and unsigned data
            // alike.
            assertEquals(16, reader(f).getImageTypes(0).next().getSampleModel().getSampleSize(0));
        }
        // stored -100 in window 0/256 is 28, read as 8 bits or as 16 bits with 8 stored
        String window = "(0028,1050) DS [0]\n(0028,1051) DS [256]\n(7fe0,0010) ";
        // Byte 9c read as signed is -100, and the linear window gives ((-100 - (0 - 0.5)) / (256 -
        // 1) + 0.5) * 255 = 28.
        assertEquals(28, samples(ImageIO.read(dcm("w8", mono("MONOCHROME2", 1, 1, 8, 8, 1), window + "OB 9c")), 0)[0]);
        // ff9c is -100 as a signed 16-bit word, and the same window applies.
        assertEquals(28, samples(ImageIO.read(dcm("w16", mono("MONOCHROME2", 1, 1, 16, 8, 1), window + "OW ff9c")), 0)[0]);
    }

    @Test
    public void windowFromFileAutoWindowAndReWindow() throws Exception {
        // Stored values 0, 256, 512, 500, 1000, 1500, 4095 and 2048 in a 4 x 2 image.
        String image = mono("MONOCHROME2", 4, 2, 16, 12, 0) + "\n(7fe0,0010) OW 0000\\0100\\0200\\01f4\\03e8\\05dc\\0fff\\0800";
        // DS values: center 1000, width 1001 gives 0 up to 499.5 and 255 from 1499.5 on
        File windowed = dcm("w", image, "(0028,1050) DS [1000]", "(0028,1051) DS [1001]");
        // 512 gives ((512 - 999.5) / 1000 + 0.5) * 255 = 3.2, so 3. 500 gives 0.1, so 0, and 1000
        // gives 127.6, so 128.
        int[] expected = {0, 0, 3, 0, 128, 255, 255, 255};
        assertArrayEquals(expected, samples(read(windowed, 0, param()), 0));
        File plain = dcm("p", image);
        // The raw image keeps the stored values, 0x100 as 256 and so on.
        DicomBufferedImage raw = (DicomBufferedImage) read(plain, 0, raw());
        assertArrayEquals(new int[] {0, 256, 512, 500, 1000, 1500, 4095, 2048}, samples(raw, 0));
        // createImage applies the same window to the kept stored values afterwards.
        assertArrayEquals(expected, samples(raw.createImage(1000, 1001), 0));
        // the auto window spans the image's own range 0..4095 here, so it equals the plain scaling
        assertArrayEquals(new int[] {0, 16, 32, 31, 62, 93, 255, 128}, samples(read(plain, 0, param()), 0));

        // Stored 1000, 1500, 2000 and 3000, well inside the 12-bit range.
        File narrow = dcm("n", mono("MONOCHROME2", 4, 1, 16, 12, 0), "(7fe0,0010) OW 03e8\\05dc\\07d0\\0bb8");
        // Auto window over 1000..3000: 1500 gives (1500 - 1000) * 255 / 2000 = 63.75, so 64.
        assertArrayEquals(new int[] {0, 64, 128, 255}, samples(read(narrow, 0, param()), 0));
        DicomImageReadParam noAuto = param();
        noAuto.setAutoWindowLevel(false);
        // Without the auto window the full 12-bit range applies: 1000 * 255 / 4095 = 62.3 gives
        // 62, and 3000 gives 186.8, so 187.
        assertArrayEquals(new int[] {62, 93, 125, 187}, samples(read(narrow, 0, noAuto), 0));
    }

    @Test
    public void colorImages() throws Exception {
        // Alpha ff, then R, G and B of the two pixels 10 20 30 and 40 50 60.
        int[] expected = {0xFF102030, 0xFF405060};
        assertArrayEquals(expected, rgb(read(dcm("rgb0", color("RGB", 0, 2, 1), "(7fe0,0010) OB 10\\20\\30\\40\\50\\60"), 0, param())));
        // Planar configuration 1: R plane 10 40, G plane 20 50, B plane 30 60, so the same two
        // pixels.
        File rgb1 = dcm("rgb1", color("RGB", 1, 2, 1), "(7fe0,0010) OB 10\\40\\20\\50\\30\\60");
        assertArrayEquals(expected, rgb(read(rgb1, 0, param())));
        // dcmcrle keeps planar configuration 1, but the decoded RLE segments come colour by pixel
        assertArrayEquals(expected, rgb(read(convert(rgb1, "dcmcrle"), 0, param())));

        // 8 bit palette entries, two to a word, low byte first
        File palette = dcm("pal", mono("PALETTE COLOR", 4, 1, 8, 8, 0), "(0028,1101) US 4\\0\\8", "(0028,1102) US 4\\0\\8",
                "(0028,1103) US 4\\0\\8", "(0028,1201) OW 2010\\4030", "(0028,1202) OW 0102\\0304",
                "(0028,1203) OW f0e0\\d0c0", "(7fe0,0010) OB 00\\01\\02\\03");
        // Descriptors 4\0\8 mean four entries starting at value 0, 8 bits each. The red words 2010
        // 4030 give 10 20 30 40, so pixel 0 maps to R 10, G 02, B e0.
        int[] colors = {0xFF1002E0, 0xFF2001F0, 0xFF3004C0, 0xFF4003D0};
        BufferedImage indexed = read(palette, 0, param());
        // By default the palette is kept as an IndexColorModel.
        assertTrue(indexed.getColorModel() instanceof IndexColorModel);
        assertArrayEquals(colors, rgb(indexed));
        DicomImageReadParam asRgb = param();
        // This setting gives a direct colour model with the same colours.
        asRgb.setPaletteColorAsRGB(true);
        BufferedImage converted = read(palette, 0, asRgb);
        assertFalse(converted.getColorModel() instanceof IndexColorModel);
        assertArrayEquals(colors, rgb(converted));

        // Y Cb Cr 200 100 160 and 60 140 110 are RGB 244 186 150 and 34 68 81 (BT.601, full range)
        File ybr = dcm("ybr", color("YBR_FULL", 0, 2, 1), "(7fe0,0010) OB c8\\64\\a0\\3c\\8c\\6e");
        // Exact conversion by formula; the default path below goes through a colour profile and is
        // allowed to differ by up to 2.
        DicomImageReadParam ybrAsRgb = param();
        ybrAsRgb.setYBRAsRGB(true);
        assertArrayEquals(new int[] {0xFFF4BA96, 0xFF224451}, rgb(read(ybr, 0, ybrAsRgb)));
        int[] viaProfile = rgb(read(ybr, 0, param()));
        int[] formula = {244, 186, 150, 34, 68, 81};
        for (int i = 0; i < 6; i++) {
            // For i % 3 equal to 0, 1 and 2 the shift is 16, 8 and 0, picking red, green and blue
            // of pixel i / 3.
            int v = viaProfile[i / 3] >> (16 - 8 * (i % 3)) & 0xFF;
            assertTrue("YCC601.pf gives " + v + " for " + formula[i], Math.abs(v - formula[i]) <= 2);
        }
        // Y1 Y2 Cb Cr: both pixels share Cb 100 and Cr 160
        File ybr422 = dcm("ybr422", color("YBR_FULL_422", 0, 2, 1), "(7fe0,0010) OB c8\\3c\\64\\a0");
        // The first pixel has the same Y Cb Cr as the first pixel of ybr, so it gets the same RGB.
        assertArrayEquals(new int[] {0xFFF4BA96, 0xFF682E0A}, rgb(read(ybr422, 0, ybrAsRgb)));
    }

    @Test
    public void multiFrameAndCopyPixelData() throws Exception {
        // Three 2 x 1 frames back to back, so frame k is bytes 2k and 2k + 1.
        File f = dcm("mf", mono("MONOCHROME2", 2, 1, 8, 8, 0), "(0028,0008) IS [3]", "(7fe0,0010) OB 00\\ff\\20\\10\\40\\80");
        ImageReader reader = reader(f);
        // The frame count comes from Number of Frames (0028,0008).
        assertEquals(3, reader.getNumImages(false));
        // Frame 2 is bytes 4 and 5, returned as stored.
        assertArrayEquals(new int[] {0x40, 0x80}, samples(reader.read(2, raw()), 0));
        // Frame 1 holds 0x20 and 0x10, stretched across 0..255 over its own range.
        assertArrayEquals(new int[] {255, 0}, samples(reader.read(1, param()), 0));
        // not copied, frame 1 lies at offset 2 of the data set's own array
        DicomImageReadParam shared = param();
        // Without copying, the default image of frame 1 is unchanged.
        shared.setCopyPixelData(false);
        assertArrayEquals(new int[] {255, 0}, samples(reader.read(1, shared), 0));
        shared.setCreateDicomBufferedImage(true);
        BufferedImage frame = reader.read(1, shared);
        assertArrayEquals(new int[] {0x20, 0x10}, samples(frame, 0));
        // The raw image's buffer is the data set's whole 6-byte pixel array.
        assertEquals(6, ((DataBufferByte) frame.getRaster().getDataBuffer()).getData().length);
        // A copied frame gets its own 2-byte array.
        assertEquals(2, ((DataBufferByte) reader.read(1, raw()).getRaster().getDataBuffer()).getData().length);
        try {
            // Frame indexes run 0 to 2, so 3 is out of range.
            reader.read(3, param());
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void modalityAndVoiLookup() throws Exception {
        String image = mono("MONOCHROME2", 4, 1, 8, 8, 0);
        // Modality LUT with four 16-bit entries from value 0: pixels 0..3 look up 0, 100, 200 and
        // 4000.
        File modalityLut = dcm("mlut", image, "(0028,3000) SQ", "(fffe,e000) na", "(0028,3002) US 4\\0\\16",
                "(0028,3006) US 0\\100\\200\\4000", "(fffe,e00d) na", "(fffe,e0dd) na", "(7fe0,0010) OB 00\\01\\02\\03");
        // The looked-up values are scaled over 0..4000: 100 gives 6.4, so 6, and 200 gives 12.75,
        // so 13.
        assertArrayEquals(new int[] {0, 6, 13, 255}, samples(read(modalityLut, 0, param()), 0));
        // -100, 0, 100, 200 after rescale, windowed to 0..99
        File rescale = dcm("resc", image, "(0008,0060) CS [CT]", "(0028,1050) DS [50]", "(0028,1051) DS [101]",
                "(0028,1052) DS [-100]", "(0028,1053) DS [2]", "(7fe0,0010) OB 00\\32\\64\\96");
        // Rescale slope 2 and intercept -100 turn 0, 50, 100 and 150 into -100, 0, 100 and 200.
        assertArrayEquals(new int[] {0, 2, 255, 255}, samples(read(rescale, 0, param()), 0));
        // 8 bit entries 00 80 40 ff, two to a word
        File voiLut = dcm("voi", image, "(0028,3010) SQ", "(fffe,e000) na", "(0028,3002) US 4\\0\\8",
                "(0028,3006) OW 8000\\ff40", "(fffe,e00d) na", "(fffe,e0dd) na", "(7fe0,0010) OB 00\\01\\02\\03");
        // The words 8000 and ff40, low byte first, give entries 00 80 40 ff, indexed directly by
        // pixels 0..3.
        assertArrayEquals(new int[] {0, 128, 64, 255}, samples(read(voiLut, 0, param()), 0));
        // the same entries one to a US word
        File voiLutUs = dcm("voius", image, "(0028,3010) SQ", "(fffe,e000) na", "(0028,3002) US 4\\0\\8",
                "(0028,3006) US 0\\128\\64\\255", "(fffe,e00d) na", "(fffe,e0dd) na", "(7fe0,0010) OB 00\\01\\02\\03");
        assertArrayEquals(new int[] {0, 128, 64, 255}, samples(read(voiLutUs, 0, param()), 0));
    }

    @Test
    public void overlaysAndPresentationState() throws Exception {
        // A 4 x 2 overlay in group 6002 at origin 1\1, one bit per pixel from bit position 0; the
        // word 0021 sets bits 0 and 5.
        File f = dcm("ovl", mono("MONOCHROME2", 4, 2, 8, 8, 0), "(6002,0010) US 2", "(6002,0011) US 4",
                "(6002,0040) CS [G]", "(6002,0045) LO [USER]", "(6002,0050) SS 1\\1", "(6002,0100) US 1",
                "(6002,0102) US 0", "(6002,1500) LO [LBL]", "(6002,3000) OW 0021",
                "(7fe0,0010) OB 00\\10\\20\\30\\40\\50\\60\\70");
        // bits 0 and 5 of the overlay
        assertArrayEquals(new int[] {255, 36, 73, 110, 147, 255, 220, 255}, samples(read(f, 0, param()), 0));
        // Pixels 0 and 5 keep their windowed values here.
        DicomImageReadParam otherGroup = param();
        otherGroup.setOverlayMask(1); // 6000 only
        assertArrayEquals(new int[] {0, 36, 73, 110, 147, 183, 220, 255}, samples(read(f, 0, otherGroup), 0));
        // Raw images carry no overlay by default, so pixel 0 keeps its stored 0.
        assertEquals(0, samples(read(f, 0, raw()), 0)[0]);
        DicomImageReadParam rawWithOverlays = raw();
        rawWithOverlays.setOverlaysOnDicomBufferedImage(true);
        // With overlays burned into the raw image, the overlay pixels become 255 and the others
        // keep their stored values.
        assertArrayEquals(new int[] {255, 16, 32, 48, 64, 255, 96, 112}, samples(read(f, 0, rawWithOverlays), 0));
        try (InputStream in = new FileInputStream(f)) {
            // The overlay label comes from (6002,1500).
            assertEquals("LBL", new DicomImageObjectBuilder().buildDicomImageObject(in).getOverlays()[0].getLabel());
        }

        // the presentation state's window replaces the image's own
        DicomObject image = object(dcm("img", mono("MONOCHROME2", 4, 1, 16, 12, 0), "(0028,1050) DS [1000]",
                "(0028,1051) DS [1001]", "(7fe0,0010) OW 0000\\0200\\03e8\\0fff"));
        // A data set with a Softcopy VOI LUT Sequence (0028,3110) holding window 2048/4096, passed
        // to the reader together with the image.
        DicomObject state = object(dcm("ps", "(0028,3110) SQ", "(fffe,e000) na", "(0028,1050) DS [2048]",
                "(0028,1051) DS [4096]", "(fffe,e00d) na", "(fffe,e0dd) na"));
        // The image's own window 1000/1001 maps 512 to 3 and 1000 to 128.
        assertArrayEquals(new int[] {0, 3, 128, 255}, samples(read(image, 0, param()), 0));
        // With window 2048/4096, 512 gives ((512 - 2047.5) / 4095 + 0.5) * 255 = 31.9, so 32, and
        // 1000 gives 62.3, so 62.
        assertArrayEquals(new int[] {0, 32, 62, 255}, samples(read(new DicomObject[] {image, state}, 0, param()), 0));
        DicomImageReadParam noState = param();
        noState.setApplyPresentationStates(false);
        assertArrayEquals(new int[] {0, 3, 128, 255}, samples(read(new DicomObject[] {image, state}, 0, noState), 0));
    }

    /** A 16 x 16 gradient: 8 bit gray, 12 bit gray or RGB. */
    private File gradient(String name, String kind) throws Exception {
        // R is x * 16, G is y * 16 and B is 128. The 8-bit values wrap at 256, while the 12-bit
        // ones peak at 15 * 250 + 15 * 17 = 4005 and never wrap.
        StringBuilder px = new StringBuilder();
        for (int i = 0; i < 256; i++) {
            int x = i % 16, y = i / 16;
            if (kind.equals("RGB")) px.append(String.format("%02x\\%02x\\%02x\\", x * 16, y * 16, 128));
            else if (kind.equals("8")) px.append(String.format("%02x\\", (x * 13 + y * 7) % 256));
            else px.append(String.format("%04x\\", (x * 250 + y * 17) % 4096));
        }
        // substring drops the backslash after the last value.
        String pixels = (kind.equals("12") ? "(7fe0,0010) OW " : "(7fe0,0010) OB ") + px.substring(0, px.length() - 1);
        String attrs = kind.equals("RGB") ? color("RGB", 0, 16, 16)
                : mono("MONOCHROME2", 16, 16, kind.equals("8") ? 8 : 16, kind.equals("8") ? 8 : 12, 0);
        return dcm(name, attrs, pixels);
    }

    private File convert(File source, String tool, String... options) throws Exception {
        // The output name joins the source name, the tool and its options, so each conversion of a
        // source gets its own file.
        File out = new File(tmp.getRoot(), source.getName() + tool + String.join("", options));
        // Command layout: tool, options, input, output.
        String[] cmd = new String[options.length + 3];
        cmd[0] = tool;
        System.arraycopy(options, 0, cmd, 1, options.length);
        cmd[cmd.length - 2] = source.getPath();
        cmd[cmd.length - 1] = out.getPath();
        Dcmtk.run(cmd);
        return out;
    }

    /**
     * Compares raw stored samples, so windowing cannot hide differences; frame and band counts
     * must match first.
     */
    private static void assertSameImage(File expected, File actual, int tolerance) throws Exception {
        ImageReader e = reader(expected), a = reader(actual);
        assertEquals(e.getNumImages(false), a.getNumImages(false));
        for (int frame = 0; frame < e.getNumImages(false); frame++) {
            BufferedImage ef = e.read(frame, raw()), af = a.read(frame, raw());
            assertEquals(ef.getRaster().getNumBands(), af.getRaster().getNumBands());
            for (int b = 0; b < ef.getRaster().getNumBands(); b++) {
                int[] es = samples(ef, b), as = samples(af, b);
                for (int i = 0; i < es.length; i++) {
                    assertTrue(actual.getName() + " frame " + frame + " pixel " + i + ": " + as[i] + " for " + es[i],
                            Math.abs(as[i] - es[i]) <= tolerance);
                }
            }
        }
    }

    @Test
    public void losslessCompressionGivesTheSourcePixels() throws Exception {
        File gray8 = gradient("g8", "8"), gray12 = gradient("g12", "12"), color = gradient("rgb", "RGB");
        for (File source : new File[] {gray8, gray12, color}) {
            assertSameImage(source, convert(source, "dcmcrle"), 0);
            // Each source is compressed with RLE and with lossless JPEG, and both must give
            // exactly the source pixels.
            assertSameImage(source, convert(source, "dcmcjpeg", "+e1"), 0); // 1.2.840.10008.1.2.4.70
        }
        // The other lossless JPEG process, on the 12-bit image only.
        assertSameImage(gray12, convert(gray12, "dcmcjpeg", "+el"), 0); // .57, predictor 6
        // two frames in fragments of 2 KB: each frame is joined from its fragments up to its EOI marker
        byte[] noise = new byte[2 * 64 * 64 * 2];
        // A fixed seed gives the same noise on every run; noise compresses poorly, so each
        // 8192-byte frame is split over several fragments.
        new Random(7).nextBytes(noise);
        // Odd bytes are the high bytes of the little-endian words; keeping their low nibble keeps
        // each sample within 12 bits.
        for (int i = 1; i < noise.length; i += 2) noise[i] &= 0x0F;
        File pixels = tmp.newFile("noise.raw");
        Files.write(pixels.toPath(), noise);
        File frames = dcm("frames", mono("MONOCHROME2", 64, 64, 16, 12, 0), "(0028,0008) IS [2]",
                "(7fe0,0010) OW =" + pixels.getPath());
        // +fs 2 sets the 2 KB fragment size of the existing comment.
        assertSameImage(frames, convert(frames, "dcmcjpeg", "+e1", "+fs", "2"), 0);

        // JPEG 2000 (lossless only): a code stream from jai-imageio's writer, put into a pixel item
        BufferedImage g = read(gray8, 0, raw());
        // The raw 8-bit gradient is the input to the encoder.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
        J2KImageWriteParam p = (J2KImageWriteParam) writer.getDefaultWriteParam();
        // Writes a bare code stream without a file format wrapper.
        p.setWriteCodeStreamOnly(true);
        File codeStream = tmp.newFile("g.j2k");
        codeStream.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(codeStream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(g, null, null), p);
        }
        // Transfer syntax 1.2.840.10008.1.2.4.90 is JPEG 2000 lossless only. The first pixel item
        // is an empty offset table and the second is filled from the code stream file.
        File j2k = Dcmtk.dump2dcm(tmp.getRoot(), "j2k", "(0002,0010) UI [1.2.840.10008.1.2.4.90]\n" + SC
                + mono("MONOCHROME2", 16, 16, 8, 8, 0) + "\n(7fe0,0010) OB (PixelSequence)\n(fffe,e000) pi\n"
                + "(fffe,e000) pi =" + codeStream.getPath() + "\n(fffe,e0dd) na\n");
        assertSameImage(gray8, j2k, 0);
    }

    @Test
    public void baselineJpegComesCloseAndExtendedJpegHasNoCodec() throws Exception {
        File gray8 = gradient("g8", "8"), color = gradient("rgb", "RGB");
        // Baseline JPEG is lossy, so samples may differ by up to 16.
        assertSameImage(gray8, convert(gray8, "dcmcjpeg", "+eb"), 16);
        assertSameImage(color, convert(color, "dcmcjpeg", "+eb"), 16); // written as YBR_FULL_422
        try {
            // Extended JPEG has no codec here, so reading fails with an IOException.
            read(convert(gray8, "dcmcjpeg", "+ee"), 0, param());
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("codec not found"));
        }
    }

    @Test
    public void providerChecksStreamsAndLeavesThemWhereTheyWere() throws Exception {
        // canDecodeInput must look at the stream and leave its position at 0.
        DicomImageReaderSpi spi = new DicomImageReaderSpi();
        File f = dcm("s", mono("MONOCHROME2", 1, 1, 8, 8, 0), "(7fe0,0010) OB 00\\00");
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            assertTrue(spi.canDecodeInput(in));
            assertEquals(0, in.getStreamPosition());
        }
        // (0008,0016) starts a data set, but 10 bytes are too few to tell
        byte[] shortInput = {8, 0, 0x16, 0, 2, 0, 0x31, 0, 0, 0};
        // The short input is refused, and the stream is left at position 0.
        try (ImageInputStream in = new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(shortInput))) {
            assertFalse(spi.canDecodeInput(in));
            assertEquals(0, in.getStreamPosition());
        }
        // The dump text beside s is not DICOM and is refused.
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(tmp.getRoot(), "s.txt"))) {
            assertFalse(spi.canDecodeInput(in));
        }
    }
}
