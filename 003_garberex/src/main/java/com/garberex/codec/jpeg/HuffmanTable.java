package com.garberex.codec.jpeg;

import java.io.IOException;

class HuffmanTable {

  /**
   * bitCounts[i] is the number of symbols whose encoding is I bits long
   */
  public byte[] bitCounts = new byte[17];

  public int tableId;
  public int segmentLength;

  /**
   * The following fields are technical fields to generate minXXX and
   * maxXXX fields 
   */
  
  
  int[] huffCodes = new int[257];
  byte[] huffSizes = new byte[257];
  
  byte[] symbols = new byte[256];

  /**
   * maxCode[I] is the largest code of length I, otherwise -1
   */
  public int[] maxCode = new int[18];

  /**
   * minCode[I] is the smallest code of length I 
   */
  public int[] minCode = new int[17];

  // These fields are used for fast lookup of values

  int[] lookupLength = new int[256];
  int[] valOffset = new int[17];
  int[] lookupValue = new int[256];
  static int[] LOW_BIT_MASKS = {
    0xffffffff,
    0x7fffffff,
    0x3fffffff,
    0x1fffffff,
    0x0fffffff,
    0x07ffffff,
    0x03ffffff,
    0x01ffffff,
    0x00ffffff,
    0x007fffff,
    0x003fffff,
    0x001fffff,
    0x000fffff,
    0x0007ffff,
    0x0003ffff,
    0x0001ffff,
    0x0000ffff,
    0x00007fff,
    0x00003fff,
    0x00001fff,
    0x00000fff,
    0x000007ff,
    0x000003ff,
    0x000001ff,
    0x000000ff,
    0x0000007f,
    0x0000003f,
    0x0000001f,
    0x0000000f,
    0x00000007,
    0x00000003,
    0x00000001 };

  /**
   * Parse the definition of one huffman-table. This function should
   * be called for each table of the huffman table marker segment
   *  
   * @param p_hufftable source data
   * @param index the current position in the stream
   * @return the new (updated) index
   * @throws IOException 
   */
  public int parse(byte[] p_hufftable, int index) throws IOException {
    int i = 1, j = 1, p, l, code;

    int count;
    {
      byte id = p_hufftable[index++];
      bitCounts[0] = 0;
      count = 0;

      for (i = 1; i <= 16; i++) {
        bitCounts[i] = p_hufftable[index++];
        count += bitCounts[i];
      }

      // a table holds at most 256 symbols
      if (count > 256) {
        throw new RuntimeException("Bogus DHT counts");
      }

      for (i = 0; i < count; i++) {
        symbols[i] = p_hufftable[index++];
      }
      segmentLength = 1 + 16 + count;

      if ((id & 0x10) == 0x10) {
        throw new RuntimeException("Huffman table for lossless JPEG is not defined");
      }
      this.tableId = id;
     
      if (id < 0 || id >= 4) {
        throw new RuntimeException("Bogus DHT index " + id);
      }
    }
    //	Figure C.1: make table of Huffman code length for each symbol
    	
    p = 0;
    for (l = 1; l <= 16; l++) {
      for (i = 1; i <= (int) bitCounts[l]; i++)
        huffSizes[p++] = (byte) l;
    }
    huffSizes[p] = 0;
    int numSymbols = p;

    // 	Figure C.2 generate the codes itself
    code = 0;
    j = 0;
    
    int huffsize_index=0;
    
    l = huffSizes[huffsize_index];
    
    while (huffSizes[huffsize_index]!=0) {
        while (huffSizes[huffsize_index]==l) {            // generate code
        	huffCodes[huffsize_index++]=code;
            code++;
        }
        code <<= 1;
        l++;
    }
   

    // Figure C.3: Generate decoding tables
    j = 0;
    for (l = 1; l <= 16; l++) {
      if (bitCounts[l] != 0) {
        valOffset[l] = j;		
        minCode[l] = huffCodes[j];	
        j += bitCounts[l];			
        maxCode[l] = huffCodes[j - 1];
      } else {
        // -1 if no codes of this length
        maxCode[l] = -1;			
      }
    }
    // Build the lookup tables for fast decoding
    for (i = 0; i < numSymbols; i++) {
      int sym = huffSizes[i];
      if (sym <= 8) {
        int ctr = huffCodes[i] << (8 - sym);
        int val = symbols[i];
        int ic_max;
       
        ic_max = ctr;
        
        if(sym < 8) {
        	ic_max = ctr | LOW_BIT_MASKS[24 + sym];
        }
        	for (int ic = ctr; ic <= ic_max; ic++) {
          lookupLength[ic] = sym;
          lookupValue[ic] = val;
        }
      }
    }
    return index;
  }

}
