/*
 * Holds the three file-set identification values of a DICOMDIR (the file-set ID, the descriptor
 * file ID and that file's character set) in a mutable bean, filled either by the three-argument
 * constructor or by the setters.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.charset.DicomCharset;
import com.garberex.dicom.dir.FilesetIdentification;

public class FilesetIdentificationImpl implements FilesetIdentification {
	
  private String filesetId;            // 0004,1130(CS) M 1
  private String filesetDescriptorFileId;// 0004,1141(CS) 1C 1-8  
  private DicomCharset filesetDescriptorCharset; // 0004,1142(CS) 1C 1+
  
  /**
   * Leaves every field null; the setters fill them in afterwards.
   */
  public FilesetIdentificationImpl() {    
  }
  
  /**
   * Stores the values as given without checks, so null stands for an absent attribute; the reader
   * passes a null charset when (0004,1142) is missing.
   */
  public FilesetIdentificationImpl(
      String filesetId, 
      String filesetDescriptorFileId, 
      DicomCharset filesetDescriptorFileCharset) {
    this.filesetId = filesetId;
    this.filesetDescriptorFileId = filesetDescriptorFileId;
    this.filesetDescriptorCharset = filesetDescriptorFileCharset;
  }

  public String getFilesetId() {
    return filesetId;
  }

  public String getFilesetDescriptorFileId() {
    return this.filesetDescriptorFileId;
  }

  public DicomCharset getFilesetDescriptorCharset() {
    return this.filesetDescriptorCharset;
  }

  public void setFilesetId(String filesetId) {
    this.filesetId = filesetId;
  }

  public void setFilesetDescriptorFileId(String filesetDescriptorFileId) {
    this.filesetDescriptorFileId = filesetDescriptorFileId;
  }

  public void setFilesetDescriptorCharset(DicomCharset filesetDescriptorCharset) {
    this.filesetDescriptorCharset = filesetDescriptorCharset;
  }
}
