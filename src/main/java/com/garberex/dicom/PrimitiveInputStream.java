package com.garberex.dicom;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Reads fixed-width integers and strings in the byte order chosen by the transfer syntax value
 * ts; the reading twin of PrimitiveOutputStream.
 */
class PrimitiveInputStream
    extends OffsetInputStream
{
    /**
     * Only ExplicitVRBigEndian selects big endian order; every other value, including this
     * default, reads little endian.
     */
    int ts = TransferSyntax.ImplicitVRLittleEndian; // default
    byte temp16[] = new byte[2];
    byte temp32[] = new byte[4];
    byte temp64[] = new byte[8];

    /** bytes given back by reset, taken off the offset of the underlying stream */
    private long rewound = 0;
    private long markOffset = 0;

    PrimitiveInputStream( InputStream in )
    {
        super( in );
    }

    PrimitiveInputStream( InputStream in, int beginoff )
    {
        super( in, beginoff );
    }

    // SET THE TRANSFER SYNTAX
    public void
    setTransferSyntax( int transferSyntax )
    {
        ts = transferSyntax;
    }

    // GET THE TRANSFER SYNTAX
    public int
    getTransferSyntax( )
    {
        return ts;
    }

    public int
    readUInt16( )
        throws IOException
    {
        readFully( temp16 );
        if ( ts == TransferSyntax.ExplicitVRBigEndian ) // big endian
            return ( (temp16[0] & 0xFF) << 8 ) | ( temp16[1] & 0xFF );
        return ( (temp16[1] & 0xFF) << 8 ) | ( temp16[0] & 0xFF );
    }

    public int
    readSInt16( )
        throws IOException
    {
        return (short)readUInt16( );
    }

    /** The 32 bits as an int; see readUInt32AsLong for the unsigned value. */
    public int
    readUInt32( )
        throws IOException
    {
        readFully( temp32 );
        if ( ts == TransferSyntax.ExplicitVRBigEndian ) // big endian
            return ( (temp32[0] & 0xFF) << 24 ) | ( (temp32[1] & 0xFF) << 16 )
                | ( (temp32[2] & 0xFF) << 8 ) | ( temp32[3] & 0xFF );
        return ( (temp32[3] & 0xFF) << 24 ) | ( (temp32[2] & 0xFF) << 16 )
            | ( (temp32[1] & 0xFF) << 8 ) | ( temp32[0] & 0xFF );
    }

    public int
    readSInt32( )
        throws IOException
    {
        return readUInt32( );
    }

    public long
    readUInt32AsLong( )
        throws IOException
    {
        return unsignToLong( readUInt32( ) );
    }

    public long
    readUInt64( )
        throws IOException
    {
        readFully( temp64 );
        long l = 0;
        for ( int i = 0; i < 8; i++ )
        {
            int b = temp64[ ts == TransferSyntax.ExplicitVRBigEndian ? i : 7 - i ] & 0xFF;
            l = ( l << 8 ) | b;
        }
        return l;
    }

    public long
    readSInt64( )
        throws IOException
    {
        return readUInt64( );
    }

    // READ A STRING of len bytes, one character per byte
    public String
    readString( int len )
        throws IOException
    {
        byte[] b = new byte[len];
        readFully( b );
        return new String( b, "ISO-8859-1" );
    }

    static long
    unsignToLong( int i )
    {
        return i & 0xFFFFFFFFL;
    }

    /** Pushes a 16-bit value back, so the next readUInt16 returns it. */
    public void
    unreadUInt16( int val )
        throws IOException
    {
        if ( ts == TransferSyntax.ExplicitVRBigEndian ) // big endian
            unread( new byte[] { (byte)(val >>> 8), (byte)val } );
        else
            unread( new byte[] { (byte)val, (byte)(val >>> 8) } );
    }

    public long
    getOffset( )
    {
        return super.getOffset( ) - rewound;
    }

    public boolean
    markSupported( )
    {
        return true;
    }

    /**
     * Marks the current position; bytes pushed back before are kept in front of the marked data.
     */
    public synchronized void
    mark( int readlimit )
    {
        if ( pos < buf.length )
        {
            in = new SequenceInputStream( new ByteArrayInputStream( buf.clone( ), pos, buf.length - pos ), in );
            pos = buf.length;
        }
        if ( !in.markSupported( ) )
            in = new BufferedInputStream( in );
        in.mark( readlimit + buf.length );
        markOffset = getOffset( );
    }

    public synchronized void
    reset( )
        throws IOException
    {
        if ( pos < buf.length )
            throw new IOException( "bytes pushed back since mark" );
        in.reset( );
        rewound += getOffset( ) - markOffset;
    }
}
