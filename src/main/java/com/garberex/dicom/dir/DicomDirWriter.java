package com.garberex.dicom.dir;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.File;
import java.io.IOException;

/**
 * Writes a DicomDir, with the offsets of its records, to a file or into a DicomObject.
 */
public interface DicomDirWriter {

  void write(DicomDir dicomDir, File file) throws IOException, DicomException;

  void write(DicomDir dicomDir, File file, int transferSyntax, boolean sequenceUndefined, boolean groupLengths)
      throws IOException, DicomException;

  /**
   * Fills dicomObject; its offsets hold for a write with the same transfer syntax, sequence and
   * group length options.
   */
  void write(DicomDir dicomDir, DicomObject dicomObject, int transferSyntax, boolean sequenceUndefined,
      boolean groupLengths) throws DicomException;
}
