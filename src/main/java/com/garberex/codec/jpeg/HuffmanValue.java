package com.garberex.codec.jpeg;

class HuffmanValue
{
	/**
	 * bits[k] = #of symbols with codes of length k bits
	 */
	public byte[] bits = new byte[17];

	/**
	 * The symbols, in order of incresing code length.
	 */
	public byte[] huffval = new byte[256];
}
