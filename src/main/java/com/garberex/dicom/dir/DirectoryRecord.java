package com.garberex.dicom.dir;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;

/**
 * One record of a DICOMDIR with its first lower-level record (child) and its next sibling.
 */
public interface DirectoryRecord {

  boolean isInUse();

  void setInUse(boolean inUse);

  DirectoryRecordType getDirectoryRecordType();

  void setDirectoryRecordType(DirectoryRecordType directoryRecordType);

  /** Null when the record references no file. */
  ReferencedFileId getReferencedFileId();

  void setReferencedFileId(String[] referencedFileIdComponents);

  DirectoryRecord getChild();

  void setChild(DirectoryRecord child);

  DirectoryRecord getNext();

  void setNext(DirectoryRecord next);

  DicomObject getDicomObject();

  void setDicomObject(DicomObject dicomObject);

  /**
   * Appends directoryRecord as next sibling of this record, written with the sequence length
   * option (DicomWriter 8200/8201/8208/8209) and group length option (DicomWriter.GROUP_LENGTHS or
   * NO_GROUP_LENGTHS) given.
   */
  void appendNext(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt) throws IOException, DicomException;

  /** Appends directoryRecord as lower-level record of this record; see appendNext. */
  void appendChild(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt) throws IOException, DicomException;
}
