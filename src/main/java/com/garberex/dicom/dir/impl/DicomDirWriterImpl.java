/*
 * Serialises a DicomDir into a DicomObject and, through the File overload, into a file. Writing
 * takes two passes. addDirectoryRecordEntries copies every record into the sequence in
 * dicomDir.iterator() order, with zeroed link offsets, and remembers each record's index.
 * addOffsets then has Offsets compute the byte position of every sequence item for the chosen
 * transfer syntax and encoding options, and replaces the zeroed fields with real offsets. The
 * offsets depend on those options, so the same three values must be used when the object is
 * finally written.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Offsets;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.charset.DicomCharset;
import com.garberex.dicom.dir.DicomDir;
import com.garberex.dicom.dir.DicomDirWriter;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.DirectoryRecordType;
import com.garberex.dicom.dir.FilesetIdentification;
import com.garberex.dicom.dir.ReferencedFileId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * implementation of a DicomDirWriter<br>
 */
public class DicomDirWriterImpl implements DicomDirWriter {

  static final int DEFAULT_TRANSFER_SYNTAX = TransferSyntax.ExplicitVRLittleEndian;

  static final boolean DEFAULT_SEQUENCE_UNDEFINED = true;

  static final boolean DEFAULT_GROUP_LENGTHS = false;

  public DicomDirWriterImpl() {
  }

  /**
   * The defaults are explicit VR little endian, undefined-length sequences and no group lengths.
   */
  public void write(DicomDir dicomDir, File file) throws IOException, DicomException {
    write(dicomDir, file, DEFAULT_TRANSFER_SYNTAX,
    DEFAULT_SEQUENCE_UNDEFINED, DEFAULT_GROUP_LENGTHS);
  }

  public void write(DicomDir dicomDir, File file, int transferSyntax, boolean sequenceUndefined, boolean groupLengths)
      throws IOException, DicomException {
    DicomObject dicomObject = new DicomObject();
    write(dicomDir, dicomObject, transferSyntax, sequenceUndefined, groupLengths);
    FileOutputStream fos = new FileOutputStream(file);
    try {
      // The transferSyntax, sequenceUndefined and groupLengths values used to compute the offsets
      // are passed again here; other values would place items at positions that differ from the
      // stored offsets.
      dicomObject.write(fos, true, transferSyntax, sequenceUndefined, groupLengths);
    } finally {
      fos.close();
    }
  }

  public void write(DicomDir dicomDir, DicomObject dicomObject, int transferSyntax, boolean sequenceUndefined,
      boolean groupLengths) throws DicomException {

    // fileMetaInfo
    DicomObject fileMetaInformation = dicomDir.getFileMetaInformation();
    if (fileMetaInformation == null) {
      throw new DicomException("dicomdir is missing FileMetaInformation data");
    }
    dicomObject.setFileMetaInformation(fileMetaInformation);

    // filesetIdentification
    FilesetIdentification filesetIdentification = dicomDir.getFilesetIdentification();
    // This check runs after the meta information has already been set on dicomObject, so a failure
    // here leaves the target object partly filled.
    if (filesetIdentification == null) {
      throw new DicomException("dicomdir is missing FilesetIdentification data");
    }

    String fileSetId = filesetIdentification.getFilesetId();
    String fileSetDescriptorFileId = filesetIdentification.getFilesetDescriptorFileId();
    DicomCharset fileSetDescriptorCharSet = filesetIdentification.getFilesetDescriptorCharset();

    dicomObject.set(266544, fileSetId);
    if (fileSetDescriptorFileId != null) {
      dicomObject.set(266561, fileSetDescriptorFileId);
    }
    if (fileSetDescriptorCharSet != null) {
      dicomObject.set(266562, fileSetDescriptorCharSet
          .getDefinedTerm());
    }

    // Stored as 0 when consistent and 0xffff otherwise, which matches the reader treating only 0
    // as consistent.
    dicomObject.set(266770, new Integer(dicomDir.isFilesetConsistent() ? 0 : 0xffff));

    // store directory record tags in dicomobject
    Map directoryRecordIndexMap = addDirectoryRecordEntries(dicomObject, dicomDir);

    // write offsets
    addOffsets(dicomObject, dicomDir, directoryRecordIndexMap, transferSyntax, sequenceUndefined, groupLengths);

  }

  /**
   * Changes the record's own DicomObject: the link fields are zeroed, the in-use flag becomes
   * 0xffff or 0, and the type name is stored, with a null type throwing. Referenced file id
   * components are written one per value index, so {"A","B"} fills indices 0 and 1; a null
   * component array writes nothing.
   */
  void prepareDirectoryRecordTags(DirectoryRecord directoryRecord) throws DicomException {

    DicomObject directoryRecordEntry = directoryRecord.getDicomObject();

    // temporarily to 0, later the correct offset-values must be filled in
    directoryRecordEntry.set(267264, new Long(0));
    directoryRecordEntry.set(267296, new Long(0));

    // inuse
    directoryRecordEntry.set(267280, (directoryRecord.isInUse() ? new Integer(0xffff) : new Integer(0)));

    // directoryRecordType
    DirectoryRecordType directoryRecordType = directoryRecord.getDirectoryRecordType();
    if (directoryRecordType == null) {
      throw new DicomException("every DirectoryRecord should contain a DirectoryRecordType");
    }
    directoryRecordEntry.set(267312, directoryRecordType.getName());

    // possibly referencedFileId
    ReferencedFileId referencedFileId = directoryRecord.getReferencedFileId();
    if (referencedFileId == null) {
      return;
    }

    String[] refFileIdComponents = referencedFileId.getComponents();
    for (int i = 0; (refFileIdComponents != null && i < refFileIdComponents.length); i++) {
      directoryRecordEntry.set(267520, refFileIdComponents[i], i);
    }

  }

  /**
   * Translate all directory-records to dicomObject data, including placeholder
   * linking info like nextDirectoryRecord and referencedLowerLevelDirectoryRecord.
   * 
   * The offsets of the first and the last root directory record are set to 0
   * here and filled in later by addOffsets.
   * 
   * @return map of each directory record to its index in the directory record sequence
   */
  Map addDirectoryRecordEntries(DicomObject dicomObject, DicomDir dicomDir) throws DicomException {

    // placeholders for the first/last root record offsets
    dicomObject.set(266752, new Long(0));
    dicomObject.set(266754, new Long(0));

    // directory entries are constructed in the order they are read from dicomDir
    int directoryRecordIndex = 0;
    Map directoryRecordIndexMap = new HashMap();

    // With DicomDirImpl's pre-order iterator, index 0 is the root record, and each record gets the
    // next free index.
    for (Iterator it = dicomDir.iterator(); it.hasNext();) {

      DirectoryRecord directoryRecord = (DirectoryRecord) it.next();
      prepareDirectoryRecordTags(directoryRecord);
      DicomObject directoryRecordEntry = directoryRecord.getDicomObject();
      dicomObject.set(266784, directoryRecordEntry, directoryRecordIndex);

      // store the sequence index, so the item offset of this record can be
      // looked up later
      directoryRecordIndexMap.put(directoryRecord, new Integer(
          directoryRecordIndex));

      directoryRecordIndex++;

    }

    return directoryRecordIndexMap;

  }

  void addOffsets(DicomObject dicomObject, DicomDir dicomDir, Map<DirectoryRecord, Integer> directoryRecordIndexMap, int transferSyntax,
      boolean sequenceUndefined, boolean groupLengths) throws DicomException {

    Offsets offsets = new Offsets(dicomObject);
    // Must run after every item is in the sequence, because each item's offset depends on the size
    // of all items and elements before it.
    offsets.updateSequenceItemOffsets(transferSyntax, sequenceUndefined, groupLengths, true);

    // insert first/last offset
    long offset = dicomObject.getOffset(266784, 0);
    // The offset of the first sequence item is stored as the first root offset.
    dicomObject.set(266752, new Long(offset));

    DirectoryRecord firstRootDirectoryRecord = dicomDir.getRootDirectoryRecord();
    if (firstRootDirectoryRecord != null) {

      DirectoryRecord lastRootDirectoryRecord;
      // Walks the root's sibling chain to its end, and that last record's sequence index gives the
      // second offset. With a single root record, both offsets point at the same item.
      for (lastRootDirectoryRecord = firstRootDirectoryRecord; lastRootDirectoryRecord.getNext() != null; lastRootDirectoryRecord = lastRootDirectoryRecord
          .getNext()) {
        // skip to the last
      }

      int index = directoryRecordIndexMap.get(lastRootDirectoryRecord).intValue();
      offset = dicomObject.getOffset(266784, index); // lastOffset

    } else {
      // With no root record, the last-root offset is written as 0.
      offset = 0;
    }

    dicomObject.set(266754, new Long(offset));

    // insert absolute offsets
    for (Iterator it = dicomDir.iterator(); it.hasNext();) {

      // Only non-null links are rewritten; a record without a next or child keeps the 0 placed by
      // prepareDirectoryRecordTags. Every linked record must have been returned by the iterator,
      // or the index lookup gives null and unboxing it throws.
      DirectoryRecord directoryRecord = (DirectoryRecord) it.next();

      DicomObject directoryRecordEntry = directoryRecord.getDicomObject();

      if (directoryRecord.getNext() != null) {
        int index = directoryRecordIndexMap.get(directoryRecord.getNext()).intValue();
        offset = dicomObject.getOffset(266784, index);
        directoryRecordEntry.set(267264, new Long(offset));
      }

      if (directoryRecord.getChild() != null) {
        int index = directoryRecordIndexMap.get(directoryRecord.getChild()).intValue();
        offset = dicomObject.getOffset(266784, index);
        directoryRecordEntry.set(267296,
            new Long(offset));
      }

    }

  }

}
