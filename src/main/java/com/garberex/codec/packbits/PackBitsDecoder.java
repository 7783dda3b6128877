/*
 * Encodes a byte stream into PackBits records and decodes banded PackBits data into byte, short or
 * packed int samples. compress reads its input one byte at a time, keeping pending literals in a
 * 128-byte buffer plus one pending repeated byte with its count, and writes a header byte followed
 * by data for each record. The decode methods read a header holding the band count and 15 band
 * offsets, load the remaining bytes, and expand each band from its offset into the caller's
 * arrays. pixelCount bounds how many samples each band yields; it starts at zero, so setDimensions
 * has to run before decoding.
 */
package com.garberex.codec.packbits;

import com.garberex.codec.rle.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Encodes and decodes image data with the PackBits
 * run-length scheme, reading from input streams.
 *  
 *
 */

public class PackBitsDecoder {
	
	int width = 0;
	int height = 0;
	/**
	 * Computed from 0 * 0 at construction; only setDimensions changes it.
	 */
	int pixelCount = width * height; // pixels per image
  
	int bandCount; // bands per pixel
	int[] bandOffsets;
	byte[][] bandData;
  
	static final int MAX_RUN = 128;
  
	  /**
	   * A header n from 0 to 127 precedes n+1 literal bytes, and 1 - count precedes one byte
	   * repeated count times. Example A A A B gives -2 A (three A) and then, at end of stream, 0
	   * B. Runs of two or fewer are folded into the literal buffer, literal blocks and runs are
	   * cut at 128 bytes, and read errors are rethrown as RuntimeException.
	   */
	  public byte[] compress(InputStream input) {
	  byte[] buffer = new byte[MAX_RUN];
	  int nextByte, expectNextByte = 0;
	  int i = 0;
	  int count = 0;
	  
	  
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  
	  while(true) {
	  
	  try{
		  	 nextByte = input.read();
	      }catch(Exception ex){
	    	  	throw new RuntimeException(ex);
	      	}
	  
	  if (nextByte == -1) { // end of stream, write what is pending
		  if (i > 0) {
			  baos.write(i-1);
			  baos.write(buffer, 0, i);
		  }
		  if (count > 0) {
			  baos.write(1-count);
			  baos.write(expectNextByte);
		  }
		  break;
	  }
	  
	  
	  // No literals are pending, so the new byte can only extend, end or start a run.
	  if (i == 0){
		  if (count == 0){
			  expectNextByte = nextByte;
			  count++;
		  }
		  else {
	      if (expectNextByte == nextByte) {
	        count++;
	        if (count == MAX_RUN) {
	        baos.write(1-count);
	        baos.write(expectNextByte);
	        
	        count=0;
	        }
	      } else { // != expectNextByte
	        // A run of three or more is written at once; shorter runs cost less as literals.
	        if (count > 2) {
	        	 baos.write(1-count);
	        	 baos.write(expectNextByte);
	              expectNextByte = nextByte;
	              count = 1;
	        } else {// short run, moved into the literal string
	          // shift
	          for (int ii = 0; ii < count; ii++) {
	            buffer[i++] = (byte) expectNextByte;
	            if (i == MAX_RUN){
	            	baos.write(i-1);
           			baos.write(buffer, 0, i);
           			i=0;
	            }
	            	
	          }
	          // initialize new
	          count = 0;
	          buffer[i++] = (byte) nextByte;
	          if (i == MAX_RUN){
	        	  			baos.write(i-1);
	        	  			baos.write(buffer, 0, i);
	        	  			i=0;
	          }
	        }
	      }
	    }
	 }
	  else if (count != 0) { // a run follows the literal string
	      if (nextByte == expectNextByte) {
	          count++;
	          if (count == MAX_RUN) {
   			baos.write(i-1);
   			baos.write(buffer, 0, i);
   			baos.write(1-count);
   			baos.write(expectNextByte);
   			count = 0;
   			i = 0;
	          }
	        } else { // a new one
	          baos.write(i-1);
	          baos.write(buffer, 0, i);
	          baos.write(1-count);
	          baos.write(expectNextByte);
	          i = 0;
	          count = 1;
	          expectNextByte = nextByte;
	        }
		  }
	  else { // literal string without a pending run
	      // The new byte is compared with the last literal; on a match that literal is taken back
	      // out of the buffer and becomes a run of two.
	      if (buffer[i-1] == nextByte) {
	          // the last literal starts a run
	          expectNextByte = nextByte;
	          count = 2;
	          i--;
	      } else {
	          buffer[i++] = (byte) nextByte;
	          if (i == MAX_RUN){
	        	  			baos.write(i-1);
	        	  			baos.write(buffer, 0, i);
	        	  			i=0;
	          }
	      }
	  }
	  }
	  return baos.toByteArray();
	  }
  
	  /**
	   * Reads the band count and then 15 offsets, each through StreamUtil.readInt.
	   */
	  public void readHeader(InputStream is) throws IOException {
	    bandCount = StreamUtil.readInt(is);
	    bandOffsets = new int[15];
	    for (int i = 0; i < 15; i++) {
	      bandOffsets[i] = StreamUtil.readInt(is);
	    }    
	  }

	  /**
	   * Header 0 to 127 copies the next b+1 bytes, -1 to -127 repeats the next byte 1-b times, and
	   * -128 reads no data. Writes start at data[bandOffset] and stop after pixelCount samples.
	   */
	  private byte[] fillBytes(InputStream input, byte[] data, int bandOffset)
	    throws IOException{	
		  	byte b;
	    	int count;
	    	int idx = 0;
	    	int outIndex = 0;
	    
	    while (idx < pixelCount) {
	      b = (byte) input.read();
	      if (b >= 0 && b <= 127) {
	        count = b;
	        for (int i = 0; i < count + 1; i++) {
	          if (idx < pixelCount) {
	            data[bandOffset + idx++] = (byte) input.read();
	          }
	        }
	      } else if (b <= -1 && b >= -127) {
	        count = b;
	        byte repeated = (byte) input.read();
	        for (int i = 0; i < -count + 1; i++) {
	          if (idx < pixelCount) {
	            data[bandOffset + idx++] = repeated;
	          }
	        }
	      }
	    }
	    return data;
	  }

  
  /**
   * Same record format; each decoded byte is shifted to bitOffset and ORed into data, so several
   * bands combine into one int.
   */
  private void fillInts(InputStream input, int[] data, int bitOffset)
			    throws IOException {
			    byte b;
			    int count;
			    int idx = 0;
			    int outIndex = 0;
			    
			    while (idx < pixelCount) {
			      b = (byte) input.read();
			      if (b >= 0 && b <= 127) {
			        count = b;
			        for (int i = 0; i < count + 1; i++) {
			          if (idx < pixelCount) {
			            data[idx++] |= input.read() << bitOffset;
			          }
			        }
			      } else if (b <= -1 && b >= -127) {
			        count = b;
			        byte repeated = (byte) input.read();
			        for (int i = 0; i < -count + 1; i++) {
			          if (idx < pixelCount) {
			            data[idx++] |= (repeated & 0xFF) << bitOffset;
			          }
			        }
			      }
			    }
			  }
  
  /**
   * Same record format, ORing each byte at bitOffset into a short.
   */
  private void fillShorts(InputStream input, short[] data, int bitOffset)
    throws IOException {
		    byte b;
		    int count;
		    int idx = 0;
		    int outIndex = 0;
		    
		    while (idx < pixelCount) {
		      b = (byte) input.read();
		      if (b >= 0 && b <= 127) {
		        count = b;
		        for (int i = 0; i < count + 1; i++) {
		          if (idx < pixelCount) {
		            data[idx++] |= input.read() << bitOffset;
		          }
		        }
		      } else if (b <= -1 && b >= -127) {
		        count = b;
		        byte repeated = (byte) input.read();
		        for (int i = 0; i < -count + 1; i++) {
		          if (idx < pixelCount) {
		            data[idx++] |= ((short) repeated & 0xFF) << bitOffset;
		          }
		        }
		      }
		    }
		  }
  
	  public byte[] decodeRaw(InputStream is) throws IOException {
	    return null;
	  }

  
	  /**
	   * Output is band-planar: band i fills width*height bytes starting at i*width*height.
	   */
	  public byte[] decodeBytes(InputStream input) throws IOException {
	    readHeader (input);
	    byte[] bands = input.readAllBytes();
	    byte[] data = new byte[width * height * bandCount];
	    for (int i = 0; i < bandCount; i++) {
	      fillBytes(band(bands, i), data, i * (width * height));
	    }
	    return data;
	  }

  
	  /**
	   * Each band goes into its own array data[i], which needs at least pixelCount entries.
	   */
	  public void decodeRows(InputStream input, byte[][] data) throws IOException {
	    readHeader(input);
	    byte[] bands = input.readAllBytes();
	    for (int i = 0; i < bandCount; i++) {
	      fillBytes(band(bands, i), data[i], 0);
	    }
	  }

  
	  /**
	   * Band 0 gives the high byte and band 1 the low byte of each short; bits already in data are
	   * kept because bands are ORed in.
	   */
	  public void decodeShorts(InputStream input, short[] data) throws IOException {
	    readHeader(input);
	    byte[] bands = input.readAllBytes();
	    fillShorts(band(bands, 0), data, 8);
	    fillShorts(band(bands, 1), data, 0);
	  }

  
	  /**
	   * Each int starts with 0xFF in its top byte, then bands 0, 1 and 2 fill bits 16-23, 8-15 and
	   * 0-7; e.g. bytes 0x12, 0x34, 0x56 give 0xFF123456.
	   */
	  public void decodeInts(InputStream input, int[] data) throws IOException {
	    readHeader(input);
	    byte[] bands = input.readAllBytes();
	    for (int i = 0; i < data.length; i++) {
	      data[i] = 0xFF << 24;
	    }
	    for (int i = 0; i < 3; i++) {
	      fillInts(band(bands, i), data, (2 - i) * 8);
	    }
	  }

	  // the i'th band of the bytes that follow the 64 byte header
	  private InputStream band(byte[] bands, int i) throws IOException {
	    return StreamUtil.segment(bands, bandOffsets[i]);
	  }

	  /**
	   * pixelCount is refreshed here, and it bounds every band the decode methods expand.
	   */
	  public void setDimensions(int width, int height) {
	    this.width = width;
	    this.height = height;
	    this.pixelCount = width * height;
	  }
}
