package com.garberex.dicom.dir;

/**
 * Makes the parts of a new DicomDir.
 */
public interface DicomDirBuilder {

  DicomDir newDicomDir();

  DirectoryRecord newDirectoryRecord(DirectoryRecordType directoryRecordType);

  DirectoryRecord newDirectoryRecord(DirectoryRecordType directoryRecordType, boolean inUse);

  FilesetIdentification newFilesetIdentification();

  /** A record that can be appended in place to a DicomDir read just in time. */
  DirectoryRecord newJITDirectoryRecord(DirectoryRecordType directoryRecordType);
}
