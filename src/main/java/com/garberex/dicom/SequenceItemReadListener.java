package com.garberex.dicom;

/**
 * Interface for event listeners that want to handle Dicom Sequence Items when they are
 * being read by a Dicom stream.
 */
public interface
SequenceItemReadListener
{
	/**
	 * Called once for each sequence item, just after that item has been read.
	 */
	public void afterSequenceItem( SequenceItemReadEvent e );
}
