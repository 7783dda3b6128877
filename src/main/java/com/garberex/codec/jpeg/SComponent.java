package com.garberex.codec.jpeg;

/**
 * A component in the current scan 
 */
 class SComponent {

  /**
   * the scan component selector
   */
  int cs;
  /**
   * the dc entropy coding table id 
   */
  int td;
  /** The ac entropy coding table id. 
   * 
   */
  int ta;
}
