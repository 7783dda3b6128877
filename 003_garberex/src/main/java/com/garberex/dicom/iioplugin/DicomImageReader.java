/*
 * Implements an Image I/O reader that turns DICOM data into BufferedImages, one per frame. Input
 * from setInput is either an ImageInputStream, which is parsed into a DicomObject, or a
 * DicomObject supplied directly. The header is parsed lazily on the first public query and kept in
 * the instance fields until setInput is called again. read then branches on the transfer syntax
 * constant: three constants go to an Image I/O JPEG reader, two to a JPEG 2000 reader loaded by
 * reflection and two to a JPEG-LS reader, while all others fill a destination buffer directly,
 * through PackBitsDecoder or through Jpeg14Decoder. Before any codec sees a frame,
 * extractFrameBytes assembles it from its encapsulated fragments.
 */
package com.garberex.dicom.iioplugin;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.codec.packbits.PackBitsDecoder;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.image.ColorModelFactory;
import com.garberex.dicom.image.DicomImageInfo;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Holds the header state for the current input in its fields; none of it is valid until
 * parseHeaderIfNeeded has run for that input.
 */
public class DicomImageReader extends ImageReader {

    /**
     * The ALT and public MONOCHROME constants carry the same values as PI_MONO1 and PI_MONO2, so a
     * comparison against any of them gives the same result.
     */
    private static final int PI_MONO1_ALT = 0;
    private static final int PI_MONO2_ALT = 1;
    private static final int PI_MONO1 = 0;
    private static final int PI_MONO2 = 1;
    public static final int MONOCHROME1 = 0;
    public static final int MONOCHROME2 = 1;
    /**
     * These are the codes readDicomAttributes stores in photometricInterpretation, one per
     * accepted string. buildImageType compares DicomImageInfo's value against PI_RGB, so its RGB
     * branch is taken only when DicomImageInfo reports 3.
     */
    private static final int PI_PALETTE_COLOR = 2;
    private static final int PI_RGB = 3;
    private static final int PI_HSV = 4;
    private static final int PI_ARGB = 5;
    private static final int PI_CMYK = 6;
    private static final int PI_YBR_FULL = 7;
    private static final int PI_YBR_FULL_422 = 8;
    private static final int PI_YBR_PARTIAL_422 = 9;

    /**
     * Set by readDicomAttributes either to a newly parsed object or to the DicomObject passed as
     * input.
     */
    private DicomObject dicomObject = null;
    /**
     * True after construction and after each setInput. parseHeaderIfNeeded clears it only when the
     * whole header, image type included, was built without an exception, so a failed parse is
     * attempted again on the next call.
     */
    private boolean parsePending = true;

    /**
     * These header values are copied from the DicomObject; -1 marks a field that has not been
     * parsed yet.
     */
    int width = -1;
    int height = -1;
    int samplesPerPixel = -1;
    int bitsAllocated = -1;
    int numberOfBits = -1;
    int highBit = -1;
    /**
     * Assigned only when the attribute is 0 or 1; any other value leaves the previous setting,
     * which is 0 on a new reader.
     */
    int planarConfiguration;
    int pixelRepresentation;
    int photometricInterpretation;

    // information on Palette Color LUTs
    private byte[] redLut;
    /**
     * Like redLut, built by buildPaletteLut only for PALETTE COLOR input, and then 256 bytes long.
     */
    private byte[] greenLut;
    private byte[] blueLut;

    /**
     * Holds the constant returned by UID.getUIDEntry for the file meta information's transfer
     * syntax, or 8193 when there is no meta information; read and isCompressedTransferSyntax both
     * branch on it.
     */
    private int transferSyntax;

    private int numberOfFrames;
    /**
     * Built by shifting in one 1 bit per stored bit, e.g. numberOfBits 12 turns a starting 0 into
     * 0xFFF.
     */
    private int bitMask;

    /**
     * The single type that getImageTypes returns, and the source of the color model that read
     * wraps decoded rasters with; rebuilt at the end of each header parse.
     */
    private ImageTypeSpecifier imageType = null;

    /**
     * Set only by computeWindow; both stay -1 until it runs.
     */
    private int windowWidth = -1;
    private int windowCenter = -1;

    public DicomImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    public IIOMetadata getStreamMetadata() {
        return null;
    }

    public ImageReadParam getDefaultReadParam() {
        return new DicomImageReadParam();
    }

    /**
     * Every frame shares the header's height; the index is checked only against the frame count.
     */
    public int getHeight(int imageIndex) throws IOException {
        parseHeaderIfNeeded();
        checkImageIndex(imageIndex);
        return this.height;
    }

    public int getWidth(int imageIndex) throws IOException {
        parseHeaderIfNeeded();
        checkImageIndex(imageIndex);
        return this.width;
    }

    /**
     * allowSearch plays no part, because the count comes straight from the header and defaults to
     * 1 when the attribute is absent.
     */
    public int getNumImages(boolean allowSearch) throws IOException {
        parseHeaderIfNeeded();
        return numberOfFrames;
    }

    /**
     * Exactly one type is offered for every frame. read's uncompressed path passes this list to
     * getDestination.
     */
    public Iterator getImageTypes(int imageIndex) throws IOException {
        parseHeaderIfNeeded();
        checkImageIndex(imageIndex);
        ArrayList list = new ArrayList();
        list.add(imageType);
        return list.iterator();
    }

    /**
     * Pairs the color model from ColorModelFactory with a 1x1 sample model; getDestination later
     * has the specifier create an image of the real width and height. RGB uses the color model's
     * own compatible sample model. Everything else gets a single-band interleaved model whose data
     * type follows bitsAllocated, e.g. 16 gives TYPE_USHORT and 8 gives TYPE_BYTE.
     */
    private void buildImageType() throws IOException {
        try {
            DicomImageInfo info = new DicomImageInfo(dicomObject);
            ColorModel theColorModel = ColorModelFactory.createColorModel(info);

            SampleModel theSampleModel = null;

            if (info.getPhotometricInterpretation() == PI_RGB) {
                theSampleModel = theColorModel.createCompatibleSampleModel(1, 1);
            } else {

                int dataBufferType = bitsAllocated > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
                theSampleModel = new PixelInterleavedSampleModel(dataBufferType, 1, 1, 1, 1, new int[] { 0 });

            }
            imageType = new ImageTypeSpecifier(theColorModel, theSampleModel);
        } catch (IllegalValueException exception) {

            // The value error is attached as the cause, so callers can reach it behind the
            // IOException.
            IOException ioException = new IOException(exception + "");
            ioException.initCause(exception);
            throw ioException;

        }

    }

    /**
     * Forces a fresh header parse for the new input; the fields still describe the previous input
     * until that parse runs.
     */
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        this.parsePending = true;
    }

    /**
     * Rejects indexes at or beyond numberOfFrames, e.g. with one frame, index 1 throws.
     */
    private void checkImageIndex(int imageIndex) {
        if (imageIndex >= this.numberOfFrames) {
            throw new IndexOutOfBoundsException("imageIndex >= " + this.numberOfFrames);
        }
    }

    /**
     * Runs readDicomAttributes once per input. It turns a DicomException into an IOException so
     * the public methods can keep the Image I/O signatures.
     */
    private void parseHeaderIfNeeded() throws IOException {
        if (!this.parsePending) {
            return;
        }
        try {
            readDicomAttributes();
            this.parsePending = false;
        } catch (DicomException exception) {
            IOException ioException = new IOException("Encountered DicomException");
            ioException.initCause(exception);
            throw ioException;
        }

    }

    /**
     * Reads the header attributes into fields, and their order matters. bitsAllocated and
     * photometricInterpretation must be set before buildPaletteLut, which checks bitsAllocated.
     * buildImageType runs last because it also reads bitsAllocated. Only ImageInputStream and
     * DicomObject inputs assign dicomObject.
     */
    private void readDicomAttributes() throws IOException, DicomException {

        if (this.getInput() instanceof ImageInputStream) {
            this.dicomObject = new DicomObject();
            // ImageInputStreamAdapter presents the stream as an InputStream for DicomObject.read.
            dicomObject.read(new ImageInputStreamAdapter((ImageInputStream) this.getInput()), true);
        } else if (this.getInput() instanceof DicomObject) {
            this.dicomObject = (DicomObject) this.getInput();
        }

        // the numbers below are attribute indices of the DicomObject dictionary
        width = dicomObject.getI(467);
        height = dicomObject.getI(466);
        samplesPerPixel = dicomObject.getI(461);
        bitsAllocated = dicomObject.getI(475);
        // Only whole-byte sample sizes pass, e.g. 12 is rejected while 16 is accepted; later
        // offset arithmetic divides bitsAllocated by 8.
        if (bitsAllocated % 8 != 0) {
            throw new IOException("DicomImageReader does not support BitsAllocated values that are not multiples of 8");
        }
        numberOfBits = dicomObject.getI(476);
        highBit = dicomObject.getI(477);

        if (dicomObject.getI(463) == 0) {
            planarConfiguration = 0;
        } else if (dicomObject.getI(463) == 1) {
            planarConfiguration = 1;
        }

        // Only 0 and 1 are accepted. For the value 1 the decoding paths add 1 << (numberOfBits -
        // 1) to move signed samples into an unsigned range.
        if (dicomObject.getI(478) == 0) {
            pixelRepresentation = 0;
        } else if (dicomObject.getI(478) == 1) {
            pixelRepresentation = 1;
        } else {
            throw new IOException("DicomImageReader: missing or illegal value for PixelRepresentation");
        }

        // The string is compared with equals and is not trimmed here, so it must match one of the
        // listed terms exactly.
        String photometric = dicomObject.getS(462);
        if (photometric == null) {
            throw new IOException("DicomImageReader: missing value for PhotometricInterpretation");
        } else if (photometric.equals("MONOCHROME1")) {
            photometricInterpretation = PI_MONO1;
        } else if (photometric.equals("MONOCHROME2")) {
            photometricInterpretation = PI_MONO2;
        } else if (photometric.equals("PALETTE COLOR")) {
            photometricInterpretation = PI_PALETTE_COLOR;
        } else if (photometric.equals("RGB")) {
            photometricInterpretation = PI_RGB;
        } else if (photometric.equals("HSV")) {
            photometricInterpretation = PI_HSV;
        } else if (photometric.equals("ARGB")) {
            photometricInterpretation = PI_ARGB;
        } else if (photometric.equals("CMYK")) {
            photometricInterpretation = PI_CMYK;
        } else if (photometric.equals("YBR_FULL")) {
            photometricInterpretation = PI_YBR_FULL;
        } else if (photometric.equals("YBR_FULL_422")) {
            photometricInterpretation = PI_YBR_FULL_422;
        } else if (photometric.equals("YBR_PARTIAL_422")) {
            photometricInterpretation = PI_YBR_PARTIAL_422;
        } else {
            throw new IOException("DicomImageReader: illegal value for PhotometricInterpretation: '" + photometric + "'");
        }

        for (int i = 0; i < this.numberOfBits; i++) {
            bitMask <<= 1;
            bitMask++;
        }

        // An absent frame count attribute means a single-frame image; a present one is read as the
        // count.
        if (dicomObject.get(464) == null) {
            numberOfFrames = 1;
        } else {
            numberOfFrames = dicomObject.getI(464);
        }

        DicomObject metaInformation = dicomObject.getFileMetaInformation();
        String uid = null;

        // 8193 is one of the values isCompressedTransferSyntax treats as uncompressed, so such
        // objects take the direct pixel-data path in fillBuffer.
        if (metaInformation == null) {
            // Without file meta information a default transfer syntax is assumed
            this.transferSyntax = 8193;
        } else {
            uid = metaInformation.getS(31);
            if (uid == null) {
                throw new IOException("DicomImageReader: transfer syntax missing");
            }
            // An unrecognised UID string becomes a DicomException, which parseHeaderIfNeeded then
            // wraps in an IOException.
            try {
                this.transferSyntax = UID.getUIDEntry(uid).getConstant();
            } catch (UnknownUIDException exception) {
                throw new DicomException(exception + "");
            }
        }

        // Each channel's table is built from its own pair of dictionary indices: a data attribute
        // and a descriptor attribute.
        if (photometricInterpretation == PI_PALETTE_COLOR) {

            redLut = buildPaletteLut(498, 494);

            greenLut = buildPaletteLut(499, 495);

            blueLut = buildPaletteLut(500, 496);

        }

        buildImageType();
    }

    /**
     * Expands one palette channel into a 256-entry byte table for 8-bit images. Descriptor value 0
     * gives the entry count and value 1 the first mapped pixel value. Stored values are 16-bit
     * little-endian words, and each word's high byte becomes a table entry. Pixel values below the
     * first mapped value take the first word's high byte; those past the last entry take the last
     * word's. Example: first mapped 10, 100 entries and 200 raw bytes fill indices 0-9 from the
     * first word, 10-109 from the words in order, and 110-255 from the last word.
     */
    private byte[] buildPaletteLut(int dataTag, int descriptorTag) throws DicomException, IOException {
        byte[] lut = null;
        int numberOfEntries = dicomObject.getI(descriptorTag, 0);
        int firstStoredPixelValueMapped = dicomObject.getI(descriptorTag, 1);
        int numberOfEntriesPerLutEntry = dicomObject.getI(descriptorTag, 2);

        byte[] rawData = (byte[]) (byte[]) dicomObject.get(dataTag);

        if (rawData == null || rawData.length < 2 || numberOfEntries < 0 || firstStoredPixelValueMapped < 0) {
            throw new IOException("DicomImageReader: illegal palette color lookup table");
        }

        // Both clamp values are decoded little-endian, e.g. bytes 0x34 0x12 give 0x1234, and its
        // high byte 0x12 is what gets stored.
        int mappedStart = (rawData[0] & 0xFF) + ((rawData[1] & 0xFF) << 8);
        int mappedStop = (rawData[rawData.length - 2] & 0xFF) + ((rawData[rawData.length - 1] & 0xFF) << 8);

        if (this.bitsAllocated == 8) {
            lut = new byte[256];
            int firstMapped = Math.min(firstStoredPixelValueMapped, lut.length);
            // Capped by the space left in the table after firstMapped and by the number of words
            // in rawData, so writes stay within lut and reads stay within rawData.
            int entries = Math.min(numberOfEntries, Math.min(lut.length - firstMapped, rawData.length / 2));
            for (int i = 0; i < firstMapped; i++) {
                lut[i] = (byte) (mappedStart >> 8);
            }
            for (int i = 0; i < entries; i++) {
                int val = (rawData[i * 2] & 0xFF) + ((rawData[i * 2 + 1] & 0xFF) << 8);
                lut[firstMapped + i] = (byte) (val >> 8);
            }
            for (int i = firstMapped + entries; i < lut.length; i++) {
                lut[i] = (byte) (mappedStop >> 8);
            }
            return lut;
        } else {
            throw new IOException("DicomImageReader: unsupported Bits Allocated value for palette color image: "
                    + this.bitsAllocated);
        }

    }

    /**
     * Derives an integer window from the attributes stored into windowCenter and windowWidth, or
     * from the full stored range when either is empty. When slope and intercept are present, the
     * window is converted back into stored-value units, e.g. center 40, width 400, slope 1 and
     * intercept -1024 give center 1064 and width 400. Without window attributes and with 12 stored
     * bits, maxval is 4095, the width 4095 and the center 2047.
     */
    private void computeWindow() throws IOException {
        try {
            if (dicomObject.getSize(487) > 0 && dicomObject.getSize(488) > 0) {
                // The string is parsed as a float and floored, e.g. "40.7" gives 40 and "-40.5"
                // gives -41.
                windowCenter = (int) Math.round(Math.floor(Float.valueOf(dicomObject.getS(487))
                        .floatValue()));
                windowWidth = (int) Math.round(Math.floor(Float.valueOf(dicomObject.getS(488)).floatValue()));
                if (dicomObject.getSize(490) > 0 && dicomObject.getSize(489) > 0) {
                    float slope = Float.valueOf(dicomObject.getS(490)).floatValue();
                    float intercept = Float.valueOf(dicomObject.getS(489)).floatValue();
                    // The int cast truncates toward zero after the division.
                    windowCenter = (int) ((windowCenter - intercept) / slope);
                    windowWidth = (int) (windowWidth / slope);
                }
            } else {
                int minval = 0;
                int maxval = (1 << numberOfBits) - 1;
                minval = 0;
                maxval = (1 << numberOfBits) - 1;
                windowWidth = maxval - minval;
                windowCenter = minval + ((maxval - minval) / 2);
            }
        } catch (DicomException exception) {
            IOException ioException = new IOException("DicomException occured: " + exception);
            ioException.initCause(exception);
            throw ioException;
        }
    }

    /**
     * Branches on transferSyntax. The codec paths decode into their own image and rewrap its
     * raster with imageType's color model. The fallback path allocates the destination from param
     * and the single image type, then fills it in place; param is used only there.
     */
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {

        parseHeaderIfNeeded();
        checkImageIndex(imageIndex);
        if (transferSyntax == 8196 || transferSyntax == 8199 || transferSyntax == 8205) {

            BufferedImage image = decodeJpegFrame(imageIndex);
            // RGB JPEG output is returned as decoded; every other interpretation gets the header's
            // color model wrapped around the decoded raster.
            if (this.photometricInterpretation == PI_RGB) {
                return image;
            }
            return new BufferedImage(imageType.getColorModel(), image.getRaster(), false, null);
        } else if (transferSyntax == 8225 || transferSyntax == 8224) {
            BufferedImage image = decodeJpeg2000(imageIndex);
            if (image == null) {
                // A null image from the JPEG 2000 reader is passed on as null.
                return null;
            }
            // A signed-short raster is shifted by 1 << (numberOfBits - 1) and reinterpreted as
            // unsigned, e.g. 12 bits adds 2048, so -2048..2047 becomes 0..4095. It is then wrapped
            // in a single-band raster of width x height.
            if (image.getRaster().getTransferType() == DataBuffer.TYPE_SHORT) {
                DataBufferShort buffer = (DataBufferShort) image.getRaster().getDataBuffer();
                short[] shortdata = buffer.getData();
                int size = buffer.getSize();
                int inc = 1 << numberOfBits - 1;
                for (int i = 0; i < size; i++) {
                    shortdata[i] += inc;
                }
                WritableRaster raster = Raster.createInterleavedRaster(new DataBufferUShort(shortdata, buffer.getSize()), width,
                        height, width, 1, new int[] { 0 }, new Point(0, 0));
                return new BufferedImage(imageType.getColorModel(), raster, false, null);
            } else {
                // Otherwise the decoder's own image is kept, unless its raster is compatible with
                // the header color model.
                if (imageType.getColorModel().isCompatibleRaster(image.getRaster())) {
                    return new BufferedImage(imageType.getColorModel(), image.getRaster(), false, null);
                }
                return image;
            }
        } else if (transferSyntax == 8216 || transferSyntax == 8217) {
            BufferedImage image = decodeJpegLs(imageIndex);
            return new BufferedImage(imageType.getColorModel(), image.getRaster(), false, null);
        }

        // A BufferedImage has a single tile, so tile (0,0) holds every pixel of the destination.
        BufferedImage image = ImageReader.getDestination(param, getImageTypes(imageIndex), width, height);
        DataBuffer data = image.getWritableTile(0, 0).getDataBuffer();

        try {
            this.fillBuffer(data, imageIndex);
        } catch (DicomException exception) {
            IOException ioException = new IOException();
            ioException.initCause(exception);
            throw ioException;
        }

        return image;
    }

    /**
     * Four constants count as uncompressed; every other value, unknown ones included, is treated
     * as compressed.
     */
    private boolean isCompressedTransferSyntax() {
        return !(transferSyntax == 8193 || transferSyntax == 8194
                || transferSyntax == 8195 || transferSyntax == 8227);
    }

    /**
     * Fills a destination buffer with one frame. Uncompressed frames are read from the pixel data
     * attribute at a byte offset of bytes per sample x samples x width x height x frameIndex, e.g.
     * 16-bit mono 512x512 frame 2 starts at byte 1048576. RLE frames are decoded straight into the
     * buffer, and Jpeg14Decoder output is read from offset 0. The buffer class cast in each branch
     * must match the data type chosen by buildImageType.
     */
    private void fillBuffer(DataBuffer buffer, int frameIndex) throws DicomException, IOException {
        byte[] data = null;
        int srcOffset = 0;

        if (isCompressedTransferSyntax()) {
            if (transferSyntax == 8198) {
                readRleFrame(frameIndex, buffer);
                return;
            } else if (transferSyntax == 8197) {
                data = this.decodeJpeg14(frameIndex);
                srcOffset = 0;
            }
        } else {
            data = (byte[]) (byte[]) dicomObject.get(1184);
            srcOffset = bitsAllocated / 8 * samplesPerPixel * this.width * this.height * frameIndex;
        }

        if (this.photometricInterpretation == PI_MONO1 || this.photometricInterpretation == PI_MONO2) {
            if (numberOfBits == 8) {
                byte[] buf = ((DataBufferByte) buffer).getData();
                System.arraycopy(data, srcOffset, buf, 0, Math.min(buf.length, data.length));
            } else if (numberOfBits > 8) {
                short[] shortData = ((DataBufferUShort) buffer).getData();
                // shift keeps the low numberOfBits - 8 bits of the high byte, e.g. 12 bits gives a
                // shift of 28, so the left and then right shift by 28 isolate bits 0-3. Samples
                // are little-endian, low byte first.
                int shift = 32 - (numberOfBits - 8);
                int smin = Math.min(shortData.length, data.length / 2);
                // The arithmetic right shift sign-extends from the top stored bit before the
                // offset is added. Example with 12 bits: bytes 0xFF 0x0F are -1, and adding 2048
                // gives 2047.
                if (pixelRepresentation == 1 /* signed */) {
                    int inc = 1 << numberOfBits - 1;
                    for (int i2 = 0; i2 < smin; i2++) {
                        int byte1 = (0xFF & data[srcOffset + 2 * i2]);
                        shortData[i2] = (short) ((data[srcOffset + 2 * i2 + 1] << shift >> shift << 8) + byte1 + inc);
                    }
                } else {
                    // The unsigned right shift fills with zeros instead, e.g. 12-bit bytes 0xFF
                    // 0x0F give 4095.
                    for (int i2 = 0; i2 < smin; i2++) {
                        int byte1 = (0xFF & data[srcOffset + 2 * i2]);
                        shortData[i2] = (short) ((data[srcOffset + 2 * i2 + 1] << shift >>> shift << 8) + byte1);
                    }
                }
            }

        } else if (this.photometricInterpretation == PI_RGB) {

            // Interleaved triplets are packed into opaque 0xAARRGGBB ints, e.g. bytes 10, 20, 30
            // give 0xFF0A141E.
            if (planarConfiguration == 0) {
                // rgb interleaved => pack as RGB ints
                int[] ints = ((DataBufferInt) buffer).getData();
                int smin = Math.min(data.length / 3, ints.length);
                for (int i = 0; i < ints.length; i++) {
                    int i2 = srcOffset + 3 * i;
                    ints[i] = 0xFF000000 + // alpha is always 0xFF
                            ((data[i2] & 0xFF) << 16) + ((data[i2 + 1] & 0xFF) << 8) + (data[i2 + 2] & 0xFF);

                }
            } else if (planarConfiguration == 1) {
                // planar configuration 1 leaves the buffer unfilled
            } else {
                throw new DicomException("Unknown planar configuration: " + planarConfiguration);
            }
        } else if (this.photometricInterpretation == PI_PALETTE_COLOR) {
            // Palette indices are copied unchanged; mapping them to colors is left to the image's
            // color model.
            byte[] buf = ((DataBufferByte) buffer).getData();
            System.arraycopy(data, srcOffset, buf, 0, Math.min(data.length, buf.length));
        }
    }

    /**
     * Decodes one RLE-encapsulated frame with PackBitsDecoder straight into the destination
     * buffer. RGB goes into packed ints, 8-bit mono and palette into byte banks, and 9 to 16-bit
     * mono into unsigned shorts. The frame bytes come from extractFrameBytes, so a frame split
     * over several fragments is joined first.
     */
    private void readRleFrame(int frameIndex, DataBuffer buffer) throws IOException {
        byte[] data = null;
        int bytesPerSample = this.bitsAllocated > 8 ? 2 : 1;
        int bytesPerFrame = this.width * this.height * bytesPerSample * this.samplesPerPixel;
        data = extractFrameBytes(frameIndex);
        PackBitsDecoder decoder = new PackBitsDecoder();
        decoder.setDimensions(this.width, this.height);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        if (this.photometricInterpretation == PI_RGB) {

            int[] ints = ((DataBufferInt) buffer).getData();
            decoder.decodeInts(in, ints);

        } else if (this.photometricInterpretation == PI_MONO1 || this.photometricInterpretation == PI_MONO2) {

            if (numberOfBits == 8) {
                byte[][] imageDataBanks = ((DataBufferByte) buffer).getBankData();
                decoder.decodeRows(in, imageDataBanks);
            } else if (numberOfBits > 8 && numberOfBits <= 16) {
                short[] shorts = ((DataBufferUShort) buffer).getData();
                decoder.decodeShorts(in, shorts);
            } else {
                throw new IOException("unsupported number of bits for MONOCHROME and RLE :" + (numberOfBits));
            }

        } else if (this.photometricInterpretation == PI_PALETTE_COLOR) {
            // Palette images are accepted only with exactly 8 stored bits.
            if (numberOfBits != 8) {
                throw new IOException("unsupported number of bits for MONOCHROME and RLE :" + (numberOfBits));
            }
            byte[][] imageDataBanks = ((DataBufferByte) buffer).getBankData();
            decoder.decodeRows(in, imageDataBanks);
        } else {
            throw new IOException("unsupported photometric interpreation for RLE");
        }
    }

    /**
     * Decodes one frame with an Image I/O JPEG reader. It prefers the reader class named in the
     * loop and otherwise uses the last reader the iteration returned. For signed data, each sample
     * gets 1 << (numberOfBits - 1) added, e.g. 8-bit -128 becomes 0, matching the unsigned buffers
     * used elsewhere. Any failure, including a buffer of another class than the cast expects, is
     * rethrown as an IOException, and the chosen reader is disposed afterwards.
     */
    private BufferedImage decodeJpegFrame(int frameIndex) throws IOException {
        byte[] data = null;

        data = extractFrameBytes(frameIndex);

        ImageReader jpegReader = null;
        Iterator jpegReaders = ImageIO.getImageReadersByMIMEType("image/jpeg");
        // The loop stops at the preferred class; if that class is absent, jpegReader ends as the
        // last reader found.
        while (jpegReaders.hasNext()) {
            jpegReader = (ImageReader) jpegReaders.next();
            if (jpegReader.getClass().getName().equals("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader")) {
                break;
            }
        }

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            jpegReader.setInput(new MemoryCacheImageInputStream(inputStream));
            BufferedImage image = jpegReader.read(0, jpegReader.getDefaultReadParam());

            if (pixelRepresentation == 1 /* signed */) {
                int inc = 1 << numberOfBits - 1;
                WritableRaster raster = image.getRaster();
                if (numberOfBits > 8) {
                    short[] data16 = ((DataBufferUShort) raster.getDataBuffer()).getData();
                    for (int i = 0; i < data16.length; i++) {
                        data16[i] += inc;
                    }
                } else if (numberOfBits <= 8) {
                    byte[] data8 = ((DataBufferByte) raster.getDataBuffer()).getData();
                    for (int i = 0; i < data8.length; i++) {
                        data8[i] += inc;
                    }
                }
            }

            return image;
        } catch (Throwable exception) {
            IOException ioException = new IOException("Error decoding JPEG frame: " + exception);
            ioException.initCause(exception);
            throw ioException;
        } finally {
            if (jpegReader != null) {
                jpegReader.dispose();
            }
        }

    }

    /**
     * Returns Jpeg14Decoder's byte output for the joined frame bytes; fillBuffer then unpacks it
     * like uncompressed data starting at offset 0.
     */
    private byte[] decodeJpeg14(int frameIndex) throws IOException {
        int bytesPerSample = this.bitsAllocated > 8 ? 2 : 1;
        byte[] data = new byte[this.width * this.height * bytesPerSample];
        int bytesPerFrame = this.width * this.height * bytesPerSample;
        byte[] frameBytes = extractFrameBytes(frameIndex);
        byte[] pixelData = new Jpeg14Decoder().decode(frameBytes);
        return pixelData;
    }

    /**
     * Matches the pair 0xFF 0xD9, or the reversed pair 0xD9 0xFF, either in the last two bytes or
     * one byte before the end, so a fragment ending in 0xFF 0xD9 0x00 still counts. A 2-byte
     * fragment is checked only in the 0xFF 0xD9 order, and shorter fragments never match.
     */
    private static final boolean hasJpegEoiMarker(byte[] frameFragmentBytes) {

        int fragmentLength = frameFragmentBytes.length;
        if (fragmentLength < 2) {
            return false;
        }

        if (fragmentLength == 2) {
            return (frameFragmentBytes[0] == (byte) 0xFF && frameFragmentBytes[1] == (byte) 0xD9);
        }

        byte lastByte = frameFragmentBytes[fragmentLength - 1];
        byte secondToLastByte = frameFragmentBytes[fragmentLength - 2];
        byte thirdToLastByte = frameFragmentBytes[fragmentLength - 3];

        return (secondToLastByte == (byte) 0xFF && lastByte == (byte) 0xD9)
                || (thirdToLastByte == (byte) 0xFF && secondToLastByte == (byte) 0xD9)
                || (secondToLastByte == (byte) 0xD9 && lastByte == (byte) 0xFF)
                || (thirdToLastByte == (byte) 0xD9 && secondToLastByte == (byte) 0xFF);

    }

    /**
     * Answer an array of bytes representing the bytes for a given frame in an encapsulated JPEG
     * transfer syntax stream.
     */
    private byte[] extractFrameBytes(int frameIndex) throws IOException {
        // Item 0 of the pixel data element is not counted as a fragment, e.g. a size of 4 means
        // three fragments at items 1 to 3.
        int numberOfFragments = dicomObject.getSize(1184) - 1;
        byte[] data = null;

        // Each frame needs at least one fragment, so three fragments allow frame indexes 0 to 2
        // only.
        if (frameIndex > numberOfFragments - 1) {
            throw new IOException("error decoding JPEG encapsulated stream: number of fragments  "
                    + (numberOfFragments) + " < specified frame " + frameIndex);
        }

        // If there is only one fragment per frame, we can take the easy path and just extract the specified fragment
        if (this.numberOfFrames == numberOfFragments) {
            return (byte[]) (byte[]) dicomObject.get(1184, frameIndex + 1);
        }

        // Otherwise the fragments of a frame are collected until one of them ends with a JPEG EOI marker.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        // Counts the EOI-terminated frames seen so far. Fragments are appended only while it
        // equals frameIndex, and the loop ends once that frame's last fragment has been written.
        // Example: fragments A, B (EOI) and C (EOI) with frameIndex 1 skip A and B and return C. A
        // frame whose fragments lack an EOI marker collects every remaining fragment.
        int currentFrame = 0;
        for (int currentFragment = 1; currentFragment <= numberOfFragments; currentFragment++) {
            byte[] fragmentBytes = (byte[]) (byte[]) dicomObject.get(1184, currentFragment);
            if (currentFrame == frameIndex) {
                bytesOut.write(fragmentBytes);
            }
            if (hasJpegEoiMarker(fragmentBytes)) {
                currentFrame++;
            }
            if (currentFrame > frameIndex) {
                break;
            }

        }
        bytesOut.close();
        data = bytesOut.toByteArray();
        return data;
    }

    /**
     * Creates the JPEG 2000 reader and its provider by reflection from class names, so that
     * library is needed only at run time. The reader is constructed directly rather than looked up
     * through the ImageIO registry. A loading or construction failure becomes an IOException
     * before decoding starts, a decode failure is wrapped the same way, and the reader is disposed
     * afterwards.
     */
    private BufferedImage decodeJpeg2000(int frameIndex) throws IOException {
        byte[] frameBytes = extractFrameBytes(frameIndex);
        ImageReader imageReader = null;
        try {
            Class spiClass = Class.forName("com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLibSpi");
            Object spi = spiClass.newInstance();
            Class readerClass = Class.forName("com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLib");
            Constructor readerConstructor = readerClass.getConstructor(new Class[] { ImageReaderSpi.class });
            imageReader = (ImageReader) readerConstructor.newInstance(new Object[] { spi });
        } catch (Exception exception) {
            IOException ioException = new IOException("Error creating JAI Image IO JPEG2000 Reader:" + exception);
            ioException.initCause(exception);
            throw ioException;
        }

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
            imageReader.setInput(new MemoryCacheImageInputStream(inputStream));
            BufferedImage image = imageReader.read(0, imageReader.getDefaultReadParam());
            return image;
        } catch (Throwable exception) {
            IOException ioException = new IOException("Error decoding JPEG 2000 frame: " + exception);
            ioException.initCause(exception);
            throw ioException;
        } finally {
            imageReader.dispose();
        }

    }

    /**
     * Uses the last reader ImageIO returns for the jls suffix. With none registered, imageReader
     * stays null, and the resulting failure inside the try is rethrown as an IOException.
     */
    private BufferedImage decodeJpegLs(int frameIndex) throws IOException {
        byte[] frameBytes = extractFrameBytes(frameIndex);
        String[] mimeTypes = ImageIO.getReaderMIMETypes();

        ImageReader imageReader = null;
        Iterator iterator = ImageIO.getImageReadersBySuffix("jls");
        while (iterator.hasNext()) {
            imageReader = (ImageReader) iterator.next();
        }

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
            imageReader.setInput(new MemoryCacheImageInputStream(inputStream));
            BufferedImage image = imageReader.read(0, imageReader.getDefaultReadParam());
            return image;
        } catch (Throwable exception) {
            IOException ioException = new IOException("Error decoding JPEG-LS frame: " + exception);
            ioException.initCause(exception);
            throw ioException;
        } finally {
            if (imageReader != null) {
                imageReader.dispose();
            }
        }

    }

    /**
     * Builds a window lookup table of 2^bits entries mapping stored values to 8-bit gray. Values
     * below center - width/2 map to 0, values up to center + width/2 ramp linearly, values above
     * map to 255, and invert flips all three. Example: bits 8, width 100 and center 128 give min
     * 78 and max 178, and entry 128 is 50*255/100 = 127. Both bounds are clamped to the table.
     * When min equals max, e.g. width 1, the ramp loop is empty and no division runs.
     */
    public static byte[] createLUT(int bits, int width, int center, boolean invert) {
        byte[] lut = new byte[1 << bits];
        int min = Math.min(Math.max(center - width / 2, 0), lut.length);
        int max = Math.min(center + width / 2, lut.length);
        int i;
        for (i = 0; i < min; ++i) {
            if (!invert) {
                lut[i] = (byte) 0;
            } else {
                lut[i] = (byte) 0xff;
            }
        }
        for (; i < max; ++i) {
            if (!invert) {
                lut[i] = (byte) ((i - min) * 255 / (max - min));
            } else {
                lut[i] = (byte) ((max - i) * 255 / (max - min));
            }
        }
        for (; i < lut.length; ++i) {
            if (!invert) {
                lut[i] = (byte) 0xff;
            } else {
                lut[i] = (byte) 0;
            }
        }
        return lut;
    }

    /**
     * Presents an ImageInputStream as an InputStream by forwarding the three read methods. close
     * is inherited from InputStream and does not close the wrapped stream, so that stream stays
     * with the caller of setInput.
     */
    class ImageInputStreamAdapter extends InputStream {

        ImageInputStream stream;

        ImageInputStreamAdapter(ImageInputStream stream) {
            this.stream = stream;
        }

        public int read() throws IOException {
            // ImageInputStream.read returns -1 at end of stream, as the InputStream contract
            // requires.
            return stream.read();
        }

        public int read(byte[] b) throws IOException {
            return stream.read(b);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

    }
}
