package com.garberex.dicom;

import java.util.EventListener;

/**
 * Interface for event listeners that want to be notified when a Dicom tag is
 * being written by a Dicom stream.
 * This object receives events containing information about the DataElement that
 * is about to be written and allows listeners to control how the tag is written.
 */

public interface
    TagWriteListener
    extends EventListener
{
    /**
     * Called when a new element's header is about to be written to the data stream.
     * The data of the element is available from the TagWriteEvent object.
     *
     * @param event The TagWriteEvent that contains the DataElement
     */
    public void
    beforeHeader( TagWriteEvent event );
}
