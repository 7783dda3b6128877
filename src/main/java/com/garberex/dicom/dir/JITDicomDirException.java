package com.garberex.dicom.dir;

import com.garberex.dicom.DicomException;

import java.io.IOException;

/**
 * Unchecked: a record read just in time (getChild, getNext) could not be read.
 */
public class JITDicomDirException extends RuntimeException {

  public JITDicomDirException(DicomException cause) {
    super(cause);
  }

  public JITDicomDirException(IOException cause) {
    super(cause);
  }
}
