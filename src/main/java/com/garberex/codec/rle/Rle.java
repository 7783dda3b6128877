package com.garberex.codec.rle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

 /**
 * The implementation of DICOM RLE (Run Length Encoded) image codec that follows the DICOM Part 5: 
 * Data Structures and Encoding specification. 
 */

public class Rle {
	
	/**
	 * the maximum length of a literal block or of a run
	 */
	static final int BLOCK_SIZE = 128;

    /**
     * columns of the image
     */
    int columns = 0;
    
    /**
     * rows of the image
     */
    int rows = 0;
    
    /**
     * count of pixels of the image
     */   
    int pixelCount = columns * rows;
    
    /**
     * number of segments (bytes per pixel) read from the RLE header
     */  
    int segmentCount;
    
    /**
     * offsets of the segments, read from the RLE header
     */  
    int[] segmentOffsets;
    
    byte planeData[][]; 
    
    //reads the RLE encoded input stream and decodes the data, step bytes apart
    private byte[] decodeByteRuns(InputStream inStream, byte[] data, int dataOffset, int step)
    throws IOException {
        int i = 0; 
        int previousRead = 0; // unused
        
        while (i < pixelCount) {

        	byte runLength = (byte) inStream.read() ; 
            if (runLength >= 0 && runLength <= 127) {
                for(int j=0; j < runLength +1; j++) {
                    if (i < pixelCount) {
                        data[i * step + dataOffset] = (byte) inStream.read();
                        i++;
                    }
                }
            } else if (runLength <= -1 && runLength >= -127) {
            	
            	byte read = (byte) inStream.read();
                for(int j=0; j < -runLength + 1; j++) {
                    if (i < pixelCount) {
                        data[i * step + dataOffset] = read; 
                        i++;
                    }
                }
            } else {
            	//ignore
            }
        }
        
        return data;
    }
    
    //reads the RLE encoded input stream and decodes the data
    private void decodeIntRuns(InputStream inStream, int data[], int shift)
    throws IOException {
        int i = 0; 
        int previousRead = 0; // unused
        
        while (i < pixelCount) {

        	byte runLength = (byte) inStream.read() ; 
            if (runLength >= 0 && runLength <= 127) {
                for(int j=0; j < runLength + 1; j++) {
                    if (i < pixelCount) {
                        data[i++] |= (inStream.read()<<shift);
                    }
                }
            } else if (runLength <= -1 && runLength >= -127) {
            	
            	byte read = (byte) inStream.read();
                for(int j=0; j < -runLength + 1; j++) {
                    if (i < pixelCount) {
                        data[i++] |= ((0x000000ff & (int)read)<<shift);
                    }
                }
            } else {
            	//ignore
            }
        }
    }
    
  //reads the RLE encoded input stream and decodes the data
    private void decodeShortRuns(InputStream inStream, short data[], int shift)
    throws IOException {
        int i = 0; 
        int previousRead = 0; // unused
        
        while (i < pixelCount) {

        	byte runLength = (byte) inStream.read() ; 
        	
            if (runLength >= 0 && runLength <= 127) {
                for(int j=0; j < runLength + 1; j++) {
                    if (i < pixelCount) {
                        data[i++] |= (inStream.read()<<shift);
                    }
                }
            } else if (runLength <= -1 && runLength >= -127) {
            	
            	byte read = (byte) inStream.read();
                for(int j=0; j < -runLength + 1; j++) {
                    if (i < pixelCount) {
                        data[i++] |= ((0x00ff & (short)read)<<shift);
                    }
                }
            } else {
            	//ignore
            }
        }
    }
    
    /**
     * encodes the input stream
     * @param inStream
     * @return the RLE encoded data
     */
    public byte[] encode(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int onHold = 0 ;
        int previous = 0;
        int repetition = 0;
        byte[] block = new byte[BLOCK_SIZE];

        int current;
        try {
            while( (current = inStream.read()) != -1 ) {

                if (onHold == 0) {
                    if (repetition == 0) {
                        // start of a new sequence
                        previous = current;
                        repetition++;

                    } else if (previous == current) {
                        // repeated byte
                        repetition++;

                        if (repetition == BLOCK_SIZE) {
                            outStream.write(1 - repetition);
                            outStream.write(previous);
                            repetition = 0;
                        }

                    } else if (repetition > 2) {
                        // run ended; writing it out
                        outStream.write(1 - repetition);
                        outStream.write(previous);
                        repetition = 1;
                        previous = current;

                    } else {
                        // run too short; moving it into the literal block
                        for (int j = 0; j < repetition; j++) {
                            block[onHold++] = (byte) previous;
                            if (onHold == BLOCK_SIZE) {
                                outStream.write(onHold - 1);
                                outStream.write(block, 0, onHold);
                                onHold = 0;
                            }
                        }
                        repetition = 0;
                        block[onHold++] = (byte) current;
                        if (onHold == BLOCK_SIZE) {
                            outStream.write(onHold - 1);
                            outStream.write(block, 0, onHold);
                            onHold = 0;
                        }

                    }
                } else if (repetition != 0) {
                    if (current == previous) {
                        // repeated byte
                        repetition++;

                        if (repetition == BLOCK_SIZE) {
                            // run reached its maximum; writing what we have and going for a new marker
                            outStream.write(onHold - 1);
                            outStream.write(block, 0, onHold);
                            outStream.write(1 - repetition);
                            outStream.write(previous);
                            repetition = 0;
                            onHold = 0;
                        }

                    } else {
                        // run ended; writing the literal block and the run
                        outStream.write(onHold - 1);
                        outStream.write(block, 0, onHold);
                        outStream.write(1 - repetition);
                        outStream.write(previous);
                        onHold = 0;
                        repetition = 1;
                        previous = current;

                    }
                } else if (block[onHold - 1] == current) {
                    // last literal byte repeats; turning it into a run
                    previous = current;
                    repetition = 2;
                    onHold--;

                } else {
                    block[onHold++] = (byte) current;
                    if (onHold == BLOCK_SIZE) {
                        outStream.write(onHold - 1);
                        outStream.write(block, 0, onHold);
                        onHold = 0;
                    }
                }
            
            }

        } catch (IOException e) {
            // a failing read cannot yield a complete encoding
            throw new UncheckedIOException(e);
        }
        // writing the literal block and the run still pending
        if (onHold > 0) {
            outStream.write(onHold - 1);
            outStream.write(block, 0, onHold);
        }
        if (repetition > 0) {
            outStream.write(1 - repetition);
            outStream.write(previous);
        }

        return outStream.toByteArray();

    }

    /**
     * reads the RLE header
     * @param inStream
     * @throws <code>IOException</code>
     */
    public void readHeader(InputStream inStream)
    throws IOException {
        
        segmentCount = StreamUtil.readInt(inStream);
        if (segmentCount < 0 || segmentCount > 15) {
            throw new IOException("Invalid number of RLE segments: " + segmentCount);
        }
        
        segmentOffsets = new int[15];
       
        for (int i = 0; i < 15; i++) {
          segmentOffsets[i]= StreamUtil.readInt(inStream);
        }
    }
    
    /**
     * reads the header and decodes the stream
     * @param inStream
     * @return the decoded data
     * @throws <code>IOException</code>
     */
    public byte[] read(InputStream inStream)
    throws IOException  {
        readHeader(inStream);
        byte[] segments = inStream.readAllBytes();
        byte[] data = new byte[columns * rows* segmentCount];
        if (segmentCount == 1) {
            decodeByteRuns(segment(segments, 0), data, 0, 1);
        } else if (segmentCount == 2) {
            // First segment contains high order bytes
            decodeByteRuns(segment(segments, 0), data, 1, 2);
            decodeByteRuns(segment(segments, 1), data, 0, 2);
        } else {
            for (int i = 0; i < segmentCount; i++) {
                decodeByteRuns(segment(segments, i), data, i, segmentCount);
            }
        }
        return data;
    }

    /**
     * reads the header and decodes the stream
     * @param inStream
     * @param data receives the decoded segments, one array per segment
     * @throws <code>IOException</code>
     */
    public void decodePlanes(InputStream inStream, byte[][]data)
    throws IOException {
        readHeader(inStream);
        byte[] segments = inStream.readAllBytes();
        if (segmentCount > data.length) {
            throw new IOException("Number of RLE segments exceeds the number of planes: " + segmentCount);
        }
        for (int i = 0; i < segmentCount; i++) {
            decodeByteRuns(segment(segments, i), data[i], 0, 1);
        }
    }

    /**
     * reads the header and decodes the stream
     * @param inStream
     * @param data receives the decoded 16 bit values
     * @throws <code>IOException</code>
     */
    public void decodeShorts(InputStream inStream, short[] data)
    throws IOException  {
        readHeader(inStream);
        byte[] segments = inStream.readAllBytes();
        //High byte
        decodeShortRuns(segment(segments, 0), data, 8);
         //Low byte
        decodeShortRuns(segment(segments, 1), data, 0);
    }

    /**
     * reads the header and decodes the stream
     * @param inStream
     * @param data receives the decoded opaque RGB values
     * @throws <code>IOException</code>
     */
    public void decodeInts(InputStream inStream, int[] data)
    throws IOException  {
        readHeader(inStream);
        byte[] segments = inStream.readAllBytes();
        for (int i = 0; i < data.length; i++)
            data[i] = 0xff000000;
        
        for (int i = 0; i < 3; i++) {
            decodeIntRuns(segment(segments, i), data, (2 - i) * 8);
        }
    }

    // the i'th segment of the bytes that follow the header
    private InputStream segment(byte[] segments, int i)
    throws IOException {
        return StreamUtil.segment(segments, segmentOffsets[i]);
    }
    
    /**
     * not implemented
     * @param inputStream
     * @return always null
     */
    public byte[] readRawPlanes(InputStream inputStream) throws IOException {
        return null;
    }
    /**
     * sets the image parameters.
     * @param columns
     * @param rows
     *
     */
    public void setDimension(int columns, int rows) {
    	this.columns = columns;
    	this.rows = rows;
    	this.pixelCount = rows * columns;
    }
}
