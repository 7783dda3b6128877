/*
 * Collects every file under a directory, recursively, whose first 132 bytes end with the text
 * DICM. list walks the tree depth-first, adding the matching files of a directory before
 * descending into its subdirectories, and returns a new list on each call.
 */
package com.garberex.dicom.dir.impl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DicomFileScanner {

  private File directory;

  public DicomFileScanner(File directory) {
    this.directory = directory;
  }

  public List list() {
    List dicomFileList = new ArrayList();
    addDicomFiles(dicomFileList, directory);
    return dicomFileList;
  }

  private void addDicomFiles(List dicomFileList, File directory) {

    File[] dicomFiles = directory.listFiles(new DicomFileFilter());
    // listFiles returns null when the path is not a readable directory, and in that case neither
    // files nor subdirectories are added.
    if (dicomFiles == null) {
      return;
    }
    dicomFileList.addAll(Arrays.asList(dicomFiles));

    File[] subDirs = directory.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.exists() && pathname.isDirectory();
      }

    });
    for (int i = 0; subDirs != null && i < subDirs.length; i++) {
      addDicomFiles(dicomFileList, subDirs[i]);
    }

  }

  class DicomFileFilter implements FileFilter {

    public boolean accept(File pathname) {
      if (pathname.isFile()) {
        try {
          DataInputStream is = null;
          try {
            is = new DataInputStream(new FileInputStream(pathname));
            // 128 byte preamble followed by the "DICM" marker
            byte[] prefix = new byte[132];
            is.readFully(prefix);
            // A file shorter than 132 bytes makes readFully throw an EOFException, which is caught
            // below, so the file is rejected and the scan continues.
            return new String(prefix).endsWith("DICM");

          } finally {
            if (is != null) {
              is.close();
            }
          }

        } catch (IOException ioe) { // file can't be found or is not readable
          ioe.printStackTrace();
        }
      }
      return false;
    }

  }

}
