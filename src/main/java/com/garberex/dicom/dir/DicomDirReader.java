package com.garberex.dicom.dir;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a DICOMDIR into a DicomDir.
 */
public interface DicomDirReader {

  DicomDir read(File file) throws IOException, DicomException;

  /** logicalFileEnd: the byte position where the DICOMDIR data ends in the file. */
  DicomDir read(File file, long logicalFileEnd) throws IOException, DicomException;

  DicomDir read(InputStream inputStream) throws IOException, DicomException;

  DicomDir read(DicomObject dicomObject) throws DicomException;
}
