/*
 * Writes fixed-length DICOM values from boxed objects. Each writer casts the Object to the type
 * its VR expects and passes it to the inherited integer or string writers, which choose byte order
 * from the transfer syntax. writeFixed picks the writer from a numeric VR code and returns the
 * byte count it reports. A wrong boxed type throws ClassCastException.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;

class SingleVROutputStream
    extends PrimitiveOutputStream
{
	SingleVROutputStream( OutputStream out )
	{
		super( out );
	}

	SingleVROutputStream( OutputStream out, long beginoff )
	{
		super( out, beginoff );
	}

	int
    writeAS( Object value )
		throws IOException
	{
		return writeString( (String)value );
	}

	int
    writeAT( Object value )
		throws IOException
	{
		ATValue   at = (ATValue)value;
		// Group then element, each as 16 bits, so an AT value always reports 4 bytes.
		return writeInt16( at.getGroup( ) ) + writeInt16( at.getElement( ) );
	}

	int
    writeFL( Object value )
    	throws IOException
	{
        // floatToIntBits keeps the IEEE bit pattern but folds every NaN into one canonical NaN.
        int intbits = Float.floatToIntBits( ((Float)value).floatValue( ) );
		return writeInt32( intbits );
	}

	int
    writeFD( Object value )
    	throws IOException
	{
        long longbits = Double.doubleToLongBits( ((Double)value).doubleValue( ) );
		return writeInt64( longbits );
	}

	int
    writeSL( Object value )
		throws IOException
	{
		// intValue keeps only the low 32 bits, so a Long outside the int range is truncated.
		return writeInt32( ((Long)value).intValue( ) );
	}

	int
    writeSS( Object value )
		throws IOException
	{
		return writeInt16( ((Short)value).intValue( ) );
	}

	int
    writeUL( Object value )
		throws IOException
	{
		// An unsigned value up to 4294967295L still fits, since its low 32 bits are written
		// unchanged.
		return writeInt32( ((Long)value).intValue( ) );
	}

	int
    writeUS( Object value )
		throws IOException
	{
		return writeInt16( ((Integer)value).intValue( ) );
	}

	int
    writeUS_SS( Object value )
		throws IOException
	{
		return writeInt16( ((Integer)value).intValue( ) );
	}

	int
    writeFixed( Object value, int dcm_type )
		throws IOException
	{
		switch ( dcm_type )
		{
            // VR's that are written as fixed length
			case 17 : return writeAS( value );       // AS

			case 5 : return writeAT( value );        // AT

			case 20 : return writeFD( value );       // FD

			case 26 : return writeFL( value );       // FL

			case 19 : return writeSL( value );       // SL

			case 23 : return writeSS( value );       // SS

			case 1 : return writeUL( value );        // UL

			case 3 : return writeUS( value );        // US

			case 21 : return writeUS_SS( value );    // US or SS
		}

		// A VR code not listed above writes nothing and reports 0 bytes.
		return 0;
	}
}
