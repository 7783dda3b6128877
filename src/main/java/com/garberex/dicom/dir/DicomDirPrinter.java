package com.garberex.dicom.dir;

import java.io.PrintStream;

/**
 * Prints the record tree of a DicomDir.
 */
public interface DicomDirPrinter {

  void print(DicomDir dicomDir, PrintStream printStream);

  /** One line for a record: its type, its significant values and its file. */
  String getDescription(DirectoryRecord directoryRecord);
}
