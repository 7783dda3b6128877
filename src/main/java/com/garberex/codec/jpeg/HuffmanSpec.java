package com.garberex.codec.jpeg;

class HuffmanSpec {
  /**
   * bitCount[I] is the number of symbols whose code is I bits long
   */
  public byte[] bitCounts = new byte[17];
  /**
   * the j-th element of symbols contains a symbol, whose code length is specified by the j-th word of bitCount
   */
  public byte[] symbols = new byte[256];

}
