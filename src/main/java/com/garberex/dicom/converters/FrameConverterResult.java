package com.garberex.dicom.converters;

/**
 * The outcome of FrameConverter.transform: for each frame, in source order, where it was written
 * in the output and how many bytes it takes.
 */
public class FrameConverterResult {

    private FrameResult[] frameResults;

    public FrameConverterResult(FrameResult[] frameResults) {
        this.frameResults = frameResults;
    }

    public FrameResult[] getFrameResults() {
        return frameResults;
    }

    /**
     * One converted frame: the offset of its first byte in the output and its length in bytes.
     */
    public static class FrameResult {

        private long offset;
        private long length;

        public FrameResult(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }

        public long getOffset() {
            return offset;
        }

        public long getLength() {
            return length;
        }
    }
}
