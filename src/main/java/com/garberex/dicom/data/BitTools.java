package com.garberex.dicom.data;

public class BitTools {

	
	/**
	 * @param unsignedInt int
	 * @return int
	 */
	public static int signToInt(int unsignedInt)
	{
		// Keeps the low 16 bits with sign extension, e.g. 0xFFFF gives -1.
		return (short)unsignedInt;
	}
	
	/**
	 * @param signedInt int
	 * @return int
	 */
	public static int unsignToInt(int signedInt)
	{
		// Keeps the low 16 bits as unsigned, e.g. -1 gives 65535.
		return signedInt & 0xffff;
	}

	/**
	 * @param signedShort short
	 * @return int
	 */
	public static int unsignToInt(short signedShort)
	{
		return signedShort & 0xffff;
	}

	/**
	 * @param signedByte byte
	 * @return int
	 */
	public static int unsignToInt(byte signedByte)
	{
		return signedByte & 0xff;
	}

	/**
	 * @param msb byte
	 * @param lsb byte
	 * @return int
	 */
	public static int toInt(byte msb, byte lsb)
	{
		int msi = msb & 0xff;
		int lsi = lsb & 0xff;
		// For example, msb 0x12 and lsb 0x34 give 0x1234.
		return (msi << 8) + lsi;
	}
	
	/**
	 * @param bytes
	 * @param nbits
	 * @return twos complement of bytes, using only its lowest nbits bits 
	 */
	public static int twosComplement(int bytes, int nbits)
	{
		byte msb = (byte)((bytes & 0xff00) >> 8);
		byte lsb = (byte)(bytes & 0xff);
		return twosComplement(msb, lsb, nbits);
	}
	
	/**
	 * @param msb
	 * @param lsb
	 * @param nbits
	 * @return twos complement of msb-lsb using only its lowest nbits bits
	 */
	public static int twosComplement(byte msb, byte lsb, int nbits)
	{
		// Sign-extends msb from its lowest nbits - 8 bits; for example, nbits 12, msb 0x0F and lsb
		// 0xFF give -1. Java takes shift counts mod 32, so only nbits 9 to 16 extend the sign.
		int shift = 32 - (nbits - 8);
		int imsb = (msb << shift) >> shift;
		int ilsb = lsb & 0xff;
		return (imsb << 8) + ilsb;
	}
}
