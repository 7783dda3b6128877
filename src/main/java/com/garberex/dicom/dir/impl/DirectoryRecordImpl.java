/*
 * One node of the directory tree: a DicomObject holding the record's elements, child and next
 * links that form the tree, an in-use flag, a record type and an optional referenced file id. One
 * constructor starts an empty record for building. The other derives the flag, type and file id
 * from an existing DicomObject when reading. The links are set by the reader or the caller, and
 * the writer later copies the flag and type back into the DicomObject.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.DirectoryRecordType;
import com.garberex.dicom.dir.ReferencedFileId;

import java.io.IOException;

/**
 * implementation of DirectoryRecord <br>
 */
public class DirectoryRecordImpl implements DirectoryRecord {

  private DicomObject dicomObject;

  private DirectoryRecord child;

  private DirectoryRecord next;

  private boolean inUse;

  private DirectoryRecordType directoryRecordType;

  // optional: so can be null/absent or follow the ReferencedFileIdImpl
  // structure
  private ReferencedFileId referencedFileId;

  public DirectoryRecordImpl(DirectoryRecordType directoryRecordType, boolean inUse) {
    this.dicomObject = new DicomObject();
    this.directoryRecordType = directoryRecordType;
    this.inUse = inUse;
  }

  public DirectoryRecordImpl(DicomObject dicomObject) throws DicomException {
    this.dicomObject = dicomObject;
    // Any nonzero integer counts as in use; only 0 marks the record as unused.
    this.inUse = (dicomObject.getI(267280) == 0) ? false : true;
    this.directoryRecordType = DirectoryRecordType.get(dicomObject
        .getS(267312));
    try {
      // the referencedfileid itself may be inexistant - or there may be
      // something wrong with the composition of the individual values
      this.referencedFileId = new ReferencedFileIdImpl(dicomObject);
    } catch (DicomException de) {
      // in that case the referencedFileId is left empty
    }
  }

  public boolean isInUse() {
    return inUse;
  }

  public ReferencedFileId getReferencedFileId() {
    return referencedFileId;
  }

  public DirectoryRecordType getDirectoryRecordType() {
    return directoryRecordType;
  }

  public DirectoryRecord getChild() {
    return child;
  }

  public void setChild(DirectoryRecord child) {
    this.child = child;
  }

  public DirectoryRecord getNext() {
    return next;
  }

  public void setNext(DirectoryRecord next) {
    this.next = next;
  }

  public DicomObject getDicomObject() {
    return dicomObject;
  }

  /**
   * Rejects null because the query, printing and writing paths all call getDicomObject and
   * dereference the result.
   */
  public void setDicomObject(DicomObject dicomObject) {
    if (dicomObject == null) {
      throw new IllegalArgumentException("DicomObject cannot be null");
    }
    this.dicomObject = dicomObject;
  }

  public void setInUse(boolean inUse) {
    this.inUse = inUse;
  }

  public void setDirectoryRecordType(DirectoryRecordType directoryRecordType) {
    this.directoryRecordType = directoryRecordType;
  }

  public void setReferencedFileId(String[] referencedFileIdComponent) {
    this.referencedFileId = new ReferencedFileIdImpl(referencedFileIdComponent);
  }

  public String toString() {
    return directoryRecordType.toString() + " Record";
  }

  /**
   * This in-memory record does not support appending; links are set with setNext and setChild
   * instead.
   */
  public void appendNext(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt) throws IOException, DicomException {
    throw new UnsupportedOperationException("This method is only supported in conjunction with a JITDicomDirReader");
  }

  public void appendChild(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt) throws IOException, DicomException {
    throw new UnsupportedOperationException("This method is only supported in conjunction with a JITDicomDirReader");
  }

}
