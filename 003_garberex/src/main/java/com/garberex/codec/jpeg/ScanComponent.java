package com.garberex.codec.jpeg;

/**
 * A component in the current scan 
 */
 class ScanComponent {

  /**
   * the dc entropy coding table id 
   */
  int dcTableId;
  /** The ac entropy coding table id. 
   * 
   */
  int acTableId;
}
