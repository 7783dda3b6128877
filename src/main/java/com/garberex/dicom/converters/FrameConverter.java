/*
 * Re-encodes the pixel data of a DICOM stream frame by frame and copies everything else to the
 * output. transform runs a DicomReader over the input with a PixelHandler registered on the Pixel
 * Data tag. When that element's header arrives, the handler gets the target transfer syntax, pixel
 * data length and VR type from the FrameConverterOp. It then writes the modified dataset and a new
 * pixel data header, reads, converts and writes each frame, and rewrites the elements that follow.
 * Frame offsets and lengths are kept in fields that transform turns into a FrameConverterResult,
 * and observers are told about each stage.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DDictEntry;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.DicomWriter;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.MultiVRInputStream;
import com.garberex.dicom.MultiVROutputStream;
import com.garberex.dicom.OffsetOutputStream;
import com.garberex.dicom.TagRead2Listener;
import com.garberex.dicom.TagReadEvent;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.VR;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameConverter extends Observable {

    private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
            FrameConverter.class);

    /**
     * Supplies the target syntax, pixel data length and VR type, the modified dataset and each
     * converted frame; the converter itself only orders the reads and writes around it.
     */
    private FrameConverterOp frameConverterOp;

    private TransferSyntaxUID newTransferSyntaxUID;
    /**
     * Set by PixelHandler before any pixel data is written; 0xFFFFFFFFL means undefined length and
     * turns off the check that compares it with the bytes actually written.
     */
    private long newPixelDataLength;
    private int newPixelDataType;
    /**
     * Length from the source element header; 0xFFFFFFFFL marks undefined length, and then the
     * calculated-length check and the trailing skip are bypassed.
     */
    private long sourcePixelDataLength;

    private InputStream in;
    /**
     * Wraps the caller's stream so each frame's output position can be read; every write, by
     * DicomWriter or MultiVROutputStream, goes through it and advances the same offset.
     */
    private OffsetOutputStream offsetOut;

    /**
     * Filled by processPixelData with one entry per frame: the output position of the frame's
     * first data byte and its converted length; transform reads them after the reader returns.
     */
    private long[] frameOffsets;
    private long[] frameLengths;

    /**
     * A copy-on-write list lets observers be added or removed, even from inside a callback,
     * without disturbing an iteration in progress.
     */
    private List<FrameConverterObserver> frameConverterObserverList = new CopyOnWriteArrayList<FrameConverterObserver>();

    public FrameConverter(FrameConverterOp frameConverterOp) {
        this.frameConverterOp = frameConverterOp;
    }

    public void addFrameConverterObserver(
            FrameConverterObserver frameConverterObserver) {

        frameConverterObserverList.add(frameConverterObserver);

    }

    public void removeFrameConverterObserver(
            FrameConverterObserver frameConverterObserver) {

        frameConverterObserverList.remove(frameConverterObserver);

    }

    private void fireBeforePixelDataRead(DicomObject dcm) {
        for (FrameConverterObserver frameConverterObserver : frameConverterObserverList) {
            frameConverterObserver.beforePixelDataRead(dcm);
        }
    }

    private void fireBeforePixelDataWritten(DicomObject dcm) {
        for (FrameConverterObserver frameConverterObserver : frameConverterObserverList) {
            frameConverterObserver.beforePixelDataWritten(dcm);
        }
    }

    private void fireFrameWritten(Integer frameIndex,
            FrameConverterResult.FrameResult frameResult) {
        for (FrameConverterObserver frameConverterObserver : frameConverterObserverList) {
            frameConverterObserver.frameWritten(frameIndex, frameResult);
        }
    }

    private void fireConversionCompleted() {

        for (FrameConverterObserver frameConverterObserver : frameConverterObserverList) {
            frameConverterObserver.conversionCompleted();
        }

    }

    /**
     * The streams are stored in fields because the listener runs inside dicomReader.read and
     * reaches them from there; the whole conversion, trailing elements included, happens during
     * that call. Each call replaces the shared fields, so one instance converts one stream at a
     * time.
     */
    public FrameConverterResult transform(InputStream in, OutputStream out)
            throws IOException, DicomException {

        this.in = in;
        this.offsetOut = new OffsetOutputStream(out);

        DicomReader dicomReader = new DicomReader();

        // listen for the Pixel Data tag (7FE0,0010)
        dicomReader.addTagReadListener(new PixelHandler(),
                0x7FE00010);

        dicomReader.read(in);

        // Pairs each frame's output offset with its converted length, in frame order.
        FrameConverterResult.FrameResult[] frameResults = new FrameConverterResult.FrameResult[frameOffsets.length];

        for (int i = 0; i < frameResults.length; i++) {
            frameResults[i] = new FrameConverterResult.FrameResult(frameOffsets[i], frameLengths[i]);
        }

        return new FrameConverterResult(frameResults);
    }

    /**
     * Writes the dataset as changed by the op with the target transfer syntax, and includes file
     * meta information only when the object has it; these bytes move offsetOut forward, so frame
     * offsets count them.
     */
    private void writeModifiedDicomObject(DicomObject dicomObject)
            throws DicomException, IOException {

        DicomWriter dicomWriter = new DicomWriter();

        dicomWriter.write(dicomObject, offsetOut,
                dicomObject.getFileMetaInformation() != null, newTransferSyntaxUID.getConstant(),
                false, false);

    }

    /*
     * Converts the top level pixel data once its header has been read.
     */
    class PixelHandler implements TagRead2Listener {

        /**
         * Runs once the reader has parsed a Pixel Data header but not its value, so the value
         * bytes are still unread on the event's input stream and can be consumed frame by frame.
         * Checked exceptions are wrapped in RuntimeException because this callback declares none.
         */
        @Override
        public void afterHeader(TagReadEvent e) {

            // Pixel Data inside a nested object (one with a parent) is not converted; only the
            // top-level element is.
            if (e.getDicomObject().getParent() != null) {
                e.setDataReadStatus(0);
                return;
            }

            e.setDataReadStatus(3);
            // Observers see the source object before anything is written for the pixel data.
            fireBeforePixelDataRead(e.getDicomObject());

            ImageInfo imageInfo;
            try {
                // The source transfer syntax is read from the file meta information, so a dataset
                // without it cannot be converted.
                if (e.getDicomObject().getFileMetaInformation() == null) {
                    throw new DicomException(
                            "Missing file meta information in source dataset");
                }

                // Number of Frames defaults to 1 and Planar Configuration to null when absent; the
                // source VR type of the pixel data is kept so the op can use it per frame.
                DicomObject dcm = e.getDicomObject();

                // (0002,0010) transfer syntax, (0028,0008) frames, (0028,0010) rows,
                // (0028,0011) columns, (0028,0004) photometric interpretation,
                // (0028,0002) samples per pixel, (0028,0100) bits allocated,
                // (0028,0006) planar configuration
                imageInfo = new ImageInfo((TransferSyntaxUID) UID
                        .getUIDEntry(dcm.getFileMetaInformation().getString(
                                0x00020010, 0)),
                        dcm.getSize(0x00280008) > 0 ? dcm.getInteger(
                                0x00280008, 0) : 1, dcm.getInteger(
                                0x00280010, 0), dcm.getInteger(0x00280011, 0),
                        dcm.getString(0x00280004, 0), dcm
                                .getInteger(0x00280002, 0), dcm
                                .getInteger(0x00280100, 0), dcm
                                .getSize(0x00280006) > 0 ? dcm
                                .getInteger(0x00280006, 0) : null,
                        e.getVRType());

                // The target syntax is fixed here and used by every later write: the dataset, the
                // implicit or explicit pixel data header, and the trailing elements.
                newTransferSyntaxUID = frameConverterOp
                        .getConvertedTransferSyntax(e.getDicomObject());

                // Length and VR type for the new header come from the source element's length and
                // VR before any frame is read, because the header is written first.
                newPixelDataLength = frameConverterOp
                        .getConvertedPixelDataLength(e.getDicomObject(),
                                e.getLengthAsLong(), e.getVRType());

                newPixelDataType = frameConverterOp.getConvertedPixelDataType(
                        e.getDicomObject(), e.getLengthAsLong(), e.getVRType());

            } catch (DicomException ex) {
                throw new RuntimeException(ex);
            } catch (UnknownUIDException ex) {
                throw new RuntimeException(ex);
            }

            DicomObject dicomObject = null;

            try {
                // Whatever object the op returns is the one written as the dataset.
                dicomObject = frameConverterOp.modifyDicomObject(e
                        .getDicomObject());

            } catch (DicomException ex) {
                throw new RuntimeException(ex);
            }

            // Writes through offsetOut, so its bytes count toward the same offsets as the dataset
            // writer's.
            MultiVROutputStream multiVROutputStream = new MultiVROutputStream(
                    offsetOut);

            // set transfer syntax for the output stream
            multiVROutputStream.setTransferSyntax(newTransferSyntaxUID
                    .getConstant());

            try {
                // write the dcm object without the pixel data
                // needed to calculate offsets of pixeldata
                writeModifiedDicomObject(dicomObject);

                // Observers see the modified dataset after it is written and before the pixel data
                // header.
                fireBeforePixelDataWritten(dicomObject);

                writePixelDataHeader(multiVROutputStream, newPixelDataLength,
                        newPixelDataType);

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            try {
                log.debug("pixel data length: " + e.getLengthAsLong());

                // Kept in a field for processPixelData, which compares it with the frame sizes and
                // skips any surplus bytes.
                sourcePixelDataLength = e.getLengthAsLong();

                long bytesWritten = processPixelData(imageInfo,
                        (MultiVRInputStream) e.getInputStream(),
                        multiVROutputStream);

                // A defined length in the header must equal the bytes produced, pad byte included:
                // a stated 1,000 matches 999 frame bytes plus one pad. Undefined length is not
                // checked.
                if (newPixelDataLength != 0xFFFFFFFFL) {

                    if (newPixelDataLength != bytesWritten) {
                        throw new RuntimeException(
                                "Error in frame conversion: specified pixeldata length: "
                                        + newPixelDataLength
                                        + " but actually written "
                                        + bytesWritten);
                    }
                }

                // Elements after the pixel data are still unread on the same input stream; they
                // are re-encoded with the target syntax.
                processAfterPixelData(
                        (MultiVRInputStream) e.getInputStream(),
                        multiVROutputStream, imageInfo.getTransferSyntaxUID());

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // Fired only after the trailing elements have been written.
            fireConversionCompleted();
        }

        @Override
        public void afterData(TagReadEvent e) {
            log.debug("afterData: " + e);
        }

    }

    /**
     * Writes tag (7FE0,0010), then either a 4-byte length (implicit) or the VR name, two zero
     * bytes and a 4-byte length (explicit). The int cast keeps the low 32 bits, so 0xFFFFFFFFL is
     * written as the all-ones undefined length.
     */
    private void writePixelDataHeader(
            MultiVROutputStream vrOutputStream, long length, int vrType)
            throws IOException {

        DDictEntry pixelDataDDictEntry = DDict.getEntry(0x7FE00010);

        vrOutputStream.writeInt16(pixelDataDDictEntry.getGroup());
        vrOutputStream.writeInt16(pixelDataDDictEntry.getElement());

        if (isImplicit(newTransferSyntaxUID)) {
            // write length as 4 bytes
            vrOutputStream.writeInt32((int) length);
        } else {
            // get the type description
            String typeDesc = DDict.getTypeName(vrType);
            vrOutputStream.writeString(typeDesc);
            vrOutputStream.write(new byte[] { 0, 0 });
            vrOutputStream.writeInt32((int) length);
        }
    }

    /*
     * process the pixel data
     */
    private long processPixelData(ImageInfo imageInfo,
            MultiVRInputStream multiVRInputStream,
            MultiVROutputStream multiVROutputStream) throws DicomException,
            IOException {

        // Native frames are contiguous blocks of fixed size, so this size drives reading, the
        // length check and the trailing skip. Example: 512 rows, 512 columns, 16 bits allocated
        // and 1 sample give 4,194,304 bits, or 524,288 bytes per frame.
        long frameSizeBits = getFrameSizeBits(imageInfo);

        // A frame that does not fill whole bytes cannot be cut into byte arrays; 3 x 3 pixels at 1
        // bit give 9 bits and are rejected.
        if ((frameSizeBits % 8) > 0) {
            throw new DicomException(
                    "frame size (rows * columns * bitsAllocated * samplesPerPixel )"
                            + "must be byte aligned");
        }

        long frameSize = frameSizeBits / 8;

        if (imageInfo.getFrames() < 0) {
            throw new DicomException("invalid number of frames: "
                    + imageInfo.getFrames());
        }

        // Integer times long is computed as long, so many large frames do not overflow int.
        long calculatedLength = imageInfo.getFrames() * frameSize;

        log.debug("frameSize: " + frameSize + "calculated length: "
                + calculatedLength);

        boolean sourceEncapsulated = imageInfo.getTransferSyntaxUID()
                .isEncapsulated();

        // Checked only for native sources with a defined length. Two frames of 524,288 bytes need
        // 1,048,576 bytes, and a shorter element is rejected before reading.
        if (!sourceEncapsulated && sourcePixelDataLength != 0xFFFFFFFFL
                && calculatedLength > sourcePixelDataLength) {
            throw new DicomException("calculated pixel data length "
                    + calculatedLength + " exceeds pixel data length "
                    + sourcePixelDataLength);
        }

        frameOffsets = new long[imageInfo.getFrames()];
        frameLengths = new long[imageInfo.getFrames()];

        // Native frames reuse one buffer of frameSize bytes, which fits in int because
        // getFrameSizeBits caps the bits at 8 * Integer.MAX_VALUE; encapsulated sources pass null.
        byte[] frame = sourceEncapsulated ? null : new byte[(int) frameSize];
        long i = 0;

        long bytesWritten = 0;

        // Encapsulated output starts with an empty Basic Offset Table item of 8 bytes, which is
        // counted in bytesWritten.
        if (newTransferSyntaxUID.isEncapsulated()) {
            bytesWritten += writeEmptyBasicOffsetTable(multiVROutputStream);
        }

        // The reader is chosen by the source syntax; the writer's layout is chosen by the target
        // syntax.
        FrameReader frameReader = imageInfo.getTransferSyntaxUID()
                .isEncapsulated() ? new EncapsulatedFrameReader(
                multiVRInputStream, imageInfo.getTransferSyntaxUID())
                : new NativeFrameReader(multiVRInputStream);

        while (i < imageInfo.getFrames()) {
            frame = frameReader.readFrame(imageInfo.getTransferSyntaxUID()
                    .isEncapsulated() ? null : frame);

            // The converted frame may differ in size from the source frame; only its own length is
            // recorded.
            byte[] convertedFrame = frameConverterOp.convert(frame, imageInfo);

            // Observers get frameWritten only for encapsulated output.
            if (newTransferSyntaxUID.isEncapsulated()) {
                // Taken before the item is written; the +8 skips the item tag and length, so the
                // offset points at the first frame byte.
                frameOffsets[(int) i] = offsetOut.getOffset() + 8;
                frameLengths[(int) i] = convertedFrame.length;
                bytesWritten += writeEncapsulatedFrame(multiVROutputStream,
                        convertedFrame);

                // notify observers
                fireFrameWritten(
                        (int) i,
                        new FrameConverterResult.FrameResult(frameOffsets[(int) i],
                                frameLengths[(int) i]));

            } else {
                // For native output the current position is the frame's start, because frames
                // follow each other directly.
                frameOffsets[(int) i] = offsetOut.getOffset();
                frameLengths[(int) i] = convertedFrame.length;
                bytesWritten += this.writeUnencapsulatedFrame(
                        multiVROutputStream, convertedFrame);
            }

            i++;
        }

        frameReader.close();

        // Native, defined-length source data may hold more than the frames and their pad byte.
        // Those bytes are consumed so the following elements are read from the right position.
        if (!sourceEncapsulated && sourcePixelDataLength != 0xFFFFFFFFL) {
            // Example: a 1,048,676-byte element holding 2 frames of 524,288 bytes (1,048,576,
            // even, so no pad) leaves 100 bytes to skip.
            multiVRInputStream.skipBytes(sourcePixelDataLength - calculatedLength
                    - calculatedLength % 2);
        }

        if (newTransferSyntaxUID.isEncapsulated()) {
            // Undefined-length encapsulated data ends with an 8-byte sequence delimitation item.
            bytesWritten += this.writeSequenceDelimiterItem(multiVROutputStream);
        } else {
            /* word alignment */
            if ((bytesWritten % 2) > 0) {
                // Odd native output, such as 3 frames of 333 bytes = 999, gets one zero byte to
                // reach 1,000.
                multiVROutputStream.write(0x00);
                bytesWritten++;
            }
        }

        return bytesWritten;
    }

    /**
     * Multiplies the four factors with an overflow guard: before each step, bits must not exceed
     * maxBits / factor, so the product stays within 8 * Integer.MAX_VALUE and the byte size fits
     * in int. A negative factor is rejected, and a zero factor yields 0 bits.
     */
    private static long getFrameSizeBits(ImageInfo imageInfo)
            throws DicomException {
        long maxBits = 8L * Integer.MAX_VALUE;
        long bits = 1;
        Integer[] factors = { imageInfo.getRows(), imageInfo.getColumns(),
                imageInfo.getBitsAllocated(), imageInfo.getSamplesPerPixel() };
        for (Integer factor : factors) {
            if (factor < 0 || (factor != 0 && bits > maxBits / factor)) {
                throw new DicomException(
                        "invalid frame size (rows * columns * bitsAllocated * samplesPerPixel)");
            }
            bits *= factor;
        }
        return bits;
    }

    /**
     * Asks the op for the target syntax and reports whether it is encapsulated.
     */
    private boolean isEncapsulatedConversion(
            FrameConverterOp frameConverterOp, DicomObject dcm)
            throws DicomException {
        return frameConverterOp.getConvertedTransferSyntax(dcm)
                .isEncapsulated();
    }

    /**
     * Returns the raw frame length without padding; the single pad byte for native output is added
     * once, after the last frame.
     */
    private long writeUnencapsulatedFrame(
            MultiVROutputStream multiVROutputStream, byte[] frame)
            throws IOException {
        multiVROutputStream.write(frame);

        return frame.length;
    }

    /**
     * Writes an item (FFFE,E000) with a 32-bit length followed by the data, padded with a zero
     * byte to an even length. It returns the item length plus 8.
     */
    private long writeEncapsulatedFrame(
            MultiVROutputStream multiVROutputStream, byte[] frame)
            throws IOException {

        // Example: a 1,001-byte frame gets padding 1, a length field of 1,002 and a return value
        // of 1,010.
        int padding = frame.length % 2;
        multiVROutputStream.writeInt16(VR.ITEM_TAG_GROUP);
        multiVROutputStream.writeInt16(VR.ITEM_TAG_ELEMENT);
        multiVROutputStream.writeInt32(frame.length + padding);
        multiVROutputStream.write(frame);
        if (padding > 0) {
            multiVROutputStream.write(0x00);
        }

        return frame.length + padding + 8;
    }

    /**
     * The zero-length first item leaves the offset table empty; frame positions are reported
     * through FrameConverterResult.
     */
    private long writeEmptyBasicOffsetTable(
            MultiVROutputStream multiVROutputStream) throws IOException {
        multiVROutputStream.writeInt16(VR.ITEM_TAG_GROUP);
        multiVROutputStream.writeInt16(VR.ITEM_TAG_ELEMENT);
        multiVROutputStream.writeInt32(0);

        return 8;
    }

    /**
     * The delimiter tag is followed by a zero length and nothing else.
     */
    private long writeSequenceDelimiterItem(
            MultiVROutputStream multiVROutputStream) throws IOException {
        multiVROutputStream.writeInt16(VR.SEQDELIM_TAG_GROUP);
        multiVROutputStream.writeInt16(VR.SEQDELIM_TAG_ELEMENT);
        multiVROutputStream.writeInt32(0);

        return 8;
    }

    /**
     * Reads everything after the pixel data into a new object using the source syntax, then writes
     * it with the target syntax and without file meta information, directly after the pixel data.
     */
    private void processAfterPixelData(MultiVRInputStream multiVRInputStream,
            MultiVROutputStream multiVROutputStream,
            TransferSyntaxUID sourceTransferSyntaxUID) throws IOException,
            DicomException {

        DicomReader dicomReader = new DicomReader();

        DicomObject dcm = dicomReader.read(multiVRInputStream,
                sourceTransferSyntaxUID.getConstant(), false);

        DicomWriter dicomWriter = new DicomWriter();

        dicomWriter.write(dcm, multiVROutputStream, false,
                newTransferSyntaxUID.getConstant(), false, false);

    }

    /**
     * Only these two syntaxes get the implicit header; any other target gets the explicit form.
     * Matching is by reference to the TransferSyntax constants.
     */
    private static final boolean isImplicit(TransferSyntaxUID transferSyntaxUID) {
        return transferSyntaxUID == TransferSyntax.ImplicitVRLittleEndianUID
                || transferSyntaxUID == TransferSyntax.GEPrivateUID;
    }

}
