/*
 * Holds a directory tree and the file set data that is read or written with it, and flattens the
 * tree for iteration and querying. Records are linked by child and next references. Both
 * iterator() and query() build a new list on each call by a depth-first, pre-order walk that
 * starts at the root record and follows its next chain. Changes made to the tree after the call
 * are therefore not seen by an iterator already handed out. With no root record, both return an
 * empty iterator.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.DataElement;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.dir.DicomDir;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.FilesetIdentification;
import com.garberex.dicom.dir.QueryMode;
import com.garberex.dicom.dir.QueryTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * implementation of DicomDir<br>
 */
public class DicomDirImpl implements DicomDir {

  private DirectoryRecord rootDirectoryRecord;

  private FilesetIdentification filesetIdentification;

  private DicomObject fileMetaInformation;

  private boolean filesetConsistent;

  public DicomDirImpl() {
  }

  public long commit() throws IOException {
    return -1;
  }

  public long commit(long logicalFileEnd) throws IOException {
    return 0;
  }

  public Iterator iterator() {
    return createFullList().iterator();
  }

  public Iterator query(QueryTag queryTag, QueryMode queryMode, String searchPattern) {
    return createQueryList(queryTag, queryMode, searchPattern).iterator();
  }

  public DirectoryRecord getRootDirectoryRecord() {
    return rootDirectoryRecord;
  }

  public void setRootDirectoryRecord(DirectoryRecord rootDirectoryRecord) {
    this.rootDirectoryRecord = rootDirectoryRecord;
  }

  public FilesetIdentification getFilesetIdentification() {
    return filesetIdentification;
  }

  public void setFilesetIdentification(FilesetIdentification fileSetIdentification) {
    this.filesetIdentification = fileSetIdentification;
  }

  public DicomObject getFileMetaInformation() {
    return fileMetaInformation;
  }

  public void setFileMetaInformation(DicomObject fileMetaInformation) {
    this.fileMetaInformation = fileMetaInformation;
  }

  public boolean isFilesetConsistent() {
    return filesetConsistent;
  }

  public void setFilesetConsistent(boolean filesetConsistent) {
    this.filesetConsistent = filesetConsistent;
  }

  private List createFullList() {
    List resultList = new ArrayList();
    add(resultList, rootDirectoryRecord);
    return resultList;
  }

  /**
   * Pre-order walk: each record is added before its whole child subtree, and then the loop moves
   * on to the next sibling. For root A with child B and sibling C, the list is A, B, C. Recursion
   * depth grows with the nesting of child links, while siblings are handled by the loop.
   */
  private void add(List list, DirectoryRecord directoryRecord) {
    if (directoryRecord == null) {
      return;
    }
    do {
      list.add(directoryRecord);
      add(list, directoryRecord.getChild());
      directoryRecord = directoryRecord.getNext();
    } while (directoryRecord != null);
  }

  private List createQueryList(QueryTag queryTag, QueryMode queryMode, String searchPattern) {
    List resultList = new ArrayList();
    add(resultList, rootDirectoryRecord, queryTag, queryMode, searchPattern);
    return resultList;
  }

  /**
   * Same walk as the unfiltered add, but only matching records are added. Children are still
   * visited when their parent does not match, so a matching record under a non-matching parent is
   * still found.
   */
  private void add(List list, DirectoryRecord directoryRecord, QueryTag queryTag, QueryMode queryMode, String searchPattern) {
    if (directoryRecord == null) {
      return;
    }
    do {
      if (matches(directoryRecord, queryTag, queryMode, searchPattern)) {
        list.add(directoryRecord);
      }
      add(list, directoryRecord.getChild(), queryTag, queryMode, searchPattern);
      directoryRecord = directoryRecord.getNext();
    } while (directoryRecord != null);
  }

  /**
   * A record matches when any element accepted by queryTag has any value that queryMode accepts
   * against the pattern, and the first hit returns true. A value that getString rejects with a
   * DicomException falls back to the toString of the raw value object.
   */
  private boolean matches(DirectoryRecord directoryRecord, QueryTag queryTag, QueryMode queryMode, String searchPattern) {
    for (Enumeration tagValues = directoryRecord.getDicomObject().enumerateVRs(false); tagValues.hasMoreElements();) {
      DataElement dataElement = (DataElement) tagValues.nextElement();
      if (queryTag.matches(dataElement)) {
        for (int i = 0, size = dataElement.size(); i < size; i++) {
          String stringValue;
          try {
            stringValue = dataElement.getString(i);
          } catch (DicomException de) {
            stringValue = dataElement.getValue(i).toString();
          }
          if (queryMode.match((stringValue != null ? stringValue : null), searchPattern)) {
            return true;
          }
        }
      }
    }
    return false;
  }

}
