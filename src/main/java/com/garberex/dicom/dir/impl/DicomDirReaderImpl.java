/*
 * Turns a parsed DICOM object into a DicomDir by copying the file meta information, the file set
 * identification fields and the consistency flag, then rebuilding the record sequence into a
 * linked tree. The File and InputStream overloads only parse bytes into a DicomObject and hand off
 * to read(DicomObject). Records refer to each other by byte offset, so the tree is built in two
 * passes keyed by each sequence item's offset. The root is then picked by the offset stored in the
 * top-level object.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.charset.DicomCharset;
import com.garberex.dicom.dir.DicomDir;
import com.garberex.dicom.dir.DicomDirReader;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.log.JdtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * implementation of a DicomDirReader<br>
 */
public class DicomDirReaderImpl implements DicomDirReader {

  private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomDirReaderImpl.class);

  public DicomDirReaderImpl() {
  }

  public DicomDir read(File file) throws IOException, DicomException {
    InputStream is = new FileInputStream(file);
    try {
      return read(is);
    } finally {
      is.close();
    }
  }

  public DicomDir read(File file, long logicalFileEnd) throws IOException, DicomException {
    return read(file);
  }

  public DicomDir read(InputStream inputStream) throws IOException, DicomException {
    DicomObject dicomObject = new DicomObject();
    dicomObject.read(inputStream);
    return read(dicomObject);
  }

  public DicomDir read(DicomObject dicomObject) throws DicomException {
    DicomDir dicomDir = new DicomDirImpl();
    dicomDir.setFileMetaInformation(dicomObject.getFileMetaInformation());
    dicomDir.setFilesetIdentification(parseFilesetIdentification(dicomObject));
    // The set counts as consistent only when the integer at 266770 is exactly 0; any other value
    // marks it inconsistent.
    dicomDir.setFilesetConsistent(dicomObject.getI(266770) == 0);
    dicomDir.setRootDirectoryRecord(parseDirectoryRecords(dicomObject));
    return dicomDir;
  }

  private FilesetIdentificationImpl parseFilesetIdentification(DicomObject dicomObject) throws DicomException {
    String filesetId = dicomObject.getS(266544);
    String filesetDescriptorFileId = dicomObject.getS(266561);
    DicomCharset filesetDescriptorCharset = null;
    String dicomCharset = dicomObject.getS(266562);
    if (dicomCharset != null) {
      filesetDescriptorCharset = DicomCharset.lookup(dicomCharset);
    }
    return new FilesetIdentificationImpl(filesetId, filesetDescriptorFileId, filesetDescriptorCharset);
  }

  private DirectoryRecord parseDirectoryRecords(DicomObject dicomObject) throws DicomException {

    // step1: create all directory records and store them with their
    // linkage information;

    int numberOfSeqItems = dicomObject.getSize(266784);
    // A missing or empty sequence gives a DicomDir with a null root rather than an exception.
    if (numberOfSeqItems <= 0) {
      log.warn("empty directoryrecord sequence found");
      return null; // empty dicomdir
    }

    // Keys are the Long byte offsets of the items, the same values that the next and child fields
    // hold, so each link resolves with one map lookup.
    Map directoryRecords = new HashMap(numberOfSeqItems);

    for (int i = 0; i < numberOfSeqItems; i++) {
      DicomObject directoryRecordSeqItem = (DicomObject) dicomObject.get(266784, i);
      DirectoryRecord directoryRecord = new DirectoryRecordImpl(directoryRecordSeqItem);

      Long offset = new Long(dicomObject.getOffset(266784, i));
      directoryRecords.put(offset, directoryRecord);
    }

    // step2: link next and child records; every record may be referenced
    // at most once, otherwise the records would not form a tree

    Set linkedRecords = new HashSet(numberOfSeqItems);

    for (int i = 0; i < numberOfSeqItems; i++) {
      Long offset = new Long(dicomObject.getOffset(266784, i));
      DirectoryRecord directoryRecord = (DirectoryRecord) directoryRecords.get(offset);
      Long nextOffsetObj = (Long) directoryRecord.getDicomObject().get(267264);
      Long childOffsetObj = (Long) directoryRecord.getDicomObject().get(267296);

      // A link offset that matches no item resolves to null, which checkSingleReference ignores
      // and which leaves the record with a null next record.
      if (nextOffsetObj != null) {
        DirectoryRecord nextRecord = (DirectoryRecord) directoryRecords.get(nextOffsetObj);
        checkSingleReference(linkedRecords, nextRecord);
        directoryRecord.setNext(nextRecord);
      }

      if (childOffsetObj != null) {
        DirectoryRecord childRecord = (DirectoryRecord) directoryRecords.get(childOffsetObj);
        checkSingleReference(linkedRecords, childRecord);
        directoryRecord.setChild(childRecord);
      }
    }

    // step3: get the element from the root position in the directory record
    // sequence (root is just a property/offset of dicom object, not a id in
    // the sequence itself);

    Long offset = dicomObject.getLong(266752, 0);
    // If the root offset matches no item, the root is null. A root that is also the next or child
    // of another record would make a cycle, so that case is rejected.
    DirectoryRecord directoryRecord = (DirectoryRecord) directoryRecords.get(offset);

    if (directoryRecord != null && linkedRecords.contains(directoryRecord)) {
      throw new DicomException("root directory record is referenced by another directory record");
    }

    return directoryRecord;

  }

  /**
   * Set.add returns false when the record is already linked, so a second reference through any
   * next or child field fails. For example, two records that both give offset 500 as their child
   * throw here.
   */
  private void checkSingleReference(Set linkedRecords, DirectoryRecord directoryRecord) throws DicomException {
    if (directoryRecord != null && !linkedRecords.add(directoryRecord)) {
      throw new DicomException("directory record is referenced more than once");
    }
  }
}
