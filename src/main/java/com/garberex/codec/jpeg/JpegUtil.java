package com.garberex.codec.jpeg;

/**
 * Helpers for encapsulated JPEG data.
 */
public class JpegUtil
{

	/**
	 * Tells whether a fragment ends a JPEG frame: its last bytes hold the
	 * EOI marker (0xFF 0xD9).
	 * 
	 * @param frameFragmentBytes
	 *            the fragment, or at least its last bytes
	 * @return true if the EOI marker is found
	 */
	public static boolean hasEOIMarker(byte[] frameFragmentBytes)
	{

		int fragmentLength = frameFragmentBytes.length;
		if (fragmentLength < 2) {
			return false;
		}

		if (fragmentLength == 2) {
			return (frameFragmentBytes[0] == (byte) 0xFF && frameFragmentBytes[1] == (byte) 0xD9);
		}

		byte lastByte = frameFragmentBytes[fragmentLength - 1];
		byte secondToLastByte = frameFragmentBytes[fragmentLength - 2];
		byte thirdToLastByte = frameFragmentBytes[fragmentLength - 3];

		return (secondToLastByte == (byte) 0xFF && lastByte == (byte) 0xD9)
				|| (thirdToLastByte == (byte) 0xFF && secondToLastByte == (byte) 0xD9)
				|| (secondToLastByte == (byte) 0xD9 && lastByte == (byte) 0xFF)
				|| (thirdToLastByte == (byte) 0xD9 && secondToLastByte == (byte) 0xFF);

	}
}
