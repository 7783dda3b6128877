package com.garberex.dicom;

/**
 * This variation on the <code>TagReadListener</code> also
 * receives an event at the end of each tag.
 *
 * @see com.garberex.dicom.TagReadListener
 */
public interface
    TagRead2Listener
    extends TagReadListener
{
    /**
     * Called at the end of each tag, after afterHeader has already seen that tag's header.
     */
    public void
    afterData( TagReadEvent e );
}
