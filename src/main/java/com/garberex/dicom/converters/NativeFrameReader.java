/*
 * Reads native frames from the pixel data stream in buffer-sized pieces, counting the bytes so
 * close can skip the one padding byte that an odd total leaves.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.MultiVRInputStream;

import java.io.IOException;

class NativeFrameReader implements FrameReader {

	private MultiVRInputStream multiVRInputStream;

	private long bytesRead = 0;

	public NativeFrameReader(MultiVRInputStream multiVRInputStream) {
		this.multiVRInputStream = multiVRInputStream;
	}

	@Override
	public byte[] readFrame(byte[] buffer) 
			throws IOException {

		// readFully fills the whole caller buffer, so the buffer length sets the frame size.
		multiVRInputStream.readFully(buffer);
		bytesRead += buffer.length;
		return buffer;
	}

	@Override
	public void close() throws DicomException, IOException 
	{
		// skip the padding byte of an odd-length pixel data element
		if(bytesRead % 2 > 0)
		{
			multiVRInputStream.read();
		}
	}
}
