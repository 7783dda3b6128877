package com.garberex.dicom.dir;

import com.garberex.dicom.DicomObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * A DICOMDIR: file meta information, file-set identification and the tree of directory records
 * that starts at the root record.
 */
public interface DicomDir {

  /**
   * Writes pending changes to the file the DicomDir was read from; returns the new logical file
   * end, or -1 when the DicomDir has no file.
   */
  long commit() throws IOException;

  long commit(long logicalFileEnd) throws IOException;

  /** The directory records in pre-order: a record, its children, then its next sibling. */
  Iterator iterator();

  /** The records, in pre-order, with an element chosen by queryTag whose value matches searchPattern. */
  Iterator query(QueryTag queryTag, QueryMode queryMode, String searchPattern);

  DirectoryRecord getRootDirectoryRecord();

  void setRootDirectoryRecord(DirectoryRecord rootDirectoryRecord);

  FilesetIdentification getFilesetIdentification();

  void setFilesetIdentification(FilesetIdentification filesetIdentification);

  DicomObject getFileMetaInformation();

  void setFileMetaInformation(DicomObject fileMetaInformation);

  boolean isFilesetConsistent();

  void setFilesetConsistent(boolean filesetConsistent);
}
