package com.garberex.codec.jpeg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  a class that reads all HuffmanTable definitions of one DHT segment
 */
class HuffmanTableReader
{
	private List tables = new ArrayList();

	public HuffmanTable[] getTables()
	{
		return (HuffmanTable[]) tables.toArray(new HuffmanTable[tables.size()]);
	}

	
	public int read(byte[] inbuffer, int bytecounter) throws IOException
	{
		int count = 0; 
		int index = 0; 
		int read = 0;

		int length = (inbuffer[bytecounter++] & 0xFF) << 8;
		length += (inbuffer[bytecounter++] & 0xFF);
		length -= 2;

		// A segment may hold zero, one or more than one table.

		while (length > 0)
		{
			HuffmanTable ht = new HuffmanTable();
			
			read = ht.read(inbuffer, bytecounter);
			
			bytecounter += read;
			length -= read;
			
			tables.add(ht);
		}
		
		return bytecounter;
	}
}
