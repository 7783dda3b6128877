package com.garberex.codec.jpeg;

/**
 * Decompression state shared by the decoder: tables, components and scan
 * parameters.
 */
class DecompressInfo
{

	public HuffmanTable[] hts = new HuffmanTable[4];
	public FComponent[] fcomps;
	public SComponent[] scomps;

	int predictor;
	int restartInRows;
	int restartRowsToGo;
	int restartInterval;
	int nextRestartNum;
	int se;
	int ah;
	int al;
}
