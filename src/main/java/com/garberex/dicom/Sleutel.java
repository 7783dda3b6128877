/*
 * Reads a key resource from the classpath and ends the process through System.exit(0) when it is
 * missing, holds a non-numeric or mismatched version, or has passed its time. checkKey reads 19
 * lines into an expiry time, then 3 more into a version, from one reader, so the two decoders must
 * run in that order. Each line is parsed as a long and reduced modulo num.
 */
package com.garberex.dicom;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class
Sleutel
{
	private long	num	= 122;
	/**
	 * MAX_VALUE means no expiry; checkTime accepts it at once.
	 */
	private long	sleutel	= Long.MAX_VALUE;

	private long
	decodeTime( BufferedReader in )
	{
		long k = 0;

		try
		{
			for ( int i = 0; i < 19; i++ )
			{
				k = k * 10;

				String s = in.readLine( );

				long l = Long.parseLong( s ) % num;

				k = k + l;
			}
			return k;
		}
		catch ( Throwable t )
		{
			t.printStackTrace( );

			// A short or unparsable file yields 0, which checkTime treats as expired.
			return 0;
		}
	}

	private String
	decodeVersion( BufferedReader in )
	{
		String version = "";
		String line;
		int i = 0;

		try
		{
			while ( i < 3 )
			{
				line = in.readLine( );
				if ( line != null ) {
					long l = Long.parseLong( line ) % num;
					// Each reduced line becomes one character, so a version has exactly three
					// characters or is null.
					version = version + (char)l;
				}
				else
					return null;
				i++;
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace( );
			return null;
		}
		return version;
	}

	private long
	numberOfDays( )
	{
		long	diff = ( sleutel - System.currentTimeMillis( ) );

		// Integer division truncates, so 1.5 days left prints as 1.
		return diff / ( 24 * 60 * 60 * 1000 );
	}

	private boolean
	checkTime( )
	{
		if ( sleutel == Long.MAX_VALUE )
			return true;

		if ( sleutel == 0 )
			return false;

		if ( sleutel > System.currentTimeMillis( ) )
		{
			System.out.println( "Your evaluation copy of JDT expires in "
					+ numberOfDays( ) + " days." );
			return true;
		}

		return false;
	}

	private void
	printPest( )
	{
		System.out.println( "Your evaluation copy of Examplesoft JDT has expired." );
		System.out.println( "Please contact Examplesoft (www.examplesoft.example) for a license." );
	}

	private void
	printKeyNotFound( )
	{
		System.out.println( "Unable to find key file 'jdt.key' in classpath" );
	}

	private void
	printIncompatibleKey( )
	{
		System.out.println( "Key is for JDT version < 1.19. This is JDT version: "
				+ Jdt.getVersion( ) );
		System.out.println( "Please contact Examplesoft (www.examplesoft.example) for a new key." );
	}

	private void
	printWrongVersionKey( String keyVersion )
	{
		System.out.println( "Key is for JDT version " + keyVersion
				+ ". This is JDT version " + Jdt.getVersion( ) );
		System.out.println( "Please contact Examplesoft (www.examplesoft.example) for a new key." );
	}

	void
	checkKey( )
	{
		InputStream in = getClass( ).getResourceAsStream("/jdt.key");

		if ( in == null )
		{
			printKeyNotFound( );
			System.exit( 0 );
		}

		BufferedReader br = new BufferedReader( new InputStreamReader( in ) );

		sleutel = decodeTime( br );

		String version = decodeVersion( br );

		try
		{
			// Only a numeric version passes; any other value is handled as incompatible below.
			Long.parseLong( version );
		}
		catch ( NumberFormatException nfe )
		{
			version = null;
		}

		// "000" is accepted for any version, otherwise the key must match major and minor joined
		// as text.
		if ( version == null )
		{
			printIncompatibleKey( );
			System.exit( 0 );
		}
		else if ( (!version.equals( "000" )) && (!version.equals( ""+Jdt.MAJOR_VERSION+Jdt.MINOR_VERSION)) )
		{
			printWrongVersionKey( version );
			System.exit( 0 );
		}

		// Time is checked only after the version checks pass.
		if ( !checkTime( ) )
		{
			printPest( );
			System.exit( 0 );
		}
	}

    public static void
    main( String[] args )
    {
        Sleutel sl = new Sleutel();
        sl.checkKey();
    }
}
