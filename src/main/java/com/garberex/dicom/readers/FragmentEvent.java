/*
 * Event sent for each pixel data fragment, with the offset recorded after its header, its length
 * and whether it ends a frame.
 */
package com.garberex.dicom.readers;

public class FragmentEvent extends ReaderEvent {

    private long                    offset;
    private long                    length;
    /**
     * True for the offset table, for extra fragments when fragmented frames are not allowed, and
     * when the fragment ends with a JPEG end-of-image marker.
     */
    private boolean                 lastFragment;

    FragmentEvent(long offset, long length, boolean lastFragment) {
        super(EventType.FRAGMENT_EVENT);
        this.offset = offset;
        this.length = length;
        this.lastFragment = lastFragment;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public boolean isLastFragment() {
        return lastFragment;
    }
}
