package com.garberex.dicom.dir;

import java.io.File;

/**
 * The Referenced File ID (0004,1500) of a directory record: the path components of a file of the
 * file-set, relative to the folder of the DICOMDIR.
 */
public interface ReferencedFileId {

  String[] getComponents();

  /** The components joined with the platform separator. */
  String getPath();

  /** The file below dir. */
  File getFile(File dir);
}
