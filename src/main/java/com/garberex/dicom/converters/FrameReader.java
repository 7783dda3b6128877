package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;

import java.io.IOException;

/**
 * 
 * An internal interface. Use this class to read native/uncompressed frames from a MultiVRInputStream. 
 *
 */
interface FrameReader
{
    /**
     * Read a native/uncompressed frame (pixel-matrix) from a MultiVRInputStream
     * 
     * @param frame optional (pre-allocated) buffer to store the frame, may be null
     * @return the frame data
     */
    public byte[] readFrame( byte[] frame )
            throws IOException, DicomException;

    /**
     * Called once after the last frame. FrameConverter does not reach it if reading a frame
     * throws.
     */
    public void close() throws IOException, DicomException;
}
