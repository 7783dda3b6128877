package com.garberex.codec.jpeg;

/*
 * The decoder states of this codec. this information is needed for the huff_decode call
 */
class DecoderState {
  public HuffmanTable[] huffmanTables;
  public FrameComponent[] frameComponents;
  public SComponent[] scanComponents;
  //Predictor
  int predictor;
  int restartRows;
  int restartRowsLeft;
  int restartInterval;
  int restartIndex;
  
  public DecoderState() {
    huffmanTables = new HuffmanTable[4];
  }

}
