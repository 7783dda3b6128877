package com.garberex.dicom;

import java.io.OutputStream;
import java.util.EventObject;

/**
 * This class represents the information of a Dicom DataElement that is about
 * to be written. The TagWriteListener object will receive this object for
 * every DataElement that is to be written out by a stream.
 */
public class
    TagWriteEvent
        extends EventObject
{
    /** Requests the tag to be written out */
    public final static int WRITE_TAG = 0;

    /** Requests the next tag */
    public final static int NEXT_TAG  = 3;

    private OutputStream out;
    private DataElement dataElement;
    private long        offset;
    /**
     * Stays WRITE_TAG unless a listener changes it in beforeHeader.
     */
    private int         dataWriteStatus = WRITE_TAG;   // default
    private boolean     stopWriting     = false;

    TagWriteEvent
    (
        DataElement dataElement,
        OutputStream out,
        long offset
    )
    {
        // The source is the DicomObject of dataElement, which getDicomObject casts back;
        // dataElement must not be null.
        super( dataElement.dcm );
        this.dataElement = dataElement;
        this.out = out;
        this.offset = offset;
    }

    /** Returns the DicomObject that is currently being written */
    public DicomObject
    getDicomObject( )
    {
        return (DicomObject)getSource( );
    }

    /** Returns the group number of the next tag */
    public int
    getGroup( )
    {
        return dataElement.getGroup( );
    }

    /** Returns the element number of the next tag */
    public int
    getElement( )
    {
        return dataElement.getElement( );
    }

    /** Returns the next dicom tag, as int-constant */
    public int
    getTag( )
    {
        return DDict.lookupDDict( getGroup( ), getElement( ) );
    }

    /** Returns the VR of the next tag */
    public int
    getVRType( )
    {
        return dataElement.getVR( );
    }

    /** Returns the number of bytes that the data of the next tag occupies */
    public int
    getLength( )
    {
        // The long length is cast to int and wraps above Integer.MAX_VALUE.
        return (int)dataElement.dataLen;
    }

    /** Returns the OutputStream that is being used for writing */
    public OutputStream
    getOutputStream( )
    {
        return out;
    }

    /** Returns the DataElement object of the tag of this event */
    public DataElement
    getDataElement( )
    {
        return dataElement;
    }

    /** What happens with the next tag */
    public int
    getDataWriteStatus( )
    {
        return dataWriteStatus;
    }

    public void
    setDataWriteStatus( int dataWriteStatus )
    {
        // Values outside 0 to 3 throw and leave the current status unchanged.
        if ( dataWriteStatus < WRITE_TAG || dataWriteStatus > NEXT_TAG )
            throw new IllegalArgumentException( "unknown dataReadStatus: " + dataWriteStatus );
        this.dataWriteStatus = dataWriteStatus;
    }

    /** Return true if the writing of the stream should stop now */
    public boolean
    isStopWriting( )
    {
        return stopWriting;
    }

    public void
    setStopWriting( boolean stopWriting )
    {
        this.stopWriting = stopWriting;
    }

    /** Returns the offset of the next tag in the stream */
    public long
    getOffset( )
    {
        return offset;
    }
}
