package com.garberex.dicom;

import java.io.InputStream;
import java.util.EventObject;

/**
 * This class represents a Dicom sequence item which has just been read,
 * together with the DataElement of the sequence it belongs to.
 * Objects of this class are passed to SequenceItemReadListener objects.
 */
public class
SequenceItemReadEvent
    extends EventObject
{
	private DataElement			dataElement;
	private DicomObject			sequenceItem;
	private MultiVRInputStream	in;

	public
    SequenceItemReadEvent
    (
        DataElement  dataElement,
        DicomObject  sequenceItem,
        MultiVRInputStream in
    )
	{
		// The event source is the DicomObject that owns dataElement; a null dataElement throws
		// before any field is set.
		super( dataElement.dcm );
		this.dataElement = dataElement;
		this.sequenceItem = sequenceItem;
		this.in = in;
	}

    public DataElement
    getDataElement( )
    {
		return dataElement;
	}

    public DicomObject
    getSequenceItem( )
    {
		return sequenceItem;
	}

	public long
    getOffset( )
	{
		// The offset comes from the item, so sequenceItem must not be null.
		return sequenceItem.offset;
	}

    public InputStream
    getInputStream( )
    {
		return in;
	}
}
