package com.garberex.dicom.iioplugin.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * This class represents a Look-Up Table which can be used to contrast
 * images. <br>
 * 
 */
public class Lut {

	/**
	 * An array of values.
	 */
	private int[] values;

	/**
	 * The number of significant bits of the values.
	 */
	private int bitDepth;
	
	/**
	 * The number of bits of the LUT Data values.
	 */
	private int bits;

	/**
	 * The range of the values.
	 */
	private Range range;
	
	/**
	 * The offset of the LUT index.
	 */
	private int offset;

	/**
	 * Instantiates a new Lut based on a bitDepth.
	 * 
	 * @param bitDepth
	 */
	public Lut(int bitDepth) {
		// Bits are rounded up to a multiple of 8: 12 gives 16, 8 stays 8.
		this(bitDepth, bitDepth % 8 == 0 ? bitDepth : (bitDepth / 8 * 8 + 8), 0);
	}
	
	/**
	 * Instantiates a new Lut based on a bitDepth and an offset.
	 * 
	 * @param bitDepth
	 * @param offset
	 */
	public Lut(int bitDepth, int offset) {
		this(bitDepth, bitDepth % 8 == 0 ? bitDepth : (bitDepth / 8 * 8 + 8), offset);
	}
	
	/**
	 * Instantiates a new identity Lut.
	 */
	public Lut(int bitDepth, int bits, int offset) {
		// Builds an identity table with 1 << bitDepth entries. A 12-bit depth gives 4096 entries
		// and range [0,4095].
		this(new int[1 << bitDepth], bitDepth, bits, offset, new Range(0, (1 << bitDepth) -1));
		for (int i = 0; i < values.length; i++) {
			values[i] = i;
		}
	}

	/**
	 * Instantiates a new Lut.
	 */
	private Lut(int[] values, int bitDepth, int bits, int offset, Range range) {
		// A bitDepth below 8, bits that are not a multiple of 8 (or are below 8), and a negative
		// offset are all rejected.
		if (bitDepth < 8) {
			throw new IllegalArgumentException("invalid pixel depth: " + bitDepth);
		}
		if (bits < 8 || bits % 8 != 0) {
			throw new IllegalArgumentException("invalid number of bits: " + bits);
		}
		if (offset < 0) {
			throw new IllegalArgumentException("invalid offset: " + offset);
		}
		this.offset = offset;
		this.values = values;
		this.bitDepth = bitDepth;
		this.range = range;
		this.bits = bits;
	}

	/**
	 * Gets the values.
	 * 
	 * @return array of values
	 */
	public int[] getValues() {
		return values;
	}

	/**
	 * Sets the values.
	 * 
	 * @param values
	 *            array of values
	 */
	public void setValues(int[] values) {
		this.values = values;
	}

	/**
	 * Gets the bitDepth.
	 * 
	 * @return bitDepth
	 */
	public int getBitDepth() {
		return bitDepth;
	}

	/**
	 * Sets the bitDepth.
	 * 
	 * @param bitDepth
	 */
	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}

	/**
	 * Gets the range of values.
	 * 
	 * @return range
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Sets the range of values.
	 * 
	 * @param range
	 */
	public void setRange(Range range) {
		this.range = range;
	}

	/**
	 * Gets the number of bits.
	 * 
	 * @return bits
	 */
	public int getBits() {
		return bits;
	}

	/**
	 * Sets the number of bits.
	 * 
	 * @param bits
	 */
	public void setBits(int bits) {
		this.bits = bits;
	}
	
	/**
	 * Gets the offset.
	 * 
	 * @return offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Sets the offset.
	 * 
	 * @param offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Creates the ColorModel for this Lut.
	 * 
	 * @return a grayscale IndexColorModel
	 */
	public ColorModel createColorModel() {
		byte[] values = new byte[this.values.length];
		for (int i = 0; i < values.length; i++) {
			// Scales the range onto 0..255 with integer arithmetic. In [0,4095], 4095 * 256 / 4096
			// = 255.
			values[i] = (byte)((this.values[i] - range.getMin()) * 256 / range.getWidth());
		}
		// The map has one entry per value, and bits sets the pixel size.
		return new IndexColorModel(bits, values.length, values, values, values);
	}
	
	/**
	 * Creates a copy of this Lut.
	 */
	public Lut copy() {
		int[] values = new int[this.values.length];
		System.arraycopy(this.values, 0, values, 0, this.values.length);
		// Both the values and the range are duplicated, so transforming the copy leaves this Lut
		// unchanged.
		return new Lut(values, bitDepth, bits, offset, new Range(range.min, range.max));
	}

	/**
	 * The Range class represents an interval between two integer values
	 * 
	 * @see #getMin()
	 * @see #getMax()
	 */
	public static class Range {

		int min;
		int max;

		public Range(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public int getMin() {
			return min;
		}

		public int getMax() {
			return max;
		}

		public int getWidth() {
			// The width is inclusive and order-independent: [0,255] and [255,0] both give 256.
			return Math.abs(max - min) + 1;
		}
	}
}
