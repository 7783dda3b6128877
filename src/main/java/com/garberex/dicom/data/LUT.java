/*
 * Builds a lookup table from a DICOM LUT descriptor and either plain or segmented LUT data, then
 * maps pixel values through it. The constructor reads the entry count, first mapped value and bit
 * depth from the descriptor. It picks a decoding by data type and bit depth and fills data with
 * one int per entry; segmented data goes through expandSegmentedLut and linearSegment. lookup
 * clamps inputs outside the table to its first or last entry.
 */
package com.garberex.dicom.data;

import com.garberex.dicom.DDictBase;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomUtils;

public abstract class LUT {

	private int numberOfEntries;

	private int firstStoredPixelValue;

	private int numberOfBits;

	private int[] data;

	/**
	 * Set when a table of at most 8 bits still stores one entry per 16-bit word, so it is read
	 * with the 16-bit decoding.
	 */
	private boolean lut8bitsIn16bitsAllocated;

	private boolean firstInputValueMappedSigned;

	protected LUT(boolean firstInputValueMappedSigned,
			DicomObject dicomLutObject, int lutDescriptorTag, int lutDataTag,
			int segmentedLutDataTag) throws DicomException {

		this.firstInputValueMappedSigned = firstInputValueMappedSigned;

		if (dicomLutObject.get(lutDescriptorTag) == null)
		{
			throw new DicomException("missing lut descriptor tag");
		}
		// A segmented tag of -1 means there is none, so plain LUT data is then required; otherwise
		// either tag suffices.
		if ((segmentedLutDataTag == -1) && (dicomLutObject.get(lutDataTag) == null))
		{
			throw new DicomException("missing lut data tag");
		}
		if ((segmentedLutDataTag != -1)
				&& (dicomLutObject.get(lutDataTag) == null)
				&& (dicomLutObject.get(segmentedLutDataTag) == null))
		{
			throw new DicomException(
					"missing lut data tag and segmented lut data tag");
		}
			
		int lutDescriptorTagType = dicomLutObject.getType(lutDescriptorTag);
		if (lutDescriptorTagType == 3
				|| lutDescriptorTagType == 21) 
		{
			numberOfEntries = dicomLutObject.getInteger(lutDescriptorTag, 0);
			// For signed tables the second value is reinterpreted as a 16-bit signed number, e.g.
			// 65436 becomes -100; the short-typed branch below gets the same result straight from
			// getShort.
			firstStoredPixelValue = firstInputValueMappedSigned ? BitTools
					.signToInt(dicomLutObject.getInteger(lutDescriptorTag, 1))
					: dicomLutObject.getInteger(lutDescriptorTag, 1);
			numberOfBits = dicomLutObject.getInteger(lutDescriptorTag, 2);
		} 
		else if (lutDescriptorTagType == 23) 
		{
			numberOfEntries = BitTools.unsignToInt(dicomLutObject.getShort(
					lutDescriptorTag, 0));
			firstStoredPixelValue = firstInputValueMappedSigned ? (int) dicomLutObject
					.getShort(lutDescriptorTag, 1)
					: BitTools.unsignToInt(dicomLutObject.getShort(
							lutDescriptorTag, 1));
			numberOfBits = BitTools.unsignToInt(dicomLutObject.getShort(
					lutDescriptorTag, 2));
		} else {
			throw new DicomException("Illegal VR for lut descriptor: "
					+ lutDescriptorTagType);
		}

		// a number of entries of 0 stands for 65536 entries
		if (numberOfEntries == 0) {
			numberOfEntries = 65536;
		} else if (numberOfEntries < 0) {
			throw new DicomException("Illegal number of lut entries: "
					+ numberOfEntries);
		}

		data = new int[numberOfEntries];

		boolean needsSegmentExpansion = false;
		// Expansion is chosen only when the plain data element reports size -1 and the segmented
		// one size 1; any other plain size under 1 is an error.
		if (dicomLutObject.getSize(lutDataTag) == -1
				&& dicomLutObject.getSize(segmentedLutDataTag) == 1) 
		{
			needsSegmentExpansion = true;
		} else if (dicomLutObject.getSize(lutDataTag) < 1) {
			throw new DicomException(
					"missing lut data or segmented lut data");
		}

		int lutDataType = needsSegmentExpansion ? 24
				: dicomLutObject.getType(lutDataTag);
		
		if(needsSegmentExpansion)
		{
			byte[] segments = dicomLutObject.getByteArray(segmentedLutDataTag,0).getArray(0);
			expandSegmentedLut(DicomUtils.ushortToInt(segments, false), data);
		}
		else if (lutDataType == 24) 
		{
			byte[] bytes = dicomLutObject.getByteArray(lutDataTag, 0).getArray(0);
			// Example with 256 entries of 8 bits: 512 bytes means one entry per word and the
			// 16-bit path, while 256 bytes means packed bytes.
			lut8bitsIn16bitsAllocated = bytes.length == 2 * numberOfEntries
					&& numberOfBits <= 8;
			if (numberOfBits <= 8 && !lut8bitsIn16bitsAllocated) 
			{
				// Rounds the entry count up to whole words, e.g. 255 entries need 256 bytes.
				checkLutDataLength(bytes.length, ((long) numberOfEntries + 1) & ~1L);
				for (int i = 0; i < data.length; i++) 
				{
					// Two entries share each little-endian word, low byte first (as in the US
					// branch below), so entry i is byte i.
					data[i] = bytes[i] & 0xff;
				}
			} 
			else if (numberOfBits <= 16) 
			{
				checkLutDataLength(bytes.length, 2L * numberOfEntries);
				for (int i = 0; i < data.length; i++) 
				{
					data[i] = BitTools.toInt(bytes[(2 * i) + 1], bytes[2 * i]);
				}
			}
		} 
		else if (lutDataType == 23
				|| lutDataType == 3) 
		{
			// Here getSize counts values, not bytes, so one value per entry marks a word-per-entry
			// table.
			lut8bitsIn16bitsAllocated = dicomLutObject.getSize(lutDataTag) == numberOfEntries
					&& numberOfBits <= 8;
			if (numberOfBits <= 8 && !lut8bitsIn16bitsAllocated) 
			{
				// Two entries are packed per value, even entries in the low byte and odd ones in
				// the high byte, so 255 entries need 128 values and entry 5 is the high byte of
				// value 2.
				checkLutDataLength(dicomLutObject.getSize(lutDataTag),
						((long) numberOfEntries + 1) / 2);
				for (int i = 0; i < data.length; i++) 
				{
					data[i] = (i & 1) == 0 ? 0xff & BitTools
							.unsignToInt(dicomLutObject.getInteger(lutDataTag,
									i >> 1)) : BitTools
							.unsignToInt(dicomLutObject.getInteger(lutDataTag,
									i >> 1)) >> 8;
				}
			} 
			else if (numberOfBits <= 16) 
			{
				checkLutDataLength(dicomLutObject.getSize(lutDataTag),
						numberOfEntries);
				for (int i = 0; i < data.length; i++) 
				{
					data[i] = BitTools.unsignToInt(dicomLutObject.getInteger(
							lutDataTag, i));
				}
			}
		} 
		else 
		{
			throw new DicomException(
					"Illegal data type for LUT data: "
							+ DDictBase.getTypeName(lutDataType));
		}
	}
	
	private static void checkLutDataLength(long available, long required)
			throws DicomException {
		if (available < required) {
			throw new DicomException("Insufficient lut data: expected "
					+ required + " but found " + available);
		}
	}

	private void expandSegmentedLut(int[] in, int[] out) throws DicomException 
	{
		// Input is a list of opcode, count and operands; x is the next output slot and i the next
		// input value.
		int x = 0, i = 0, op, n, op2, n2, i2;
		try 
		{
			for (; i < in.length;) 
			{
				op = in[i++];
				n = in[i++];
				switch (op) {
				case 0: // discrete segment
					while (n-- > 0)
					{
						out[x++] = in[i++];
					}
					continue;

				case 1: // segment of type lineair
					x = linearSegment(in[i++], out, x, n);
					continue;

				case 2: // segmentation is indirect
					// The indirect segment's two operands form an offset into in, low 16 bits
					// first, from which n segments are replayed.
					i2 = (in[i++] & 0xffff) | (in[i++] << 16);

					while (n-- > 0) {
						op2 = in[i2++];
						n2 = in[i2++] & 0xffff;

						switch (op2) {
						case 0: // discrete segment
							while (n2-- > 0)
								out[x++] = in[i2++];
							continue;

						case 1: // segment of type lineair
							x = linearSegment(in[i2++], out, x, n2);
							continue;

						default:
							throw new DicomException(
									"Illegal opcode in segmented lut data: "
											+ op2);
						}
					}
					break;
				default:
					throw new DicomException(
							"Illegal opcode in segmented lut data: " + op);
				}
			}
		} catch (IndexOutOfBoundsException ex) 
		{
			// A failed write into out has already advanced x, because the index x++ is taken
			// before the store, so x past out.length marks overflow and anything else marks short
			// input.
			if (x > out.length) {
				throw new DicomException("To much data in segmented lut");
			} else {
				throw new DicomException(
						"Insufficient data in segmented lut: " + ex);
			}
		}

		// The segments must fill every entry; a short table is an error rather than being left
		// zero-filled.
		if (x < out.length) {
			throw new DicomException("Insufficient data in segmented lut");
		}
	}

	private static int linearSegment(int y1, int[] out, int x, int n)
			throws DicomException {
		if (x == 0) {
			throw new DicomException(
					"Illegal segment of type lineair as first segment");
		}

		try {
			// Interpolates from the previous entry to y1 in n steps and ends exactly on y1: from
			// 10 to 20 with n = 5 gives 12, 14, 16, 18, 20.
			int y0 = out[x - 1], dy = y1 - y0;
			int j = 1;
			while (j <= n) {
				out[x++] = y0 + dy * j / n;
				j++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new DicomException(
					"To much data in segmented lut during expansion of lineair segment");
		}
		return x;
	}

	public int getNumberOfEntries() {
		return numberOfEntries;
	}

	public int getFirstStoredPixelValue() {
		return firstStoredPixelValue;
	}

	public int getNumberOfBits() {
		return numberOfBits;
	}

	public int[] getData() {
		return data;
	}
	
	public final int lookup(int pixel)
	{
		// Clamps: with a first value of -100 and 256 entries, -150 gives data[0], 0 gives
		// data[100] and 200 gives data[255].
		if(pixel <= firstStoredPixelValue)
		{
			return data[0];
		}
		else if(pixel >= firstStoredPixelValue + numberOfEntries)
		{
			return data[numberOfEntries - 1];
		}
		else
		{
			return data[pixel - firstStoredPixelValue];
		}
	}
	
	public int getMin()
	{
		// data always has at least one entry, so the starting sentinel never reaches the result.
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < data.length; i++)
		{
			if(data[i] < min)
			{
				min = data[i];
			}
		}
		return min;
	}

	public int getMax()
	{
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < data.length; i++)
		{
			if(data[i] > max)
			{
				max = data[i];
			}
		}
		return max;
	}

	public boolean isLut8bitsIn16bitsAllocated() {
		return lut8bitsIn16bitsAllocated;
	}
}
