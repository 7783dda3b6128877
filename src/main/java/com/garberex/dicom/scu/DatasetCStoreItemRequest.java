/*
 * Presents an in-memory DicomObject as a C-STORE item. The transfer syntax, SOP class, SOP
 * instance UID and name are not passed to the superclass. Instead they are taken from the object's
 * file meta information the first time any overridden getter runs. A failure there is recorded as
 * EXCEPTION status with its throwable rather than thrown. getSize builds on that transfer syntax
 * to compute the encoded size once.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Offsets;
import com.garberex.dicom.TransferSyntax;

import java.io.IOException;

public class DatasetCStoreItemRequest extends AbstractCStoreItemRequest {

	private DicomObject dicomObject;

	// -2: not yet calculated, -1: calculation failed
	private long size_ = -2;

	/**
	 * Set in the finally block, so initialization is attempted only once. A failed attempt is
	 * never retried, and later getters return whatever fields were filled.
	 */
	private boolean initialized = false;

	public DatasetCStoreItemRequest(DicomObject dicomObject) {
		super(null, null, null, null);
		this.dicomObject = dicomObject;
	}

	public DicomObject getDataset() {
		return dicomObject;
	}

	/**
	 * @see com.garberex.dicom.scu.CStoreItemRequest#getSize()
	 */
	public long getSize() {
		// getTranferSyntax triggers initialization. If the lookup or size calculation throws, -1
		// is cached and never recomputed.
		if (size_ == -2) {
			try {
				size_ = new Offsets(dicomObject).calculateSize(true, TransferSyntax.getUIDEntry(getTranferSyntax()).getConstant(), true);
			} catch (Exception ex) {
				size_ = -1;
			}
		}
		return size_;
	}

	/**
	 * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#readDicomObject()
	 */
	public DicomObject readDicomObject() throws DicomException, IOException {
		// Returns the instance passed to the constructor, without re-reading it.
		return dicomObject;
	}
	
	private void checkInitialized() {
	  if (initialized) return;

	  try {
		  DicomObject fileMetaInformation = dicomObject.getFileMetaInformation();
	    
		  if (fileMetaInformation == null) {
		    throw new DicomException("not a dicom part 10 file");
		  }
	    
		  // 131088 = 0x00020010, Transfer Syntax UID
		  if (fileMetaInformation.getSize(131088) > 0) {
		    // If a later element is missing, the fields set before it keep their values; for
		    // example, the transfer syntax stays set when the SOP class is absent.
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
      // The name becomes the SOP instance UID only when all three elements were found.
      name = sopInstanceUID;
	  } catch (DicomException e) {
	    setStatus(EXCEPTION);
	    setThrowable(e);
	  } finally {
      initialized = true;
	  }
	}

	public String getName() {
	  checkInitialized();
		return super.getName();
	}

	public String getSopClass() {
	  checkInitialized();
		return super.getSopClass();
	}

	public String getSopInstanceUID() {
	  checkInitialized();
		return super.getSopInstanceUID();
	}
	public Status getStatus() {
	  checkInitialized();
		return super.getStatus();
	}
	public Throwable getThrowable() {
	  checkInitialized();
		return super.getThrowable();
	}
	public String getTransferSyntax() {
	  checkInitialized();
		return super.getTransferSyntax();
	}
	/**
	 * Gives the same result as getTransferSyntax, and getSize calls this variant.
	 */
	public String getTranferSyntax() {
	  checkInitialized();
		return super.getTransferSyntax();
	}
}
