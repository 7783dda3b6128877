/*
 * Prints a directory tree as indented text, one line per record. print starts at the root, and
 * printRecord walks each sibling chain and recurses into children with the depth raised by one.
 * getDescription builds each line from the record type, its significant tag values and any
 * referenced file path. Nothing is printed when there is no root.
 */
package com.garberex.dicom.dir.impl;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.dir.DicomDir;
import com.garberex.dicom.dir.DicomDirPrinter;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.DirectoryRecordType;
import com.garberex.dicom.dir.ReferencedFileId;
import com.garberex.log.JdtLogger;

import java.io.PrintStream;

/**
 * implementation of DicomDirPrinter<br>
 */
public class DicomDirPrinterImpl implements DicomDirPrinter {

  private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomDirPrinterImpl.class);

  public DicomDirPrinterImpl() {
  }

  public void print(DicomDir dicomDir, PrintStream pw) {

    DirectoryRecord root = dicomDir.getRootDirectoryRecord();
    if (root == null) {
      return;
    }
    printRecord(pw, root, 0);

  }

  /**
   * The record passed in must be non-null, which the root check in print and the child check below
   * ensure. Depth 0 prints flush left, and depth 2 is prefixed by four spaces.
   */
  private void printRecord(PrintStream pw, DirectoryRecord directoryRecord, int depth) {

    do {
      pw.println(getDepthPrefix(depth) + getDescription(directoryRecord));
      if (directoryRecord.getChild() != null) {
        printRecord(pw, directoryRecord.getChild(), depth + 1);
      }
      directoryRecord = directoryRecord.getNext();
    } while (directoryRecord != null);

  }

  private String getDepthPrefix(int depth) {
    String prefix = "";
    for (int i = 0; i < depth; i++) {
      prefix += "  ";
    }
    return prefix;
  }

  /**
   * Produces the type text, then " <name:value>" for each significant tag that has a value, then "
   * <description:path>" when the record has a referenced file path.
   */
  public String getDescription(DirectoryRecord directoryRecord) {

    String path = null;
    ReferencedFileId referencedFileId = directoryRecord.getReferencedFileId();
    if (referencedFileId != null) {
      path = referencedFileId.getPath();
    }

    DirectoryRecordType directoryRecordType = directoryRecord.getDirectoryRecordType();
    StringBuffer sb = new StringBuffer(directoryRecordType.toString());
    appendSignificantValues(directoryRecord.getDicomObject(), directoryRecordType.getSignificantTags(), sb);

    if (path != null) {
      // 267520 = (0004,1500) Referenced File ID
      sb.append(" <").append(DDict.getDescription(267520)).append(":").append(path).append(">");
    }

    return sb.toString();
  }

  /**
   * A tag whose value cannot be read is logged and skipped, so one bad element does not stop the
   * rest of the line; null values are left out without logging.
   */
  private void appendSignificantValues(DicomObject dicomObject, int[] significantTags, StringBuffer sb) {
    for (int i = 0; i < significantTags.length; i++) {
      int tagId = significantTags[i];
      String tagName = DDict.getDescription(tagId);
      try {
        String significantValue = dicomObject.getS(tagId);
        if (significantValue != null) {
          sb.append(" <").append(tagName).append(":").append(significantValue).append(">");
        }
      } catch (DicomException de) {
        log.error("error retrieving significant values", de);
      }
    }
  }

}
