package com.garberex.codec.jpeg;

/**
 * describes a component in the current frame
 */
 class FrameComponent {
  /**
   * horizontal sampling factor 
   */
  int horizontalSampling;
  /**
   * vertical sampling factor
   */
  int verticalSampling;
  /**
   * The id of the quantizations table
   */
  int quantTableId;

}
