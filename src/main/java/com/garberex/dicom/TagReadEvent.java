package com.garberex.dicom;

import java.io.InputStream;
import java.util.EventObject;

/**
 * This class represents the information of a Dicom DataElement which has just been read.
 * The DataElement object of the tag of this event can be used to retrieve this data.
 * Objects of this class are passed to TagReadListener objects.
 */
public class
    TagReadEvent
        extends EventObject
{
    /** Requests the data of the tag to be read */
    public final static int READ_TAG_DATA = 0;

    /** Requests the data of the tag to be skipped  */
    public final static int SKIP_TAG_DATA = 1;

    /** Requests the tag to be skipped  */
    public final static int SKIP_TAG      = 2;

    /** Requests the next tag  */
    public final static int NEXT_TAG		= 3;

    private InputStream in;
    private DataElement dataElement;
    private long        offset;
    /**
     * Stays READ_TAG_DATA unless a listener changes it in afterHeader.
     */
    private int         dataReadStatus = READ_TAG_DATA;   // default
    private boolean     stopReading    = false;

    TagReadEvent
    (
        DataElement dataElement,
        InputStream in,
        long offset
    )
    {
        // The source is the DicomObject of dataElement, which getDicomObject casts back;
        // dataElement must not be null.
        super( dataElement.dcm );
        this.dataElement = dataElement;
        this.in = in;
        this.offset = offset;
    }

    /** Returns the DicomObject that is currently being read */
    public DicomObject
    getDicomObject( )
    {
        return (DicomObject)getSource( );
    }

    /** Returns the group number of the read tag */
    public int
    getGroup( )
    {
        return dataElement.getGroup( );
    }

    /** Returns the element number of the read tag */
    public int
    getElement( )
    {
        return dataElement.getElement( );
    }

    /** Returns the read dicom tag, as int-constant */
    public int
    getTag( )
    {
        // The tag is looked up from the group and element on every call rather than stored.
        return DDict.lookupDDict( getGroup( ), getElement( ) );
    }

    /** Returns the VR of the read tag */
    public int
    getVRType( )
    {
        return dataElement.getVR( );
    }

    /** Returns the number of bytes that the data of the read tag occupies */
    public int
    getLength( )
    {
        // The long length is cast to int, so lengths above Integer.MAX_VALUE wrap; use
        // getLengthAsLong for large data.
        return (int)dataElement.dataLen;
    }

    /** Returns the number of bytes that the data of the read tag occupies */
    public long
    getLengthAsLong( )
    {
        return dataElement.dataLen;
    }

    /** Returns the InputStream the tag is read from */
    public InputStream
    getInputStream( )
    {
        return in;
    }

    /** Returns the DataElement object of the tag of this event */
    public DataElement
    getDataElement( )
    {
        return dataElement;
    }

    /** What happens with the data of the read tag */
    public int
    getDataReadStatus( )
    {
        return dataReadStatus;
    }

    public void
    setDataReadStatus( int dataReadStatus )
    {
        // Values outside 0 to 3 throw and leave the current status unchanged.
        if ( dataReadStatus < READ_TAG_DATA || dataReadStatus > NEXT_TAG )
            throw new IllegalArgumentException( "unknown dataReadStatus: " + dataReadStatus );
        this.dataReadStatus = dataReadStatus;
    }

    /** Return true if the reading of the stream should stop now */
    public boolean
    isStopReading( )
    {
        return stopReading;
    }

    public void
    setStopReading( boolean stopReading )
    {
        this.stopReading = stopReading;
    }

    /** Returns the offset of the read tag in the stream */
    public long
    getOffset( )
    {
        return offset;
    }
}
