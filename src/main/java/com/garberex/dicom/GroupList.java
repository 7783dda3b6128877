package com.garberex.dicom;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a list of groups. For each group, this list keeps track
 * of the elements that are part of the group. Each group is represented by an
 * <code>ElementList</code> which holds the elements that are part of the
 * group.
 * 
 * Groups can be added to this list.
 * 
 * This list keeps track of group lengths and can therefore write these lengths.
 * 
 * @see ElementList
 */

public class GroupList {

	// key: group number, value: the ElementList holding the elements of that group
	private ElementList groups;

	public GroupList() {
		groups = new ElementList();
	}

	// pushing a VR

	void push(DataElement vr) {
		// Null elements are ignored, so callers can push without checking first.
		if (vr == null) {
			return; // null VRs should not be added
		}

		// Element 0 holds the group length. It is never stored, because enumerateVRs builds it
		// fresh from the group's current contents.
		if (vr.element == 0) {
			return; // we treat those as pseudo elements
		}

		// A group's ElementList is created on its first element, so push never leaves an empty
		// group behind.
		ElementList subVR = (ElementList) groups.getEntry(vr.group);
		if (subVR == null) {
			subVR = new ElementList();
			groups.putEntry(vr.group, subVR);
		}
		subVR.putEntry(vr.element, vr);

	}

	public void clear() {
		// Each group's list is emptied before the group map itself is cleared.
		Enumeration enu = groups.elements();
		while (enu.hasMoreElements()) {
			((ElementList) enu.nextElement()).clearEntries();

		}

		groups.clearEntries();
	}

	DataElement getVR(int group, int element) {
		ElementList subVR = (ElementList) groups.getEntry(group);

		if (subVR == null) {
			return null;
		}

		return (DataElement) subVR.getEntry(element);
	}

	DataElement removeVR(int group, int element) {
		ElementList subVR = (ElementList) groups.getEntry(group);

		if (subVR == null) {
			return null;
		}

		DataElement removed = (DataElement) subVR.removeEntry(element);

		if (subVR.isEmpty()) {
			groups.removeEntry(group);
		}

		return removed;

	}

	public boolean isEmpty() {
		return groups.isEmpty();
	}

	/**
	 * Loop through all elements and update their length.
	 * 
	 * @param transferSyntax
	 *            The transfer syntax used for all groups except group 2.
	 * @param seqLengthOpt
	 *            How sequences are written (8200 undefined, 8201 defined, 8208/8209 as read).
	 * @param groupLengthOpt
	 *            The group length option passed on to the sequence items.
	 */
	private void updateLengths(int transferSyntax, int seqLengthOpt, int groupLengthOpt) {
		Integer key;
		VR vr;
		// headerLen and dataLen are written into every element here. enumerateVRs reads
		// them right after this to sum group lengths, so this must run first.
		for (Enumeration e = groups.keys(); e.hasMoreElements();) {
			key = (Integer) e.nextElement();
			int groupTransferSyntax;

			for (Enumeration e1 = ((ElementList) groups.get(key)).elements(); e1
					.hasMoreElements();) {
				vr = (VR) e1.nextElement();

				// Make sure the group length is written according to File Meta
				// Information standard (always explicit vr, little endian)
				if (key.intValue() == 2) {
					groupTransferSyntax = TransferSyntax.ExplicitVRLittleEndian;
				} else {
					groupTransferSyntax = transferSyntax;
				}

				vr.dataLen = LengthUtils.calculateDataLength(vr, vr.dcm_type, groupTransferSyntax,
						seqLengthOpt, groupLengthOpt);

				vr.headerLen = LengthUtils.calculateHeaderLength(vr.dcm_type, groupTransferSyntax);

			}
		}
	}

	/**
	 * Transforms the list keeping track of all elements in a small tree
	 * structure into a flat enumeration containing all elements, sorted by
	 * group and element number.
	 * 
	 * @param bWriteGroupLengths
	 *            When true, then add pseudo Dicom elements representing group
	 *            lengths.
	 * @see ElementList
	 */

	public Enumeration enumerateVRs(boolean bWriteGroupLengths) {
		// The public overload always uses ImplicitVRLittleEndian with undefined-length items.
		return enumerateVRs(bWriteGroupLengths, TransferSyntax.ImplicitVRLittleEndian, true);
	}

	Enumeration enumerateVRs(boolean bWriteGroupLengths, int transferSyntax,
			boolean bUndefinedLengthItems) {
		return enumerateVRs(transferSyntax, bUndefinedLengthItems ? 8200 : 8201,
				bWriteGroupLengths ? DicomWriter.GROUP_LENGTHS : DicomWriter.NO_GROUP_LENGTHS);
	}

	/**
	 * Enumerates the elements sorted by group and element number, with their lengths filled in
	 * for the given transfer syntax and options. With groupLengthOpt
	 * <code>DicomWriter.GROUP_LENGTHS</code> each group starts with its group length element.
	 */
	public Enumeration enumerateVRs(int transferSyntax, int seqLengthOpt, int groupLengthOpt) {
		VR vr;
		boolean bWriteGroupLengths = groupLengthOpt == DicomWriter.GROUP_LENGTHS;

		Vector enumeratedVRs = new Vector();
		Vector groupNumbers = new Vector();
		Vector elementNumbers = new Vector();
		int i, j;
		ElementList vr2 = null;

		// update the length information

		updateLengths(transferSyntax, seqLengthOpt, groupLengthOpt);

		// Groups and then elements are sorted, so the output runs in ascending group and element
		// order.
		for (Enumeration e1 = groups.keys(); e1.hasMoreElements();) {
			groupNumbers.addElement(e1.nextElement());
		}

		// sort the groups

		groupNumbers = VectorUtil.sort(groupNumbers);

		for (i = 0; i < groupNumbers.size(); i++) {
			// its a array of element nr for enum

			elementNumbers = new Vector();

			int key = ((Integer) groupNumbers.elementAt(i)).intValue();

			vr2 = (ElementList) groups.getEntry(key);

			// The group length element goes before its group's elements. Its value is the sum of
			// headerLen + dataLen over the group, e.g. elements of 8+4 and 8+10 bytes give
			// 30. The length element itself is not counted.
			if (bWriteGroupLengths) {
				long groupLength = 0;

				// sum of the lengths

				for (Enumeration e2 = vr2.elements(); e2.hasMoreElements();) {
					vr = (VR) e2.nextElement();
					groupLength += vr.headerLen + vr.dataLen;
				}

				// This element 0 exists only in the returned enumeration and is not added to this
				// list.
				enumeratedVRs.addElement(new VR((DicomObject) this, key, 0, 1, new Long(
						groupLength), 4));

			}

			// add data elements to the enumeration

			for (Enumeration e2 = vr2.keys(); e2.hasMoreElements();) {
				elementNumbers.addElement(e2.nextElement());
			}

			elementNumbers = VectorUtil.sort(elementNumbers);

			for (j = 0; j < elementNumbers.size(); j++) {
				enumeratedVRs.addElement((VR) vr2.get(elementNumbers
						.elementAt(j)));
			}

		}

		return enumeratedVRs.elements();
	}

	/**
	 * The elements are pushed by reference and are not cloned. Element 0 entries would be dropped
	 * by push.
	 */
	public DicomObject copyGroup(int group) {
		DicomObject groupCopy = new DicomObject();
		DataElement vr;
		// getting the element numbers Enum

		ElementList list = (ElementList) groups.getEntry(group);

		for (Enumeration e2 = list.keys(); e2.hasMoreElements();) {
			vr = (DataElement) list.get(e2.nextElement()); // getting each VR using its id number
			groupCopy.push(vr);
		}

		return groupCopy;

	}

	public DicomObject removeGroup(int group) {
		DicomObject removedGroup = new DicomObject();
		DataElement vr;

		if (groups == null) {
			return null;
		}

		ElementList list = (ElementList) groups.getEntry(group);

		if (list == null) {
			return null;
		}

		for (Enumeration e2 = list.keys(); e2.hasMoreElements();) {

			// getting each VR using its id number

			vr = (DataElement) list.get(e2.nextElement());
			removedGroup.push(vr);
		}

		// The group is removed only after its elements were collected into the returned object.
		groups.removeEntry(group);

		System.gc();

		return removedGroup;

	}

	public boolean containsGroup(int group) {
		return groups.containsEntry(group);

	}

	void addGroup(DicomObject group) {
		// Only the first group key of the argument is used, so it is expected to hold a single
		// group, as copyGroup returns. Its ElementList is put in by reference, and an existing
		// group of that number is kept.
		int firstKey = ((Integer) ((GroupList) group).groups.keys()
				.nextElement()).intValue();

		if (!containsGroup(firstKey)) {
			groups.putEntry(firstKey, ((GroupList) group).groups.getEntry(firstKey));

		}

	}

	/**
	 * Used to add a list of groups defined in by dicomObject. Groups that are
	 * already present in this list are not replaced.
	 * 
	 * @param dicomObject
	 *            The supplier of the groups to add to this GroupList.
	 */

	public void addGroups(DicomObject dicomObject) {
		// Each group goes through copyGroup first, so this list gets its own ElementList per group
		// while sharing the DataElement objects.
		for (Enumeration e = ((GroupList) dicomObject).groups.keys(); e.hasMoreElements();) {
			addGroup(dicomObject.copyGroup(((Integer) e.nextElement()).intValue()));
		}
	}

	public int numberOfGroups() {
		return groups.size();

	}

	public int numberOfElements() {
		int result = 0;

		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			result += ((ElementList) e.nextElement()).size();
		}

		return result;
	}

}
