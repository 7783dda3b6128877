package com.garberex.dicom.dir;

import com.garberex.dicom.charset.DicomCharset;

/**
 * File-set ID (0004,1130), File-set Descriptor File ID (0004,1141) and the character set of that
 * file (0004,1142).
 */
public interface FilesetIdentification {

  String getFilesetId();

  void setFilesetId(String filesetId);

  String getFilesetDescriptorFileId();

  void setFilesetDescriptorFileId(String filesetDescriptorFileId);

  DicomCharset getFilesetDescriptorCharset();

  void setFilesetDescriptorCharset(DicomCharset filesetDescriptorCharset);
}
