/*
 * Decodes a frame by passing its bytes to a new Jpeg14Decoder on each call.
 */
package com.garberex.dicom.converters;

import com.garberex.codec.jpeg.Jpeg14Decoder;

import java.io.IOException;

/**
 * An internal class.
 *
 */
class JPEG14SelectionValue1Decoder implements FrameDecoder
{

	public byte[] decode( byte[] encodedFrame ) throws IOException
	{
		Jpeg14Decoder jpeg14Decoder = new Jpeg14Decoder();
		return jpeg14Decoder.decode( encodedFrame );
	}
	
}
