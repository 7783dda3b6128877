package com.garberex.dicom;

import java.io.IOException;
import java.io.InputStream;

class SingleVRInputStream
    extends PrimitiveInputStream
{
	SingleVRInputStream( InputStream in )
	{
		super( in );
	}

	SingleVRInputStream( InputStream in, int beginoff )
	{
		super( in, beginoff );
	}

	private String
    readAS( )
		throws IOException
	{
		// AS values always occupy exactly four characters.
		return readString( 4 );
	}

	private ATValue
    readAT( )
		throws IOException
	{
		// The group is read first, then the element, matching the order writeAT uses.
		return new ATValue( readUInt16( ), readUInt16( ) );
	}

	private Float
    readFL( )
		throws IOException
	{
        int intbits = readUInt32( );
		return new Float( Float.intBitsToFloat( intbits ) );
	}

	private Double
    readFD( )
		throws IOException
	{
        // All 64 bits are reinterpreted as a double, so the sign of the raw read does not matter.
        long longbits = readSInt64( );  // not a mistake: it's signed indeed
		return new Double( Double.longBitsToDouble( longbits ) );
	}

	private Long
    readSL( )
		throws IOException
	{
		return new Long( readSInt32( ) ); // not a mistake: it's signed indeed
	}

	private Short
    readSS( )
		throws IOException
	{
		return new Short( (short)readSInt16( ) ); // not a mistake: it's signed indeed
	}

	private Long
    readUL( )
		throws IOException
	{
		// Returned as a Long so an unsigned 32-bit value fits.
		return new Long( unsignToLong( readUInt32( ) ) );
	}

	private Integer
    readUS( )
		throws IOException
	{
		return new Integer( readUInt16( ) );
	}

	private Integer
    readUS_SS( )
		throws IOException
	{
		return new Integer( readUInt16( ) );
	}

	/**
	 * Returns null for any VR code outside the fixed-length set, so callers must handle other
	 * types themselves.
	 */
	Object
    readFixed( int dcm_type )
		throws IOException
	{
		switch ( dcm_type )
		{
            // VR's that are read as fixed length
			case 17 : return readAS( );       // AS

			case 5 : return readAT( );        // AT

			case 20 : return readFD( );       // FD

			case 26 : return readFL( );       // FL

			case 19 : return readSL( );       // SL

			case 23 : return readSS( );       // SS

			case 1 : return readUL( );        // UL

			case 3 : return readUS( );        // US

			case 21 : return readUS_SS( );    // US or SS
		}

		return null;
	}
}
