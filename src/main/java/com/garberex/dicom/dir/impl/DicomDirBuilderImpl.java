/*
 * Factory for the concrete directory objects: empty DicomDirImpl instances, DirectoryRecordImpl
 * records that each get a fresh DicomObject, FilesetIdentificationImpl instances and
 * JITDirectoryRecordImpl records. Each call creates a new object, and the builder keeps no state.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.dir.DicomDir;
import com.garberex.dicom.dir.DicomDirBuilder;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.DirectoryRecordType;
import com.garberex.dicom.dir.FilesetIdentification;
import com.garberex.dicom.dir.jit.JITDirectoryRecordImpl;

/**
 * implementation of DicomDirBuilder<br>
 */
public class DicomDirBuilderImpl implements DicomDirBuilder {

  public DicomDirBuilderImpl() {
  }

  public DicomDir newDicomDir() {
    return new DicomDirImpl();
  }

  public DirectoryRecord newDirectoryRecord(DirectoryRecordType directoryRecordType) {
    // The one-argument form marks the record as not in use, while newJITDirectoryRecord always
    // passes true.
    return new DirectoryRecordImpl(directoryRecordType, false);
  }

  public DirectoryRecord newDirectoryRecord(DirectoryRecordType directoryRecordType, boolean inUse) {
    return new DirectoryRecordImpl(directoryRecordType, inUse);
  }

  public FilesetIdentification newFilesetIdentification() {
    return new FilesetIdentificationImpl();
  }

  public DirectoryRecord newJITDirectoryRecord(DirectoryRecordType directoryRecordType) {
    return new JITDirectoryRecordImpl(directoryRecordType, true);
  }

}
