package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes fixed-width integers and strings in the byte order chosen by the transfer syntax value
 * ts.
 */
class PrimitiveOutputStream
    extends OffsetOutputStream
{
    /**
     * Only ExplicitVRBigEndian selects big endian order; every other value, including this
     * default, writes little endian.
     */
    int     ts = TransferSyntax.ImplicitVRLittleEndian; // default
    int temp = 0;
    /**
     * These scratch buffers are reused by every write, so one stream must not be written from two
     * threads at once.
     */
    byte temp16[] = new byte[2];
	byte temp32[] = new byte[4];
    byte temp64[] = new byte[8];

	PrimitiveOutputStream( OutputStream out )
	{
        super( out );
	}

	PrimitiveOutputStream( OutputStream out, long beginoff )
	{
        super( out, beginoff );
	}

    // SET THE TRANSFER SYNTAX
    public void
    setTransferSyntax( int transferSyntax )
    {
        ts = transferSyntax;
    }

    // GET THE TRANSFER SYNTAX
    int getTransferSyntax ( )
    {
	    return ts;
    }

	// WRITE AN INT16
	public int
    writeInt16( int val )
    	throws IOException
	{
        // For example, 0x1234 is written as 12 34 when ts is ExplicitVRBigEndian, otherwise as 34 12.
        if ( ts == TransferSyntax.ExplicitVRBigEndian ) { // big endian
 		    temp16[1] = (byte) val;
            temp16[0] = (byte) (val >>> 8);
        }
		else {
            temp16[0] = (byte) val;
            temp16[1] = (byte) (val >>> 8);
        }

        write( temp16 );

        return 2;
	}


	// WRITE AN INT32
	public int
    writeInt32( int val )
    	throws IOException
	{
        if ( ts == TransferSyntax.ExplicitVRBigEndian ) { // big endian
			temp32[3] = (byte) val;
			temp32[2] = (byte) (val >>> 8);
			temp32[1] = (byte) (val >>> 16);
      		temp32[0] = (byte) (val >>> 24);
        }
		else {
			temp32[0] = (byte) val;
			temp32[1] = (byte) (val >>> 8);
			temp32[2] = (byte) (val >>> 16);
      		temp32[3] = (byte) (val >>> 24);
        }

        write( temp32 );

	    return 4;
	}


	// WRITE AN INT64
	int
    writeInt64( long val )
    	throws IOException
	{
        if ( ts == TransferSyntax.ExplicitVRBigEndian ) { // big endian
			temp64[7] = (byte) val;
			temp64[6] = (byte) (val >>> 8);
			temp64[5] = (byte) (val >>> 16);
			temp64[4] = (byte) (val >>> 24);
			temp64[3] = (byte) (val >>> 32);
			temp64[2] = (byte) (val >>> 40);
			temp64[1] = (byte) (val >>> 48);
			temp64[0] = (byte) (val >>> 56);
        }
		else {
			temp64[0] = (byte) val;
			temp64[1] = (byte) (val >>> 8);
			temp64[2] = (byte) (val >>> 16);
			temp64[3] = (byte) (val >>> 24);
			temp64[4] = (byte) (val >>> 32);
			temp64[5] = (byte) (val >>> 40);
			temp64[6] = (byte) (val >>> 48);
			temp64[7] = (byte) (val >>> 56);
        }

        write( temp64 );

	    return 8;
	}

	// WRITE A STRING
	public int
    writeString( String s )
		throws IOException
	{
		// Encodes with the platform default charset but returns the character count, not the byte
		// count.
		write( s.getBytes() );
		return s.length( );
	}
}
