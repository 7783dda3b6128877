package com.garberex.dicom;

import java.util.EventListener;

/**
 * Interface for event listeners that want to handle Dicom tags when they are
 * being read by a Dicom stream.
 * This object receives events containing information about the DataElement that
 * is being read and allows listeners to control how the tag is read.
 */

public interface
    TagReadListener
    extends EventListener
{
    /**
     * Called when a new element's header is encountered in the data stream.
     * The data of the element can be retrieved from the TagReadEvent object.
     * Additionally, reading of the element or the data of the element can be prohibited.
     * This can be accomplished with the following methods:
     * TagReadEvent.setDataReadStatus( TagReadEvent.SKIP_TAG_DATA )
     * and TagReadEvent.setDataReadStatus( TagReadEvent.SKIP_TAG )
     *
     * @param event The TagReadEvent that contains the read DataElement
     */
    public void
    afterHeader( TagReadEvent event );
}
