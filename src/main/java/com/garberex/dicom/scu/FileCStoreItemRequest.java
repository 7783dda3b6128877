/*
 * Presents a file on disk as a C-STORE item. Its size is the file length, and its dataset is
 * re-read from disk on each readDicomObject call. The SOP class, instance UID, transfer syntax and
 * status are filled lazily by one parse of the file's meta information on the first call to an
 * overridden getter. A non-DICOM file gets NODICOM status, and read or parse failures get
 * EXCEPTION status with the throwable.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCStoreItemRequest extends AbstractCStoreItemRequest {

  private File file;
  private boolean initialized = false;
  private static final JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(FileCStoreItemRequest.class);

  public FileCStoreItemRequest(final File file) {
    // The absolute path is resolved once here and passed to the superclass; the other three values
    // stay null until checkInitialized runs.
    super(null, null, null, file.getAbsolutePath());
    this.file = file;
  }
  
  /**
   * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#readDicomObject()
   */
  public DicomObject readDicomObject() throws DicomException, IOException {
    // A new reader and stream are created on every call, so the dataset is not cached. A failure
    // while closing the stream is ignored so that it cannot replace the read's result or
    // exception.
    DicomReader dicomReader = new DicomReader();
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
      return dicomReader.read(inputStream);
    } finally {
      if (inputStream != null) {
        try { inputStream.close(); } catch (IOException ex) {}
      }
    }
  }

  /**
   * @see com.garberex.dicom.scu.CStoreItemRequest#getSize()
   */
  public long getSize() {
    // File.length gives the byte count on disk, or 0 if the file does not exist, and it does not
    // trigger the meta-information parse.
    return file.length();
  }

  /**
   * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#getSopClass()
   */
  public String getSopClass() {
    checkInitialized();
    return super.getSopClass();
  }

  /**
   * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#getSopInstanceUID()
   */
  public String getSopInstanceUID() {
    checkInitialized();
    return super.getSopInstanceUID();
  }

  /**
   * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#getStatus()
   */
  public Status getStatus() {
    checkInitialized();
    return super.getStatus();
  }

  /**
   * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#getThrowable()
   */
  public Throwable getThrowable() {
    checkInitialized();
    return super.getThrowable();
  }

  /**
   * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#getTransferSyntax()
   */
  public String getTransferSyntax() {
    checkInitialized();
    return super.getTransferSyntax();
  }
  
  private void checkInitialized() {
    // Runs at most once, because the finally block sets initialized even after a failure or an
    // early return.
    if (initialized) return;
    
    DicomObject dicomObject = null;
    BufferedInputStream inputStream = null;
    boolean isDicomFile = false;

    try {
      inputStream = new BufferedInputStream(new FileInputStream(file));
      // The mark lets the stream be rewound after checkIfDicomFile consumes bytes. If that check
      // reads more than 150 bytes, reset throws an IOException, which is recorded as EXCEPTION.
      inputStream.mark(150);
      DicomReader dicomReader = new DicomReader();
      isDicomFile = dicomReader.checkIfDicomFile(inputStream);

      if (!isDicomFile) {
        setStatus(NODICOM);
        // The early return still passes through the finally block, so the stream is closed and no
        // later retry happens.
        return ;
      } else {
        inputStream.reset();
        dicomObject = dicomReader.read(inputStream, false);
        DicomObject fileMetaInformation = dicomObject.getFileMetaInformation();
        
        if (fileMetaInformation == null) {
          throw new DicomException("not a dicom part 10 file");
        }
        
        // 131088 = 0x00020010, Transfer Syntax UID
        if (fileMetaInformation.getSize(131088) > 0) {
          // If a later element is missing, the fields found before it keep their values.
          transferSyntax = fileMetaInformation.getString(131088, 0);
        } else {
          throw new DicomException("Transfer Syntax missing in file meta information");
        }
        // 131074 = 0x00020002, Media Storage SOP Class UID
        if (fileMetaInformation.getSize(131074) > 0) {
          sopClass = fileMetaInformation.getString(131074, 0);
        } else {
          throw new DicomException("SOP Class UID missing in file meta information");
        }
        // 131075 = 0x00020003, Media Storage SOP Instance UID
        if (fileMetaInformation.getSize(131075) > 0) {
          sopInstanceUID = fileMetaInformation.getString(131075, 0);
        } else {
          throw new DicomException("SOP Instance UID missing in file meta information");
        }
      }
    } catch (IOException ex) {
      setStatus(EXCEPTION);
      setThrowable(ex);
    } catch (DicomException ex) {
      setStatus(EXCEPTION);
      setThrowable(ex);
    } finally {
      initialized = true;
      if (inputStream != null) {
        try { inputStream.close(); } catch (IOException ex) {}
      }
    }
  }
  
  public File getFile() {
    return file;
  }
}
