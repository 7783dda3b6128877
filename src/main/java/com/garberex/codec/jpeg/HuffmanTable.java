package com.garberex.codec.jpeg;

import java.io.IOException;

class HuffmanTable
{

	/**
	 * Reads one table definition starting at offset and builds the decoding
	 * tables.
	 * 
	 * @return the number of bytes read
	 */
	public int read(byte[] inbuffer, int offset) throws IOException
	{
		int i = 0, index = 0, count = 0;
		int beginOffset = offset;

		// Read table index
		index = inbuffer[offset++];

		bits[0] = 0;
		count = 0;

		for (i = 1; i <= 16; i++)
		{
			bits[i] = inbuffer[offset++];
			count += bits[i] & 0xFF;
		}

		if (count > 256)
		{
			throw new RuntimeException("Bogus DHT counts");
		}

		// Read in the symbol values
		for (i = 0; i < count; i++)
		{
			huffval[i] = inbuffer[offset++];
		}

		length -= 1 + 16 + count;

		if ((index & 0x10) == 0x10)
		{ 
			throw new RuntimeException(
					"Huffman table for lossless JPEG is not defined");
		}

		destination = index;

		if (index < 0 || index >= 4)
		{
			throw new RuntimeException("Bogus DHT index " + index);
		}

		// Derive the values specified in pt a of section C
		// pt1 from Figure C.1
		int k = 0;
		i = 1;
		int j = 1;
		for (i = 1; i <= 16; i++)
		{
			for (j = 1; j <= (bits[i] & 0xFF); j++)
			{
				huffsize[k++] = (byte) i;
			}
		}
		huffsize[k] = 0;
		int lastk = k;

		// pt2 from Figure C.2
		int code = 0;
		int si = huffsize[0];
		k = 0;
		while (huffsize[k] != 0)
		{
			while (huffsize[k] == si)
			{
				huffcode[k++] = code;
				code++;
			}
			if (code > (1 << si))
			{
				throw new RuntimeException("Bogus DHT table");
			}
			code <<= 1;
			si++;
		}

		// pt3: decoder tables
		j = 0;
		for (i = 1; i <= 16; i++)
		{
			if (bits[i] != 0)
			{
				valptr[i] = j;
				mincode[i] = huffcode[j];
				j += bits[i] & 0xFF;
				maxcode[i] = huffcode[j - 1];
			} else
			{
				maxcode[i] = -1;
			}
		}

		// fill the 8 bit lookup table for the short codes
		for (k = 0; k < lastk; k++)
		{
			int size = huffsize[k];
			if (size <= 8)
			{
				int val = huffval[k];
				code = huffcode[k];
				int ll = code << (8 - size);

				int ul;
				if (size < 8)
				{
					ul = ll | bitMask[24 + size];
				} else
				{
					ul = ll;
				}
				for (i = ll; i <= ul; i++)
				{
					numbits[i] = size;
					value[i] = val;
				}
			}

		}

		return offset - beginOffset;
	}

	int length;

	/**
	 * Destination (should be equal to index)
	 */
	int destination;

	/**
	 * bits[k] = #of symbols with codes of length k bits
	 */
	byte[] bits = new byte[17];

	/**
	 * The symbols, in order of incresing code length.
	 */
	byte[] huffval = new byte[256];

	/**
	 * for specifying canonical huffman codes
	 */
	byte[] huffsize = new byte[257];
	int[] huffcode = new int[257];
	int[] mincode = new int[17];
	int[] maxcode = new int[18];
	int[] valptr = new int[17];

	// for quick table lookup. Maxbits is set to 8
	int[] numbits = new int[256];
	int[] value = new int[256];

	/**
	 * bitMask[i] has the lowest (32 - i) bits set
	 */
	static int[] bitMask = new int[] { -1, 0x7fffffff, 0x3fffffff, 0x1fffffff,
			0x0fffffff, 0x07ffffff, 0x03ffffff, 0x01ffffff,
			0x00ffffff, 0x007fffff, 0x003fffff, 0x001fffff,
			0x000fffff, 0x0007ffff, 0x0003ffff, 0x0001ffff,
			0x0000ffff, 0x00007fff, 0x00003fff, 0x00001fff,
			0x00000fff, 0x000007ff, 0x000003ff, 0x000001ff,
			0x000000ff, 0x0000007f, 0x0000003f, 0x0000001f,
			0x0000000f, 0x00000007, 0x00000003, 0x00000001 };
}
