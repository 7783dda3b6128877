package com.garberex.dicom;

import java.util.Enumeration;

/**
 * This class can help you calculate the offset for a DataElement or Sequence
 * item in a file. It takes a variety of parameters such as the DICOM Transfer
 * Syntax that will determine the length of the header etc.
 */
public class Offsets {
	/**
	 * The source object. updateSequenceItemOffsets writes the offset of each of its sequence
	 * items.
	 */
	DicomObject dcm;

	/**
	 * Constructs an Offset object with a source object for the offsets
	 * calculated here.
	 * 
	 * @param dcm
	 *            The source DicomObject for this object.
	 */
	public Offsets(DicomObject dcm) {
		this.dcm = dcm;
	}

	/**
	 * Update all the sequence items contained within this Dicom object. After
	 * this call, the <code>offset</code> of every sequence item of this Dicom
	 * object is set.
	 * 
	 * @param transferSyntax
	 *            The Dicom Transfersyntax that we need to know when calculating
	 *            the length of each element.
	 * @param bUndefinedLengthItems
	 *            True if we use undefined length items for the sequence items.
	 * @param bWriteGroupLengths
	 *            True if we use group lengths.
	 * @param considerFileMetaInformation
	 *            True If we want to take the File Meta Information header into
	 *            account.
	 */
	public void updateSequenceItemOffsets(int transferSyntax, boolean bUndefinedLengthItems,
			boolean bWriteGroupLengths, boolean considerFileMetaInformation) {

		long offset = 0;

		int itemno;
		long sequenceItemOffset;

		// The meta information is first brought in line with transferSyntax, so the measured
		// header matches the data set. A DicomException is only printed, and the calculation
		// continues with whatever meta information is present.
		if (considerFileMetaInformation) {
			try {
				dcm.changeDICOMFileMetaInformation(transferSyntax);
			} catch (DicomException e) {
				e.printStackTrace();
			}

			DicomObject meta = this.dcm.getFileMetaInformation();

			if (meta != null) {
				// 128 byte preamble plus the 4 byte "DICM" prefix
				offset = 132 + measureLength(meta, true, TransferSyntax.ExplicitVRLittleEndian, bUndefinedLengthItems);
			}
		}

		VR vr;

		for (Enumeration elemnr = this.dcm.enumerateVRs(bWriteGroupLengths, transferSyntax,
				bUndefinedLengthItems); elemnr.hasMoreElements();) {
			vr = (VR) elemnr.nextElement();

			// An item offset is taken after the sequence header, so the first item starts where
			// the value starts. Each later item starts after the length of the one before it. E.g.
			// with the header ending at 500 and items of 40 and 60 bytes, the offsets are 500 and
			// 540.
			offset += vr.headerLen;

			// VR type 10 is a sequence
			if (vr.dcm_type == 10) {
				for (itemno = 0, sequenceItemOffset = 0; itemno < vr.val.size(); itemno++) {
					// This local dcm hides the field of the same name inside the loop.
					DicomObject dcm = (DicomObject) vr.val.get(itemno);
					dcm.offset = offset + sequenceItemOffset;
					sequenceItemOffset += dcm.length;
				}
			}

			offset += vr.dataLen;
		}
	}

	/**
	 * Total bytes of all enumerated elements, headers included.
	 */
	private long measureLength(DicomObject aDCM, boolean bWriteGroupLengths, int transferSyntax,
			boolean bUndefinedLengthItems) {
		VR vr;
		long result = 0;

		for (Enumeration enu = aDCM.enumerateVRs(bWriteGroupLengths, transferSyntax,
				bUndefinedLengthItems); enu.hasMoreElements();) {
			vr = (VR) enu.nextElement();
			result += vr.headerLen + vr.dataLen;
		}

		return result;
	}

	/**
	 * The number of bytes the source object takes when written as a data set, without file meta
	 * information.
	 */
	public long calculateSize(boolean bWriteGroupLengths, int transferSyntax, boolean bUndefinedLengthItems) {
		return measureLength(dcm, bWriteGroupLengths, transferSyntax, bUndefinedLengthItems);
	}

	/**
	 * Calculate the file offset for a DataElement. Use the same parameters as
	 * were used when the dataset was written.
	 * 
	 * @param obj
	 *            The Dicom Object on which the offset should be calculated.
	 * @param group
	 *            The group of the VR for which we need to calculate the offset.
	 * @param element
	 *            The element number of the VR for which we need to calculate
	 *            the offset.
	 * @param transferSyntax
	 *            The Dicom Transfersyntax that we need to know when calculating
	 *            the length of each element.
	 * @param bUndefinedLengthItems
	 *            True if we use undefined length items for the sequence items.
	 * @param bWriteGroupLengths
	 *            True if we use group lengths.
	 * @param considerFileMetaInformation
	 *            True If we want to take the File Meta Information header into
	 *            account.
	 * @return The offset for the element with group and element. Zero when
	 *         there is no such element.
	 */
	public long calculateOffset_ge(DicomObject obj, int group, int element,
			int transferSyntax, boolean bUndefinedLengthItems, boolean bWriteGroupLengths,
			boolean considerFileMetaInformation) {
		long offset = 0;

		// An absent element gives 0. That cannot be told apart from the real offset 0 of the first
		// element when the meta information is not considered.
		if (obj.getVR(group, element) == null) {
			return 0;
		}

		if (considerFileMetaInformation) {
			try {
				obj.changeDICOMFileMetaInformation(transferSyntax);
			} catch (DicomException e) {
				e.printStackTrace();
			}

			DicomObject meta = obj.getFileMetaInformation();

			if (meta != null) {
				offset = 132 + measureLength(meta, true, TransferSyntax.ExplicitVRLittleEndian, bUndefinedLengthItems);
			}
		}

		VR vr;

		final Enumeration enumVRs = obj.enumerateVRs(bWriteGroupLengths, transferSyntax,
				bUndefinedLengthItems);

		// Only elements before the target are summed, so the result points at the target's tag,
		// not at its value.
		while (enumVRs.hasMoreElements()) {
			vr = (VR) enumVRs.nextElement();

			if ((vr.group == group) && (vr.element == element)) {
				break;
			}

			offset += vr.dataLen + vr.headerLen;
		}

		return offset;
	}

	/**
	 * Calculate the file offset for a DataElement of the source Dicom object.
	 * 
	 * @param group
	 *            The group of the VR for which we need to calculate the offset.
	 * @param element
	 *            The element number of the VR for which we need to calculate
	 *            the offset.
	 * @param transferSyntax
	 *            The Dicom Transfersyntax that we need to know when calculating
	 *            the length of each element.
	 * @param bUndefinedLengthItems
	 *            True if we use undefined length items for the sequence items.
	 * @param bWriteGroupLengths
	 *            True if we use group lengths.
	 * @param considerFileMetaInformation
	 *            True If we want to take the File Meta Information header into
	 *            account.
	 * @return The offset for the element with group and element. Zero when
	 *         there is no such element.
	 */
	public long calculateOffset_ge(int group, int element, int transferSyntax,
			boolean bUndefinedLengthItems, boolean bWriteGroupLengths,
			boolean considerFileMetaInformation) {
		return calculateOffset_ge(dcm, group, element, transferSyntax, bUndefinedLengthItems,
				bWriteGroupLengths, considerFileMetaInformation);
	}

	/**
	 * Calculate the file offset for a DataElement of the source Dicom object.
	 * 
	 * @param tag
	 *            The tag that we need to locate in the datastream.
	 * @param transferSyntax
	 *            The Dicom Transfersyntax that we need to know when calculating
	 *            the length of each element.
	 * @param bUndefinedLengthItems
	 *            True if we use undefined length items for the sequence items.
	 * @param bWriteGroupLengths
	 *            True if we use group lengths.
	 * @param considerFileMetaInformation
	 *            True If we want to take the File Meta Information header into
	 *            account.
	 * @return The offset for the element with group and element. Zero when
	 *         there is no such element.
	 */
	public long calculateOffset(int tag, int transferSyntax, boolean bUndefinedLengthItems,
			boolean bWriteGroupLengths, boolean considerFileMetaInformation) {
		// The tag is split into group and element with DDict.
		return calculateOffset_ge(DDict.getGroup(tag), DDict.getElement(tag), transferSyntax,
				bUndefinedLengthItems, bWriteGroupLengths, considerFileMetaInformation);
	}

	/**
	 * Calculate the file offset for a sequence item.
	 * 
	 * @param tag
	 *            The tag of the sequence in the data stream.
	 * @param itemNumber
	 *            The index of the sequence item to locate.
	 * @param transferSyntax
	 *            The Dicom Transfersyntax that we need to know when calculating
	 *            the length of each element.
	 * @param bUndefinedLengthItems
	 *            True if we use undefined length items for the sequence items.
	 * @param bWriteGroupLengths
	 *            True if we use group lengths.
	 * @param considerFileMetaInformation
	 *            True If we want to take the File Meta Information header into
	 *            account.
	 * @return The offset for the sequence item. Zero when there is no such
	 *         item or the element is not a sequence.
	 */
	public long calculateOffset(int tag, int itemNumber, int transferSyntax,
			boolean bUndefinedLengthItems, boolean bWriteGroupLengths,
			boolean considerFileMetaInformation) {
		long itemOffset;

		itemOffset = calculateOffset(tag, transferSyntax, bUndefinedLengthItems,
				bWriteGroupLengths, considerFileMetaInformation);

		VR vr = (VR) dcm.getVR(DDict.getGroup(tag), DDict.getElement(tag));

		if (vr == null) {
			return 0;
		}

		if (itemNumber >= vr.val.size()) {
			return 0;
		}

		if (vr.dcm_type != 10) {
			return 0; // not a sequence
		}

		// Item offset = offset of the sequence tag + its header length + the lengths of all
		// earlier items.
		itemOffset += vr.headerLen;

		for (int i = 0; i < itemNumber; i++) {
			itemOffset += ((DicomObject) vr.val.get(i)).length;
		}

		return itemOffset;
	}

	/**
	 * Calculate the file offset for a data element inside a sequence item.
	 * 
	 * @param sequenceTag
	 *            The sequence tag of the sequence item.
	 * @param itemNumber
	 *            The index of the sequence item to locate.
	 * @param dataElementTag
	 *            The element tag of the element we want to locate in the data
	 *            stream.
	 * @param transferSyntax
	 *            The Dicom Transfersyntax that we need to know when calculating
	 *            the length of each element.
	 * @param bUndefinedLengthItems
	 *            True if we use undefined length items for the sequence items.
	 * @param bWriteGroupLengths
	 *            True if we use group lengths.
	 * @param considerFileMetaInformation
	 *            True If we want to take the File Meta Information header into
	 *            account.
	 * @return The offset for the element inside the sequence item.
	 */
	public long calculateOffset(int sequenceTag, int itemNumber, int dataElementTag,
			int transferSyntax, boolean bUndefinedLengthItems, boolean bWriteGroupLengths,
			boolean considerFileMetaInformation) {
		long offset;

		// The 8 bytes skip the item tag and item length. Inside the item, meta information is never
		// counted, whatever the caller passed.
		offset = calculateOffset(sequenceTag, itemNumber, transferSyntax, bUndefinedLengthItems,
				bWriteGroupLengths, considerFileMetaInformation);

		// 8 bytes for the item tag and item length
		offset += 8 + calculateOffset_ge((DicomObject) dcm.getVR(DDict.getGroup(sequenceTag),
				DDict.getElement(sequenceTag)).val.get(itemNumber), DDict
				.getGroup(dataElementTag), DDict.getElement(dataElementTag), transferSyntax,
				bUndefinedLengthItems, bWriteGroupLengths, false);

		return offset;
	}

}
