package com.garberex.dicom.iioplugin.pixel.impl;

import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.PaletteColorLUT;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.pixel.PixelReader;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * Pixel reader for palette color images.
 */
public class PaletteColorPixelReader implements PixelReader {

    private IndexColorModel indexColorModel;

    private int bitsAllocated;

    private int bitsStored;

    private byte[] redTable;
    private byte[] greenTable;
    private byte[] blueTable;

    /**
     * Creates a new PaletteColorPixelReader object.
     *
     * @param redLut        the red palette lookup table
     * @param greenLut      the green palette lookup table
     * @param blueLut       the blue palette lookup table
     * @param bitsAllocated the bits allocated per pixel (8 or 16)
     * @param bitsStored    the bits stored per pixel
     */
    public PaletteColorPixelReader(
                                   PaletteColorLUT redLut, PaletteColorLUT greenLut,
								   PaletteColorLUT blueLut, int bitsAllocated, int bitsStored) {
        // bitsAllocated fixes both the table size and the buffer type. A value of 8 gives
        // 256-entry tables and a byte buffer; 16 gives 65536-entry tables and an unsigned short
        // buffer.
        this.bitsAllocated = bitsAllocated;
		this.bitsStored = bitsStored;

        if (bitsAllocated == 8) {
            this.redTable = create8BitIndex(redLut);
            this.greenTable = create8BitIndex(greenLut);
            this.blueTable = create8BitIndex(blueLut);
        } else if (bitsAllocated == 16) {
            this.redTable = create16BitIndex(redLut);
            this.greenTable = create16BitIndex(greenLut);
            this.blueTable = create16BitIndex(blueLut);
        } else {
            // Any other value is rejected at construction, so readPixels only ever sees 8 or 16.
            throw new UnsupportedOperationException("value of bits allocated not supported in PaletteColorPixelReader: "
                                                    + bitsAllocated);
        }

		// java.awt.image.IndexColorModel.IndexColorModel(int bits, int size, byte[] r, byte[] g, byte[] b) 
        // Constructs an IndexColorModel from the given arrays of red, green, and blue color components. 
        // The resulting color model is.. 
        //     This color model may be used only with images less than or equal to 8-bits per pixel.
		// All colors are assumed to be opaque.
        //
        // Parameters:
        // bits - the number of significant pixel bits
        // size - the size of the color component array. This is min(2^bits, size of r).
        // r - the array of red color components. Only the first (2^bits) elements are used (see below).
        // g - the array of green color components. Only the first (2^bits) elements are used.
        // b - the array of blue color components. Only the first (2^bits) elements are used.
        // 
        // Throws: 
        // IllegalArgumentException - if bits is less than 1 or greater than 8 (FIXME: does not seem to be correct: maybe not
        // true for non-byte DataBuffer types) 
        // IllegalArgumentException - if size is less than (2^bits)
        this.indexColorModel = new IndexColorModel(bitsAllocated,
                                                   (int) Math.pow(2,
                                                                  bitsAllocated),
                                                   redTable, greenTable, blueTable);
    }

    /**
     * Creates a 256 entry color table from the given lookup table.
     *
     * @param lut the palette lookup table
     *
     * @return the 8 bit color table
     */
    private byte[] create8BitIndex(LUT lut) {
        // Only 8 or 16 bits per LUT entry are accepted. Any other value throws
        // IllegalArgumentException.
        if (lut.getNumberOfBits() == 8) {
            // These 8-bit entries are stored in 16-bit words, so the high byte is taken instead of
            // the low one.
            if (lut.isLut8bitsIn16bitsAllocated()) {
                return create8BitIndexFrom8BitLutWith16BitsAllocated(lut);
            } else {
                return create8BitIndexFrom8BitLut(lut);
			}
        } else {
            if (lut.getNumberOfBits() == 16) {
                return create8BitIndexFrom16BitLut(lut);
            } else {
                throw new IllegalArgumentException("illegal value for 3rd value of lut descriptor: "
                                                   + lut.getNumberOfBits());
            }
        }
    }

	/**
	 * Keeps bits 8 to 15 of each lookup value. For example, 0x1234 becomes 0x12.
	 */
	private byte[] create8BitIndexFrom8BitLutWith16BitsAllocated(LUT lut) {
        byte[] index = new byte[256];

        for (int i = 0; i < index.length; i++) {
            index[i] = (byte) (lut.lookup(i) >> 8);
        }

        return index;
    }
    
    /**
     * The byte cast keeps only the low 8 bits. For example, 0x1234 becomes 0x34.
     */
    private byte[] create8BitIndexFrom8BitLut(LUT lut) {
        byte[] index = new byte[256];

        for (int i = 0; i < index.length; i++) {
            index[i] = (byte) lut.lookup(i);
        }

        return index;
    }

    /**
     * Reduces 16-bit entries to their high byte. For example, 0xFF80 becomes 0xFF.
     */
    private byte[] create8BitIndexFrom16BitLut(LUT lut) {
        byte[] index = new byte[256];

        for (int i = 0; i < index.length; i++) {
            index[i] = (byte) (lut.lookup(i) >> 8);
        }

        return index;
    }

    /**
     * Creates a 65536 entry color table from the given lookup table.
     *
     * @param lut the palette lookup table
     *
     * @return the 16 bit color table
     */
    private byte[] create16BitIndex(LUT lut) {
        // One entry exists for every possible 16-bit pixel value, 0 to 65535. 16-bit entries (and
        // 8-bit entries stored in 16-bit words) are reduced to their high byte; 8-bit entries are
        // kept as they are.
        byte[] index = new byte[65536];
        boolean keepLowByte = lut.getNumberOfBits() == 8 && !lut.isLut8bitsIn16bitsAllocated();

        for (int i = 0; i < index.length; i++) {
            index[i] = (byte) (keepLowByte ? lut.lookup(i) : (lut.lookup(i) >> 8));
        }

        return index;
    }

    public RenderableImage readPixels(PixelData pd, int width,
                                      int height) throws DicomImageException {
        if (bitsAllocated == 8) {
            DataBufferByte buffer = pd.toDataBuffer();
            // When the pixel bytes are copied, the buffer starts at the first pixel. Otherwise the
            // band offset skips to getOffset within the shared array.
            int offset = pd.isShouldCopyPixelData() ? 0 : pd.getOffset();

            // Uses one band with a pixel stride of 1 and a scanline stride equal to the width,
            // giving one byte per pixel in row-major order.
            SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                                                                      width,
                                                                      height,
                                                                      1,
                                                                      width,
                                                                      new int[] {
                                                                    offset,
                                                                });

            return new RenderableImage(buffer, sampleModel, indexColorModel);
        } else {
            if (bitsAllocated == 16) {
                // The sample model comes from the index color model, so the two stay compatible.
                SampleModel sampleModel = indexColorModel.createCompatibleSampleModel(width,
                                                                                      height);
                short[] values = readPixelsIntoUShortBuffer(pd, width,
                                                            height);

                return new RenderableImage(new DataBufferUShort(values,
                                                                values.length),
                                           sampleModel, indexColorModel);
            } else {
                throw new UnsupportedOperationException("value of bits allocated not supported for palette color images: "
                                                        + bitsAllocated);
            }
        }
    }

	public void dispose() {
		// Don't think there is anything to do here!

	}

    public ImageTypeSpecifier[] getSupportedImageTypes() {
        // Both the 8-bit and the 16-bit indexed types are always listed, whatever bitsAllocated
        // is.
        return new ImageTypeSpecifier[] {
			ImageTypeSpecifier.createIndexed(redTable, greenTable, blueTable, null, 8, DataBuffer.TYPE_BYTE),
			ImageTypeSpecifier.createIndexed(redTable, greenTable, blueTable, null, 16, DataBuffer.TYPE_USHORT)
        };
    }

    private short[] readPixelsIntoUShortBuffer(PixelData pd,
                                               int width, int height)
                                        throws DicomImageException {
        //  Combine the masked high byte (only the stored bits) with the low byte of each pixel
        int bitsToShiftAway=32-(bitsStored-8);
        // The product is computed in long so large dimensions cannot overflow. The size is checked
        // before allocating. Each pixel takes 2 bytes; for example, 512x512 needs 524288 bytes.
        long pixelCount = (long) width * height;
        if ((width < 0) || (height < 0)
                || ((pixelCount * 2) > pd.getLength())) {
            throw new DicomImageException("pixel data length " + pd.getLength()
                                          + " too short for image of " + width
                                          + "x" + height + " pixels");
        }
        short[] outputShorts = new short[(int) pixelCount];
        for (int i = 0; i < outputShorts.length; i++) {
			// The odd byte of each pair is the high byte (little endian). Shifting left and then
			// unsigned right keeps only its low bitsStored-8 bits. For example, with bitsStored 12
			// the shift is 28, so 4 bits remain.
			int highByte = pd.getByteValue((i * 2) + 1);
			highByte=highByte<<bitsToShiftAway;
			highByte=highByte>>>bitsToShiftAway;

			// The even byte is the low byte. It is masked with 0xff so a negative byte cannot
			// spread sign bits into the result.
			int lowByte = pd.getByteValue(i * 2) & 0xff;
			outputShorts[i] = (short) ((highByte <<8) + lowByte);
        }
        return outputShorts;
    }

	

}
