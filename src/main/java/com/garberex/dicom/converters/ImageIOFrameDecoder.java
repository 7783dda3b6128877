/*
 * Decodes a frame with the first javax.imageio reader registered for a MIME type and returns its
 * pixels as one byte array, with colour samples in red, green, blue order.
 */
package com.garberex.dicom.converters;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * An internal class.
 *
 */
class ImageIOFrameDecoder implements FrameDecoder
{

	private String mimeType;

	public ImageIOFrameDecoder( String mimeType )
	{
		this.mimeType = mimeType;
	}

	/**
	 * A new reader is obtained on each call; the finally block disposes it and closes the stream
	 * even when reading fails. Only image 0 is read.
	 */
	public byte[] decode( byte[] encodedFrame ) throws IOException
	{
		ImageReader imageReader = getImageReader( mimeType );

		ByteArrayInputStream bin = new ByteArrayInputStream( encodedFrame, 0, encodedFrame.length );
		MemoryCacheImageInputStream iInputStream = new MemoryCacheImageInputStream( bin );
		BufferedImage decodedImage;
		try
		{
			imageReader.setInput( iInputStream );

			ImageReadParam param = imageReader.getDefaultReadParam();

			decodedImage = imageReader.read( 0, param );
		}
		finally
		{
			imageReader.dispose();
			iInputStream.close();
		}

		DataBuffer dataBuffer = decodedImage.getData().getDataBuffer();

		// Only byte-typed buffers with a single bank are accepted; anything else throws
		// IOException.
		if ( dataBuffer.getDataType() == DataBuffer.TYPE_BYTE )
		{
			DataBufferByte dataBufferByte = (DataBufferByte) dataBuffer;

			// only a single data bank is supported
			if ( dataBufferByte.getNumBanks() != 1 )
			{
				throw new IOException( "Unsupported number of data banks in DataBuffer: " + dataBufferByte.getNumBanks() );
			}
		}
		else
		{
			throw new IOException( "Unsupported data buffer type: " + dataBuffer.getDataType() );
		}
		// return the byte data from the databuffer, in red, green, blue order for color
		byte[] data = ( (DataBufferByte) dataBuffer ).getData( 0 );
		// TYPE_3BYTE_BGR stores each pixel as blue, green, red, so bytes 0 and 2 of each triple
		// are swapped in place; 10,20,30 becomes 30,20,10.
		if ( decodedImage.getType() == BufferedImage.TYPE_3BYTE_BGR )
		{
			for ( int i = 0; i + 2 < data.length; i += 3 )
			{
				byte blue = data[i];
				data[i] = data[i + 2];
				data[i + 2] = blue;
			}
		}
		return data;
	}

	private ImageReader getImageReader( String MIMEType ) throws IOException
	{

		// Takes the first reader returned; if none is registered, an IOException names the MIME
		// type.
		Iterator iterator = ImageIO.getImageReadersByMIMEType( MIMEType );

		if ( iterator.hasNext() )
		{
			return (ImageReader) iterator.next();
		}
		else
		{
			throw new IOException( "No suitable image reader found for mimetype " + MIMEType );
		}
	}
}
