package com.garberex.codec.jpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class contains a Huffman encoder for lossless jpeg (process 14,
 * selection value 1, point transform 0). The Huffman table is built from
 * the difference statistics of the image (ITU T.81 annex K.2).
 */
public class Jpeg14Encoder
{

	// Markers
	private static final int SOF3 = 0xc3;
	private static final int SOI = 0xd8;
	private static final int SOS = 0xda;
	private static final int DHT = 0xc4;
	private static final int EOI = 0xd9;

	private ByteArrayOutputStream out;
	private int bitbuffer;
	private int bitsused;

	/**
	 * Encodes an 8 bit grayscale image, one byte per pixel.
	 */
	public byte[] encode8bitGrayscale(byte[] data, int width, int height) throws IOException
	{
		check(data, width, height, 1);
		int[][] samples = new int[1][width * height];
		for (int i = 0; i < samples[0].length; i++)
			samples[0][i] = data[i] & 0xFF;
		return encode(samples, width, height, 8);
	}

	/**
	 * Encodes a 16 bit grayscale image, two little endian bytes per pixel.
	 */
	public byte[] encode16bitGrayscale(byte[] data, int width, int height) throws IOException
	{
		check(data, width, height, 2);
		int[][] samples = new int[1][width * height];
		for (int i = 0; i < samples[0].length; i++)
			samples[0][i] = (data[2 * i] & 0xFF) | (data[2 * i + 1] & 0xFF) << 8;
		return encode(samples, width, height, 16);
	}

	/**
	 * Encodes an 8 bit per sample color image given as three planes.
	 */
	public byte[] encode24bitColor(byte[] r, byte[] g, byte[] b, int width, int height) throws IOException
	{
		byte[][] planes = { r, g, b };
		for (int c = 0; c < 3; c++)
			check(planes[c], width, height, 1);
		int[][] samples = new int[3][width * height];
		for (int c = 0; c < 3; c++)
		{
			for (int i = 0; i < samples[c].length; i++)
				samples[c][i] = planes[c][i] & 0xFF;
		}
		return encode(samples, width, height, 8);
	}

	private void check(byte[] data, int width, int height, int bytesPerSample) throws IOException
	{
		if (width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF)
			throw new IOException("Bogus image dimensions");
		long length = (long) bytesPerSample * width * height;
		if (data == null || data.length < length)
			throw new IOException("not enough pixel data < " + length);
	}

	private byte[] encode(int[][] samples, int width, int height, int precision)
	{
		int ns = samples.length;

		// differences in scan order (H.1.2.1, predictor 1), modulo 2^16
		int[] diffs = new int[width * height * ns];
		int[] freq = new int[257];
		int k = 0;
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int pos = row * width + col;
				for (int comp = 0; comp < ns; comp++)
				{
					int predicted;
					if (pos == 0)
						predicted = 1 << (precision - 1);
					else if (col == 0)
						predicted = samples[comp][pos - width]; // first column: above
					else
						predicted = samples[comp][pos - 1]; // left
					int diff = (samples[comp][pos] - predicted) & 0xFFFF;
					if (diff >= 0x8000)
						diff -= 0x10000;
					diffs[k++] = diff;
					freq[ssss(diff)]++;
				}
			}
		}

		byte[] bits = new byte[17];
		byte[] huffval = new byte[17];
		int count = buildTable(freq, bits, huffval);

		// code lengths and codes per symbol (C.1, C.2, C.3)
		int[] ehufsi = new int[17];
		int[] ehufco = new int[17];
		int code = 0;
		for (int i = 1, j = 0; i <= 16; i++, code <<= 1)
		{
			for (int n = 0; n < bits[i]; n++, j++, code++)
			{
				ehufsi[huffval[j]] = i;
				ehufco[huffval[j]] = code;
			}
		}

		out = new ByteArrayOutputStream(diffs.length + 64);
		bitbuffer = 0;
		bitsused = 0;

		writeMarker(SOI);

		writeMarker(SOF3);
		writeWord(8 + 3 * ns);
		out.write(precision);
		writeWord(height);
		writeWord(width);
		out.write(ns);
		for (int comp = 0; comp < ns; comp++)
		{
			out.write(comp + 1); // component identifier
			out.write(0x11); // sampling factors
			out.write(0); // quantization table (unused)
		}

		writeMarker(DHT);
		writeWord(2 + 1 + 16 + count);
		out.write(0); // class 0, destination 0
		out.write(bits, 1, 16);
		out.write(huffval, 0, count);

		writeMarker(SOS);
		writeWord(6 + 2 * ns);
		out.write(ns);
		for (int comp = 0; comp < ns; comp++)
		{
			out.write(comp + 1);
			out.write(0); // table 0
		}
		out.write(1); // predictor (selection value)
		out.write(0); // Se
		out.write(0); // Ah, Al (point transform)

		for (int i = 0; i < diffs.length; i++)
		{
			int diff = diffs[i];
			int s = ssss(diff);
			writeBits(ehufco[s], ehufsi[s]);
			// category 16 (difference 32768) has no additional bits
			if (s != 0 && s != 16)
				writeBits(diff < 0 ? diff - 1 : diff, s);
		}
		// pad the last byte with 1 bits
		if (bitsused > 0)
			writeBits(0x7F, 8 - bitsused);

		writeMarker(EOI);
		return out.toByteArray();
	}

	/**
	 * The difference category SSSS (table H.2); -32768 stands for 32768
	 * and falls in category 16.
	 */
	private static int ssss(int diff)
	{
		return 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
	}

	/**
	 * Builds code lengths limited to 16 bits from the frequencies (K.2,
	 * figures K.1 to K.4), with a reserved symbol so that no code is all 1
	 * bits.
	 * 
	 * @return the number of symbols in huffval
	 */
	private static int buildTable(int[] frequencies, byte[] bits, byte[] huffval)
	{
		int[] freq = frequencies.clone();
		freq[256] = 1;
		int[] codesize = new int[257];
		int[] others = new int[257];
		Arrays.fill(others, -1);

		while (true)
		{
			int v1 = -1, v2 = -1;
			for (int v = 0; v < 257; v++)
			{
				if (freq[v] > 0 && (v1 < 0 || freq[v] <= freq[v1]))
					v1 = v;
			}
			for (int v = 0; v < 257; v++)
			{
				if (freq[v] > 0 && v != v1 && (v2 < 0 || freq[v] <= freq[v2]))
					v2 = v;
			}
			if (v2 < 0)
				break;

			freq[v1] += freq[v2];
			freq[v2] = 0;
			codesize[v1]++;
			while (others[v1] >= 0)
			{
				v1 = others[v1];
				codesize[v1]++;
			}
			others[v1] = v2;
			codesize[v2]++;
			while (others[v2] >= 0)
			{
				v2 = others[v2];
				codesize[v2]++;
			}
		}

		int[] count = new int[33];
		for (int v = 0; v < 257; v++)
		{
			if (codesize[v] > 0)
				count[codesize[v]]++;
		}

		// Adjust_BITS: no code longer than 16 bits
		for (int i = 32; i > 16; i--)
		{
			while (count[i] > 0)
			{
				int j = i - 2;
				while (count[j] == 0)
					j--;
				count[i] -= 2;
				count[i - 1]++;
				count[j + 1] += 2;
				count[j]--;
			}
		}
		// remove the reserved symbol
		int i = 16;
		while (count[i] == 0)
			i--;
		count[i]--;

		for (i = 1; i <= 16; i++)
			bits[i] = (byte) count[i];

		// Sort_input: symbols in order of code size
		int n = 0;
		for (int size = 1; size <= 32; size++)
		{
			for (int v = 0; v < 256; v++)
			{
				if (codesize[v] == size)
					huffval[n++] = (byte) v;
			}
		}
		return n;
	}

	private void writeBits(int value, int nbits)
	{
		for (int i = nbits - 1; i >= 0; i--)
		{
			bitbuffer = (bitbuffer << 1) | ((value >> i) & 1);
			if (++bitsused == 8)
			{
				out.write(bitbuffer);
				// stuff a zero byte after 0xff
				if (bitbuffer == 0xFF)
					out.write(0);
				bitbuffer = 0;
				bitsused = 0;
			}
		}
	}

	private void writeMarker(int marker)
	{
		out.write(0xFF);
		out.write(marker);
	}

	private void writeWord(int value)
	{
		out.write(value >> 8);
		out.write(value);
	}

}
