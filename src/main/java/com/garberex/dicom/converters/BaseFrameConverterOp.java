/*
 * Default behaviour for frame converter operations: pixel data length and type pass through
 * unchanged, and modifyDicomObject records the transfer syntax from getConvertedTransferSyntax in
 * the file meta information, returning the same object it was given.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

public abstract class BaseFrameConverterOp implements FrameConverterOp {

	public long getConvertedPixelDataLength(
			final DicomObject dcm,
			final long originalPixelDataLength,
			final int originalType)
		throws DicomException {
		return originalPixelDataLength;
	}

	public int getConvertedPixelDataType(
			final DicomObject dcm,
			final long originalPixelDataLength,
			final int originalType)
		throws DicomException {
		return originalType;
	}

	public DicomObject modifyDicomObject(final DicomObject dcm)
		throws DicomException {
		
		final DicomObject fileMetaInformation = dcm.getFileMetaInformation();

		// Store the converted transfer syntax in the file meta information.
		if (fileMetaInformation != null) {
			fileMetaInformation.setString(
					0x00020010, // Transfer Syntax UID
					this.getConvertedTransferSyntax(dcm).getValue(),
					0);
		} else {
			// Without file meta information the new transfer syntax cannot be recorded, so the
			// object is rejected rather than returned with a syntax that no longer matches its
			// pixel data.
			throw new DicomException("missing file meta information");
		}

		return dcm;
	}

}
