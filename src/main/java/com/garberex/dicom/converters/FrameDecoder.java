/*
 * Decodes one encoded frame into raw pixel bytes.
 */
package com.garberex.dicom.converters;

import java.io.IOException;

/**
 * An internal interface.
 */
interface FrameDecoder
{

	byte[] decode( byte[] encodedFrame ) throws IOException;

}
