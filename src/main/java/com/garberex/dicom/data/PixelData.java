package com.garberex.dicom.data;

import java.awt.image.DataBufferByte;
import java.util.Arrays;

/**
 * The bytes of one frame: a range of a byte array, with the read options the pixel readers follow.
 * The array is shared, not copied; whether a reader copies it is told by isShouldCopyPixelData.
 */
public class PixelData {

	private boolean shouldCopyPixelData;

	private boolean convertRGBtoColorByPixel;

	private boolean convertSampleModelToRGB;

	private byte[] pixelBytes;

	private int offset;

	private int length;

	/**
	 * The frame is the whole array.
	 */
	public PixelData(boolean copy, boolean toColorByPixel, boolean toRGB, byte[] pixelBytes) {
		this(copy, toColorByPixel, toRGB, pixelBytes, 0, pixelBytes.length);
	}

	/**
	 * The frame is the given range of the array.
	 */
	public PixelData(boolean copy, boolean toColorByPixel, boolean toRGB, byte[] pixelBytes, int offset, int length) {
		this.shouldCopyPixelData = copy;
		this.convertRGBtoColorByPixel = toColorByPixel;
		this.convertSampleModelToRGB = toRGB;
		this.pixelBytes = pixelBytes;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Returns the whole array the frame lies in; the frame starts at getOffset.
	 */
	public byte[] getPixelBytes() {
		return pixelBytes;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Returns byte i of the frame, counted from the offset.
	 */
	public byte getByteValue(int i) {
		return pixelBytes[offset + i];
	}

	public boolean isShouldCopyPixelData() {
		return shouldCopyPixelData;
	}

	public boolean isConvertRGBtoColorByPixel() {
		return convertRGBtoColorByPixel;
	}

	public boolean isConvertSampleModelToRGB() {
		return convertSampleModelToRGB;
	}

	/**
	 * Returns the bytes of the frame. Without copy the array itself is returned when the frame
	 * fills it.
	 */
	public byte[] toByteArray(boolean copy) {
		if (!copy && offset == 0 && length == pixelBytes.length) {
			return pixelBytes;
		}
		return Arrays.copyOfRange(pixelBytes, offset, offset + length);
	}

	/**
	 * When copying, the buffer holds a fresh array that starts at the first pixel. Otherwise it
	 * holds the whole shared array, and readers start at getOffset.
	 */
	public DataBufferByte toDataBuffer() {
		if (shouldCopyPixelData) {
			return new DataBufferByte(toByteArray(true), length);
		}
		return new DataBufferByte(pixelBytes, pixelBytes.length);
	}
}
