/*
 * During a DicomReader pass, records the header offsets of the next-record (0004,1400) and
 * lower-level (0004,1420) offset elements so callers can later patch their values.
 */
package com.garberex.dicom.dir.jit;

import com.garberex.dicom.TagReadEvent;
import com.garberex.dicom.TagReadListener;

public class JITOffsetListener implements TagReadListener {
  private long nextOffset;
  private long lowerOffset;
  
  public long getPositionNextDirRecordOffset() {
    return this.nextOffset;
  }

  public long getPositionLowerDirRecordOffset() {
    return this.lowerOffset;
  }

  /**
   * A tag that never appears leaves its offset at 0, and a later occurrence overwrites an earlier
   * one.
   */
  public void afterHeader(TagReadEvent e) {
    switch(e.getTag()){
      case 0x00041400: { // offset of the next directory record
        this.nextOffset = e.getOffset();
        break;
      }
      case 0x00041420: { // offset of referenced lower-level directory entity
        this.lowerOffset = e.getOffset();
        break;
      }
      default: break;
    }
  }

}
