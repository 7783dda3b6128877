package com.garberex.dicom.codec;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.codec.jpeg.Jpeg14Encoder;
import com.garberex.codec.rle.Rle;
import com.garberex.dicom.ByteArray;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.log.JdtLogger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>Compression</code> class compresses and decompresses the pixel data of a DicomObject.
 * Usage:
 * 1. construct a new instance of the class or use the static methods
 * 2. use setDicomObject (or the constructor) to set the dicom object
 * 3. call compress or decompress
 * 4. use getDicomObject to obtain the (de)compressed dicom object
 */


public class Compression {

    // fields
    // --------------------------------------------------------------------------------

    /**
     * The DicomObject to (de)compress.
     */
    DicomObject dcm;

    protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(Compression.class);


    private static final String MONOCHROME1 = "MONOCHROME1";
    private static final String MONOCHROME2 = "MONOCHROME2";
    private static final String RGB = "RGB";

    /**
     * A possible planar configuration for compression.
     */
    public static final int COLORBYPIXEL = 0;

    /**
     * A possible planar configuration for compression.
     */
    public static final int COLORBYPLANE = 1;

    // constructors
    // ----------------------------------------------------------------------

    /**
     * Constructs a default <code>Compression</code>.
     */
    public Compression() {
        super();
        dcm = null;
    }

    /**
     * Constructs a <code>Compression</code> with a <code>DicomObject</code>.
     *
     * @param d The <code>DicomObject</code> to (de)compress.
     */
    public Compression(DicomObject d) throws DicomException {
        super();
        setDicomObject(d);
    }

    // instance methods
    // ---------------------------------------------------------------------

    /**
     * Decompresses a DicomObject. The DicomObject to decompress should be set using setDicomObject.
     * This method expects a DicomObject with one or more encapsulated frames, preceded by an offset table.
     * The DicomObject should have a FileMetaInformation with information about the TransferSyntax.
     * The transfer syntax of the resulting DicomObject will change to an uncompressed transfer syntax.
     *
     * @throws DicomException when an error occurs during decompressing.
     * @throws IOException    when a frame cannot be decoded.
     */
    public void decompress() throws DicomException, IOException {
        if (dcm == null) throw new DicomException("Use setDicomObject first to specify a DicomObject");
        int encoding;

        try {
            DicomObject metainfo = dcm.getFileMetaInformation();
            if (metainfo == null) throw new DicomException("no file meta information");
            encoding = UID.getUIDEntry(metainfo.getS(0x00020010)).getConstant(); // Transfer Syntax UID
        } catch (UnknownUIDException e) {
            throw new DicomException("Decompression not possible: " + e.getMessage());
        } catch (Exception e) {
            throw new DicomException("Decompression not possible: no transfersyntax found");
        }
        if (encoding != TransferSyntax.JPEGBaseline && encoding != TransferSyntax.JPEGLossless && encoding != TransferSyntax.RLELossless)
            throw new DicomException("unsupported transfer syntax for decompression");

        int w = dcm.getI(0x00280011); // Columns
        int h = dcm.getI(0x00280010); // Rows
        int frameCount = dcm.getSize(0x7FE00010) - 1; // Pixel Data

        ByteArrayOutputStream frames = new ByteArrayOutputStream();

        // get rid of the offset table
        dcm.deleteItem(0x7FE00010, 0);

        // add for each frame the frame
        for (int i = 0; i < frameCount; i++) {
            ByteArray byteArray = (ByteArray) dcm.deleteItem(0x7FE00010, 0);
            if (byteArray.arrays() > 1)
                throw new DicomException("Decompression not possible, frame > 2GB");

            byte[] frame = decompressFrame(encoding, byteArray.getArray(0), w, h);
            frames.write(frame);
        }
        dcm.set(0x7FE00010, frames.toByteArray());

        // the AWT decoder gives colour baseline frames as interleaved RGB
        if (encoding == TransferSyntax.JPEGBaseline && dcm.getI(0x00280002) == 3) {
            dcm.set(0x00280004, "RGB");
            dcm.set(0x00280006, new Integer(0));
        }

        // set the new transfersyntax
        try {
            dcm.getFileMetaInformation().set(0x00020010, UID.getUIDEntry(TransferSyntax.ExplicitVRLittleEndian).getValue());
        } catch (IllegalValueException e) {
        }
    }

    /**
     * Decompresses a frame.
     * Supported encodings are lossless JPEG (8197), run length (8198) and JPEG images
     * decodable by the AWT toolkit (8196).
     *
     * @param encoding the transfer syntax constant of the frame.
     * @throws DicomException      when an error occurs during decompressing.
     * @throws java.io.IOException when the frame cannot be decoded.
     */
    public static byte[] decompressFrame(int encoding, byte[] frame, int w, int h) throws DicomException, IOException {
        byte[] temp;

        if (encoding == TransferSyntax.JPEGLossless) {
            // create a new jpeg decoder and decode the byte array
            Jpeg14Decoder decoder = new Jpeg14Decoder();
            return decoder.decode(frame);

        } else if (encoding == TransferSyntax.RLELossless) {
            ByteArrayInputStream frameStream = new ByteArrayInputStream(frame);
            Rle rle = new Rle();
            rle.setDimension(w, h);
            return rle.read(frameStream); // returns the uncompressed frame.

        } else if (encoding == TransferSyntax.JPEGBaseline) {
            Image image = Toolkit.getDefaultToolkit().createImage(frame);
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, false);
            try {
                grabber.grabPixels();
            } catch (InterruptedException ie) {
                Jdt.getJdtLoggerFactory().
                        getJdtLogger(Compression.class).error("", ie);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while grabbing pixels");
            }

            try {
                temp = (byte[]) grabber.getPixels();
            } catch (ClassCastException e) {
                temp = intArrayToByteArray((int[]) grabber.getPixels());
            }
            return temp;
        } else {
            throw new DicomException("unsupported transfer syntax for decompression");
        }
    }


    private static byte[] intArrayToByteArray(int[] pixels) {
        byte[] bytes = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bytes[3 * i] = (byte) ((pixels[i] & 0xFF0000)>>16);
            bytes[3 * i + 1] = (byte) ((pixels[i] & 0xFF00)>>8);
            bytes[3 * i + 2] = (byte) (pixels[i] & 0xFF);
        }
        return bytes;
    }

    /**
     * Compresses a DicomObject. The DicomObject to compress should be set using setDicomObject.
     * This method expects a DicomObject with one or more frames and one photometric interpretation of:
     * <ul>
     * <li>MONOCHROME1</li>
     * <li>MONOCHROME2</li>
     * <li>RGB</li>
     * </ul>
     * The DicomObject must not already have a compressed transfer syntax.
     * <br> If the DicomObject contains more than one frame, it will be compressed in multiple encapsulated frames.
     * <br> <br>
     * The only supported algorithm is JPEG lossless (transfer syntax constant 8197).
     * The transfer syntax of the result will change to the algorithm used.
     * Don't change the length of the pixeldata tag in the dicomobject after compression or unpredicted results can occur!
     *
     * @throws DicomException      when an error occurs during compressing.
     * @throws java.io.IOException when a frame cannot be encoded.
     */

    public void compress(int ts) throws IOException, DicomException {
        if (dcm == null) throw new DicomException("Use setDicomObject first to specify a DicomObject");

        // permit only compression to jpeg lossless
        if (ts != TransferSyntax.JPEGLossless)
            throw new DicomException("unsupported transfer syntax for compression");

        // get the transfersyntax
        int encoding;
        try {
            DicomObject metainfo = dcm.getFileMetaInformation();
            if (metainfo == null) {
                encoding = TransferSyntax.ImplicitVRLittleEndian;
            } else {
                if (metainfo.getSize(0x00020010) > 0)
                    encoding = UID.getUIDEntry(metainfo.getS(0x00020010)).getConstant();
                else encoding = TransferSyntax.ImplicitVRLittleEndian;
            }
        } catch (UnknownUIDException e) {
            throw new DicomException("Decompression not possible: " + e.getMessage());
        }

        // check if the dicomobject to compress is not compressed yet
        if (encoding != TransferSyntax.ExplicitVRBigEndian && encoding != TransferSyntax.ExplicitVRLittleEndian && encoding != TransferSyntax.ImplicitVRLittleEndian)
            throw new DicomException("associated DicomObject already has a compressed transfer syntax");

        // get some information
        int w = dcm.getI(0x00280011); // Columns
        int h = dcm.getI(0x00280010); // Rows
        int frames = 1;
        if (dcm.getSize(0x00280008) > 0) // Number of Frames
            frames = dcm.getI(0x00280008);

        byte[] pixeldata = (byte[]) dcm.get(0x7FE00010);
        int bitsAllocated = dcm.getI(0x00280100); // Bits Allocated
        String photometricInterpretation = (String) dcm.get(0x00280004); // Photometric Interpretation

        // check the photometric interpretation
        // only MONOCHROME1, MONOCHROME2 and RGB are permitted
        if (photometricInterpretation == null)
            throw new DicomException("photometric interpretation tag missing");
        photometricInterpretation = photometricInterpretation.trim();
        if (!photometricInterpretation.equals(MONOCHROME1) && !photometricInterpretation.equals(MONOCHROME2) && !photometricInterpretation.equals(RGB))
            throw new DicomException("unsupported photometric interpretation: " + photometricInterpretation);

        // check the planar configuration
        int planarConfiguration = 0;
        if (photometricInterpretation.equals(RGB)) {
            Integer planarConfigValue = (Integer) dcm.get(0x00280006); // Planar Configuration
            if (planarConfigValue == null)
                throw new DicomException("planar configuration tag missing for RGB image");
            planarConfiguration = planarConfigValue.intValue();
            if (planarConfiguration < 0 || planarConfiguration > 1)
                throw new DicomException("illegal planar configuration tag: " + planarConfiguration);
        }

        // every frame is encoded before the object changes, so a failure leaves it as it was
        List<byte[]> encoded = new ArrayList<>();

        // encode a single frame
        if (frames == 1) {
            encoded.add(compressJPEGLosslessFrame(photometricInterpretation, planarConfiguration, bitsAllocated, pixeldata, w, h));

            // for each frame encode and add the frame
        } else {
            byte[] frame;
            if (bitsAllocated == 8)
                frame = new byte[photometricInterpretation.equals(RGB) ? w * h * 3 : w * h];
            else if (bitsAllocated == 16)
                frame = new byte[w * h * 2];
            else if (bitsAllocated == 24)
                frame = new byte[w * h * 3];
            else
                throw new DicomException("unsupported value for Bits Allocated: " + bitsAllocated + " (should be 8,16 or 24)");

            for (int i = 0; i < frames; i++) {
                System.arraycopy(pixeldata, i * frame.length, frame, 0, frame.length);
                encoded.add(compressJPEGLosslessFrame(photometricInterpretation, planarConfiguration, bitsAllocated, frame, w, h));
            }
        }

        // set the planarconfiguration to colorbypixel
        if (photometricInterpretation.equals(RGB))
            dcm.set(0x00280006, new Integer(0));
        // get rid of the old pixel data
        dcm.deleteItem(0x7FE00010, 0);
        // add a empty offset table and the frames
        dcm.set(0x7FE00010, new byte[0], 0);
        for (byte[] frame : encoded)
            dcm.append(0x7FE00010, frame);

        // set the new transfersyntax
        DicomObject fmi = dcm.getFileMetaInformation();
        try {
            if (fmi != null) fmi.set(0x00020010, UID.getUIDEntry(ts).getValue());
        } catch (IllegalValueException e) {
            log.debug("unexpected error: " + e);
        }
    }

    private static byte[] compressJPEGLosslessFrame(String photometricInterpretation, int planarConfiguration, int bitsAllocated, byte[] frame, int w, int h)
            throws IOException, DicomException {
        // do the actual encoding
        Jpeg14Encoder encoder = new Jpeg14Encoder();

        if (photometricInterpretation.equals(MONOCHROME1)
                || photometricInterpretation.equals(MONOCHROME2)) {
            // monochrome
            if (bitsAllocated == 8) {
                if (frame.length < w * h)
                    throw new DicomException("not enough pixeldata < " + (w * h));
                return encoder.encode8bitGrayscale(frame, w, h);
            } else if (bitsAllocated == 16) {
                if (frame.length < w * h * 2)
                    throw new DicomException("not enough pixeldata < " + (w * h * 2));
                return encoder.encode16bitGrayscale(frame, w, h);
            } else
                throw new DicomException("unsupported bitsAllocated value: " + bitsAllocated);
        } else if (photometricInterpretation.equals(RGB)) {
            // color  
            if (frame.length < w * h * 3)
                throw new DicomException("not enough pixeldata < " + (w * h * 3));

            byte[] red = new byte[w * h];
            byte[] green = new byte[w * h];
            byte[] blue = new byte[w * h];
            if (planarConfiguration == 0) {
                for (int i = 0; i < red.length; i++) {
                    red[i] = frame[3 * i];
                    green[i] = frame[3 * i + 1];
                    blue[i] = frame[3 * i + 2];
                }
                return encoder.encode24bitColor(red, green, blue, w, h);
            } else if (planarConfiguration == 1) {
                System.arraycopy(frame, 0, red, 0, red.length);
                System.arraycopy(frame, w * h, green, 0, green.length);
                System.arraycopy(frame, 2 * w * h, blue, 0, blue.length);
                return encoder.encode24bitColor(red, green, blue, w, h);
            } else
                throw new DicomException("illegal planar configuration");
        } else {
            throw new DicomException("Unsupported photometric interpretation for encoding to lossless jpeg: " + photometricInterpretation);
        }
    }

    /**
     * Compresses a frame, treating color frames as planar configuration 0 (colorbypixel).
     *
     * @throws DicomException      when an error occurs during compressing,
     *                             for example when the frame length doesn't match width*height,
     *                             width*height*2 or width*height*3.
     * @throws java.io.IOException when the frame cannot be encoded.
     */
    public static byte[] compressFrame(int encoding, byte[] frame, int w, int h) throws IOException, DicomException {
        return compressFrame(encoding, frame, w, h, 0);
    }

    /**
     * Compresses a frame.
     * Only JPEG lossless (8197) is supported for encoding. The photometric interpretation is derived
     * from the frame length: w*h is 8 bit and w*h*2 is 16 bit MONOCHROME2, w*h*3 is RGB.
     *
     * @param encoding Must be 8197 (JPEG lossless)
     * @throws DicomException      when an error occurs during compressing,
     *                             for example when the frame length doesn't match width*height,
     *                             width*height*2 or width*height*3.
     * @throws java.io.IOException when the frame cannot be encoded.
     */
    public static byte[] compressFrame(int encoding, byte[] frame, int w, int h, int planarConfiguration) throws IOException, DicomException {
        int bitsAllocated;
        String photometricInterpretation;

        // JPEG Lossless
        if (encoding == TransferSyntax.JPEGLossless) {
            if (frame.length == w * h) {
                photometricInterpretation = MONOCHROME2;
                planarConfiguration = 0;
                bitsAllocated = 8;
            } else if (frame.length == (w * h * 2)) {
                photometricInterpretation = MONOCHROME2;
                planarConfiguration = 0;
                bitsAllocated = 16;
            } else if (frame.length == (w * h * 3)) {
                photometricInterpretation = RGB;
                bitsAllocated = 24;
            } else {
                throw new DicomException("length of frame to compress is not equal to width*height or width*height*2 or width*height*3");
            }
            return compressJPEGLosslessFrame(photometricInterpretation, planarConfiguration, bitsAllocated, frame, w, h);
        } else {
            throw new DicomException("unsupported transfer syntax for compression");
        }
    }

    /**
     * Sets a <code>DicomObject</code> as a parameter.
     *
     * @param d The <code>DicomObject </code> to use inside the class.
     */
    public void setDicomObject(DicomObject d) throws DicomException {
        dcm = d;
    }


    /**
     * Returns the last <code>DicomObject</code>.
     */

    public DicomObject getDicomObject() {
        return dcm;
    }


}
