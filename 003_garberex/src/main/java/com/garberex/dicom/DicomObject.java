package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A DICOM data set. Items nested in sequence values point back to their enclosing object through
 * parent.
 */
public class DicomObject extends GroupList {
	DicomObject filemetainfo = null;

	long offset = 0;
	int length = 0;

	private DicomObject parent;

	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);

	static {
		// Runs once when the class is loaded, before any DicomObject is built.
		new LibraryInit().init();
	}

	public DicomObject() {
		this(null);
	}

	/**
	 * Package-private so that only sequence items are given a parent. Top-level objects keep null.
	 */
	DicomObject(DicomObject parent) {
		this.parent = parent;
	}

	/**
	 * Returns the parent DicomObject of this DicomObject. <code>null</code> is
	 * returned if there is no parent.
	 */
	public DicomObject getParent() {
		return parent;
	}

	/**
	 * Sets the parent DicomObject.
	 */
	void setParent(final DicomObject parent) {
		this.parent = parent;
	}

	/** Returns value. Java Class depends on type of Data Element */
	private Object getValueAt(final int group, final int element,
			final int index) {
		DataElement de = getVR(group, element);

		if (de != (DataElement) null) {
			if (de.isEmpty)
				return null;
			else
				if (index >= de.val.size())
					return null;
				else
					return de.val.elementAt(index);
		} else
			return null;
	}

	/**
	 * Adds a new value. That value will have a type conform it's data element
	 * type.
	 */
	private void addValue(final int group, final int element, int vrType,
			final Object valObj, final int index) throws DicomException {
		boolean create = false;
		DataElement de;
		Vector<Object> vec = null;

		de = (DataElement) getVR(group, element);
		if (de == null) {
			if (valObj != null)
				log.debug("DicomObject.addValue <new>, index: " + index
						+ ", type: " + valObj.getClass().getName() + " "
						+ DumpUtils.tagDescriptionString(group, element));
			else
				log
						.debug("DicomObject.addValue <new>, index: " + index
								+ ", type: null" + " "
								+ DumpUtils.tagDescriptionString(group,
										element));

			// add a new Data Element
			de = new DataElement(group, element, vrType);
			// A new element is pushed into the group list only after its value has been converted.
			create = true;
		} else
			if (valObj != null)
				log.debug("DicomObject.addValue <old>, index: " + index
						+ ", type: " + valObj.getClass().getName() + " "
						+ DumpUtils.tagDescriptionString(group, element));
			else
				log
						.debug("DicomObject.addValue <old>, index: " + index
								+ ", type: null" + " "
								+ DumpUtils.tagDescriptionString(group,
										element));

		// Determine position where we are allowed to add items
		if (index > de.val.size())
			throw new DicomException("Index (" + index
					+ ") exceeds bounds of Data Element");

		// transform incoming object into object that depends on data element
		// type
		Object newObj = null;
		try {
			if (valObj == null)
				newObj = null;
			else
				if (valObj instanceof String)
					newObj = ValueConverter.parseString((String) valObj,
							de.vrType);
				else
					if (valObj instanceof byte[])
						newObj = ValueConverter.parseBytes((byte[]) valObj,
								de.vrType);
					else
						if (valObj instanceof Integer) {
							// 21 is tUS_US. An Integer settles it to 3, one of the two types
							// setType_ge accepts for it.
							if (de.vrType == 21)
								de.vrType = 3;
							newObj = ValueConverter.parseInteger(
									(Integer) valObj, de.vrType);
						} else
							if (valObj instanceof Float)
								newObj = ValueConverter.parseFloat(
										(Float) valObj, de.vrType);
							else
								if (valObj instanceof Double)
									newObj = ValueConverter.parseDouble(
											(Double) valObj, de.vrType);
								else
									if (valObj instanceof Person)
										newObj = ValueConverter.parsePerson(
												(Person) valObj, de.vrType);
									else
										if (valObj instanceof DDate)
											newObj = ValueConverter
													.parseDate((DDate) valObj,
															de.vrType);
										else
											if (valObj instanceof DDateRange)
												newObj = ValueConverter
														.parseDateRange(
																(DDateRange) valObj,
																de.vrType);
											else
												if (valObj instanceof Short) {
													// A Short settles tUS_US to 23, the other type
													// setType_ge accepts for it.
													if (de.vrType == 21)
														de.vrType = 23;
													newObj = ValueConverter
															.parseShort(
																	(Short) valObj,
																	de.vrType);
												} else
													if (valObj instanceof Long)
														newObj = ValueConverter
																.parseLong(
																		(Long) valObj,
																		de.vrType);
													else
														if (valObj instanceof int[])
															newObj = ValueConverter
																	.parseIntPair(
																			(int[]) valObj,
																			de.vrType);
														else
															if (valObj instanceof float[])
																newObj = ValueConverter
																		.parseFloatArray(
																				(float[]) valObj,
																				de.vrType);
															else
																if (valObj instanceof DicomObject) {
																	newObj = ValueConverter
																			.parseObject(
																					(DicomObject) valObj,
																					de.vrType);
																	// Nested items are re-parented to this object so
																	// getParent works after insertion.
																	if (newObj != null)
																		((DicomObject) newObj)
																				.setParent(this);
																} else
																	throw new DicomException(
																			"Unsupported type given: "
																					+ valObj
																							.getClass()
																							.getName());
		} catch (DicomException e) {
			// Adds the tag to the message so conversion errors identify the element.
			throw new DicomException(group, element, e.getMessage());
		}

		if (create) {
			// A null first value creates an element with no values. getSize then returns 0, not
			// -1, and get returns null.
			if (newObj == null) {
				de.val = new Vector<Object>();
				de.isEmpty = true;
			} else {
				// The first value of a new element goes at position 0 whatever index was passed.
				de.val.addElement(newObj);
				de.isEmpty = false;
			}
			push(de);
		} else
			if (newObj != null) {
				if (index < (vec = de.val).size())
					vec.setElementAt(newObj, index);
				else
					vec.addElement(newObj);

				if (de.isEmpty)
					de.isEmpty = false;
			} else {
				if (index < (vec = de.val).size())
					vec.setElementAt(newObj, index);
				else
					vec.addElement(newObj);

				de.isEmpty = false;
			}
	}

	/**
	 * adds a new item, but removes old ones first
	 */
	public void set(final int tag, final Object o) throws DicomException {
		final int group = DDict.getGroup(tag);
		final int element = DDict.getElement(tag);
		set_ge(group, element, o);
	}

	/**
	 * adds a new item, but removes old ones first
	 */
	public void set_ge(final int group, final int element, final Object o)
			throws DicomException {
		// Deleting first ensures index 0 lands in a fresh element with a single value.
		deleteItem_ge(group, element);
		set_ge(group, element, o, 0);
	}

	/**
	 * Adds a new item to the DicomObject. If there are other items with the
	 * same tag, the new item is added after those.
	 */
	public void append(final int tag, final Object o) throws DicomException {

		final int currentgroup = DDict.getGroup(tag);
		final int currentelement = DDict.getElement(tag);
		append_ge(currentgroup, currentelement, o);
	}

	/**
	 * Adds a new item to the DicomObject. If there are other items with the
	 * same tag, the new item is added after those.
	 */
	public void append_ge(final int group, final int element, final Object o)
			throws DicomException {
		// A null value is silently ignored when appending.
		if (o != null) {
			int i = getSize_ge(group, element);
			// An absent tag reports -1, so the first value goes at index 0.
			if (i == -1)
				i = 0;
			set_ge(group, element, o, i);
		}
	}

	/**
	 * Adds a new item. When there are more items with the same tag, the new
	 * item can be added to the beginning, or halfway those items (or is appended
	 * to the end).
	 */
	public void set(final int tag, final Object o, final int index)
			throws DicomException {
		final int group = DDict.getGroup(tag);
		final int element = DDict.getElement(tag);
		set_ge(group, element, o, index);
	}

	/**
	 * Adds a new item. When there are more items with the same tag, the new
	 * item can be added to the beginning, or halfway those items (or is appended
	 * to the end).
	 */
	public void set_ge(final int group, final int element, final Object o,
			final int index) throws DicomException {
		// The value representation comes from the dictionary, not from the Java type of the value.
		final int type = DDict.getTypeCode(group, element);

		addValue(group, element, type, o, index);
	}

	/**
	 * Returns the type of a Data Element. The type returned is one of the tXXX
	 * variables defined in DDict.java.
	 */
	public int getType(final int tag) throws DicomException {
		final int group = DDict.getGroup(tag);
		final int element = DDict.getElement(tag);
		return getType_ge(group, element);
	}

	/**
	 * Returns the type of a Data Element. The type returned is one of the tXXX
	 * variables defined in DDict.java.
	 */
	public int getType_ge(final int group, final int element)
			throws DicomException {
		DataElement de = getVR(group, element);
		if (de == null)
			throw new DicomException("no such tag in DicomObject");
		return de.vrType;
	}

	/**
	 * Changes the type of a Data Element. The type specified is one of the tXXX
	 * variables defined in DDict.java. However, this is only allowed when the
	 * current type is tUS_US (new type tUS or tSS) or tOW_OB (new type tOW or
	 * tOB).
	 */
	public void setType(final int tag, final int type) throws DicomException {
		final int group = DDict.getGroup(tag);
		final int element = DDict.getElement(tag);
		setType_ge(group, element, type);
	}

	/**
	 * Changes the type of a Data Element. The type specified is one of the tXXX
	 * variables defined in DDict.java. However, this is only allowed when the
	 * current type is tUS_US (new type tUS or tSS) or tOW_OB (new type tOW or
	 * tOB).
	 */
	public void setType_ge(final int group, final int element, final int type)
			throws DicomException {
		DDict.getTypeName(type);

		final int curType = getType_ge(group, element);
		// 3 and 23 are the already-resolved forms of tUS_US, so changing them is a silent no-op.
		switch (curType) {
		case 3:
		case 23:
			return;
		case 21: // tUS_US
			if (type != 3 && type != 23)
				throw new DicomException("Illegal new type: new VR type must be tUS or tSS");
			break;
		// 22 is tOW_OB, which may only become 24 or 8 (tOW or tOB).
		case 22: // tOW_OB
			if (type != 24 && type != 8)
				throw new DicomException("Illegal new type: new VR type must be tOW or tOB");
			break;
		default:
			throw new DicomException(
					"current type must be tUS_US or tOW_OB");
		}
		// By this point getType_ge has already thrown if the tag was absent.
		DataElement de = getVR(group, element);
		if (de == null)
			throw new DicomException("no such tag in DicomObject");
		de.vrType = type;
	}

	/**
	 * Gets the number of items of a certain tag (item). Returns <code>-1</code>
	 * when no such item was found.
	 */
	public int getSize(final int tag) {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		return getSize_ge(group, element);
	}

	/**
	 * Gets the number of items of a certain tag (item). Returns <code>-1</code>
	 * when no such item was found.
	 */
	public int getSize_ge(final int group, final int element) {
		// -1 means the tag is absent. 0 means it is present with no values.
		DataElement dataElement = getVR(group, element);
		if (dataElement == null)
			return -1;
		return dataElement.val.size();
	}

	/**
	 * Calculates and returns the offset of the specified attribute.
	 * 
	 * @param tag
	 *            the tag of the attribute to look for
	 * @param includePaddingForEvenLength
	 *            when <code>true</code> an eventual padding character is
	 *            included in the offset calculation
	 */
	public long calculateOffset(final int tag, final int index,
			final int subIndex, final boolean includePaddingForEvenLength,
			boolean ForImplicitVR) {
		Offsets offsets = new Offsets(this);

		return offsets.calculateOffset(tag, index, subIndex,
				includePaddingForEvenLength, ForImplicitVR, true);
	}

	/**
	 * Gets the offset from stored data object.
	 */
	public long getOffset(final int tag, final int index) {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		DataElement de = getVR(group, element);

		// 0 is returned for an absent tag, an index out of range or a non-sequence element, so it
		// cannot be told apart from a real offset of 0.
		if (de == (DataElement) null)
			return 0;

		if (index >= de.val.size())
			return 0;

		// Only type 10 elements hold DicomObject items carrying an offset.
		if (de.vrType != 10)
			// the tag is not a sequence item?
			return 0;

		return ((DicomObject) de.val.elementAt(index)).offset;
	}

	/** Returns the first value of a tag (item). */
	public Object get(final int tag) {
		return get(tag, 0);
	}

	/** Returns the first value of a tag (item). */
	public Object get_ge(final int group, final int element) {
		return get_ge(group, element, 0);
	}

	/**
	 * Returns <code>index</code>'th value of a tag (item). The returned Java
	 * object depends on the type of the Data Element.
	 */
	public Object get(final int tag, final int index) {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		return get_ge(group, element, index);
	}

	/**
	 * Returns <code>index</code>'th value of a tag (item). The returned Java
	 * object depends on the type of the Data Element.
	 */
	public Object get_ge(final int group, final int element, final int index) {
		DataElement de = getVR(group, element);

		if (de != (DataElement) null) {
			// An empty element yields null for every index.
			if (de.isEmpty)
				return null;
			else
				if (index >= de.val.size())
					return null;
				else
					return ValueConverter.toJavaValue(de.val
							.elementAt(index), de.vrType);
		} else
			return null;
	}

	/**
	 * Same as method <code>get</code>, but returns always a String
	 * representation of the value.
	 */
	public String getS(final int tag) throws DicomException {
		return getS(tag, 0);
	}

	/**
	 * Same as method <code>get_ge</code>, but returns always a String
	 * representation of the value.
	 */
	public String getS_ge(final int group, final int element)
			throws DicomException {
		return getS_ge(group, element, 0);
	}

	/**
	 * Same as method <code>get</code>, but returns always a String
	 * representation of the value.
	 */
	public String getS(final int tag, final int index) throws DicomException {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		return getS_ge(group, element, index);
	}

	/**
	 * Same as method <code>get_ge</code>, but returns always a String
	 * representation of the value.
	 */
	public String getS_ge(int group, int element, int index)
			throws DicomException {
		DataElement de = getVR(group, element);

		if (de != (DataElement) null) {
			if (de.isEmpty)
				return null;
			else
				if (index >= de.val.size())
					return null;
				else
					return ValueConverter.toText(de.val.elementAt(index),
							de.vrType);
		} else
			return null;
	}

	/** Returns an integer representation of the value of <code>tag</code>. */
	public int getI(final int tag) throws DicomException {
		return getI(tag, 0);
	}

	/** Returns an integer representation of the value of <code>tag</code>. */
	public int getI_ge(final int group, final int element) throws DicomException {
		return getI_ge(group, element, 0);
	}

	/** Returns <code>index</code>'th value of a tag (item). */
	public int getI(final int tag, final int index) throws DicomException {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		return getI_ge(group, element, index);
	}

	/** Returns <code>index</code>'th value of a tag (item). */
	public int getI_ge(final int group, final int element, final int index)
			throws DicomException {
		final Object obj = get_ge(group, element, index);
		// Integer.MAX_VALUE signals an absent or empty value, so callers must check for it before
		// using the result.
		return (obj != null) ? ValueConverter.toInt(obj,
				getVR(group, element).vrType) : Integer.MAX_VALUE;
	}

	/** Deletes all items with specified tag from the DicomObject. */
	public Vector deleteItem(final int tag) {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		return deleteItem_ge(group, element);
	}

	/** Deletes all items with specified tag from the DicomObject. */
	public Vector deleteItem_ge(final int group, final int element) {
		// Returns the removed values, or null if the tag was absent.
		DataElement de = (DataElement) removeVR(group, element);
		if (de == (DataElement) null)
			return null;
		return de.val;
	}

	/** Deletes <code>index</code>'th item of <code>tag</code>. */
	public Object deleteItem(final int tag, final int index) {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);

		return deleteItem_ge(group, element, index);
	}

	/** Deletes <code>index</code>'th item of <code>tag</code>. */
	public Object deleteItem_ge(final int group, final int element,
			final int index) {
		// The tag must be present. de is used without a null check.
		DataElement de = getVR(group, element);
		// Determine position where we are allowed to delete the item
		Object d;
		if (index >= de.val.size())
			return null;
		d = de.val.elementAt(index);
		de.val.removeElementAt(index);
		return d;
	}

	public void read(final InputStream in) throws IOException, DicomException {
		// Reading defaults oddEvenFlag to true.
		read(in, true);
	}

	public void read(final InputStream in, final boolean oddEvenFlag) throws IOException, DicomException
			 {
		DicomReader reader = new DicomReader();

		try {
			reader.read(this, in, oddEvenFlag);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void read(final InputStream in, final int transferSyntax,
			final boolean fmi) throws IOException, DicomException {
		DicomReader reader = new DicomReader();

		try {
			DicomValueReader valueReader = new DicomValueReader(in);
			reader.readDICOMStream(this, valueReader, transferSyntax, fmi);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void write(final OutputStream out, final boolean transferSyntax_single)
			throws DicomException, IOException {
		DicomWriter writer = new DicomWriter();
		try {
			writer.write(this, out, transferSyntax_single);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void write(final OutputStream out, final boolean transfersyntax_Single,
			final int transferSyntax_UID, final boolean writeMetaInfo)
			throws DicomException, IOException {
		DicomWriter writer = new DicomWriter();
		try {
			writer.write(this, out, transfersyntax_Single, transferSyntax_UID,
					writeMetaInfo);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void write(final OutputStream out, final boolean transferSyntax_single,
			final int transferSyntax_UID, final boolean writeMetaInfo,
			final boolean useBufferedStream) throws DicomException, IOException {
		DicomWriter writer = new DicomWriter();
		try {
			writer.write(this, out, transferSyntax_single, transferSyntax_UID,
					writeMetaInfo, useBufferedStream);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	/**
	 * Change the File Meta information according to new transfer syntax.
	 */
	void changeDICOMFileMetaInformation(int transfersyntax)
			throws DicomException {

		// With existing meta information only the transfer syntax under 31 is replaced. An
		// IllegalValueException is printed and the old value kept.
		if (filemetainfo == null)
			makeFileMetaInformation(transfersyntax);
		else
			try {
				filemetainfo.set(31,
						UID.getUIDEntry(transfersyntax).getValue(), 0);
			} catch (IllegalValueException e) {
				e.printStackTrace();
			}

	} // End - changeDICOMFileMetaInformation

	/**
	 * Constructs the File Meta information, according to the attributes
	 * present.
	 */
	private void makeFileMetaInformation(int transfersyntax)
			throws DicomException {
		log.debug("DicomObject.makeDICOMFileMetaInformation. transfer syntax: "
				+ transfersyntax);

		// filemetainfo is assigned before the SOP check, so a failed call still leaves an empty
		// meta object that later calls reuse.
		if (filemetainfo == null)
			filemetainfo = new DicomObject();

		// Exactly one value each is required under 62 and 63. They are copied into 29 and 30
		// below.
		if ((getSize(62) != 1)
				|| (getSize(63) != 1)) {
			throw new DicomException(
					"This DicomObject can't be written to a Dicom File: Unable to find SOP Common Info");
		}

		// A fixed two-byte value, 00 01, is stored under 28.
		byte[] outbytes = new byte[2];
		outbytes[0] = 0x00;
		outbytes[1] = 0x01;

		filemetainfo.set(28, outbytes, 0);
		filemetainfo.set(29, get(62), 0);
		filemetainfo.set(30, get(63), 0);

		// If a transfer syntax is already present, only a non-encapsulated one
		// may be replaced.
		String currentTransferSyntax = filemetainfo
				.getS(31);
		if (currentTransferSyntax != null)
			try {
				int uidEnum = UID.getUIDEntry(
						currentTransferSyntax).getConstant();
				// Only the syntaxes 8193, 8194 and 8195 may be replaced. Any other known syntax is
				// refused.
				if (uidEnum != 8193
						&& uidEnum != 8194
						&& uidEnum != 8195)
					throw new DicomException(
							"Cannot change encapsulated transfersyntax, use Compression.decompress().");
			} catch (UnknownUIDException e1) {
				throw new DicomException(
						"Cannot change unknown transfersyntax into new one");
			}

		try {
			filemetainfo.set(31,
					UID.getUIDEntry(transfersyntax).getValue(), 0);
		} catch (IllegalValueException e) {
			e.printStackTrace();
		}

		// Defaults are filled only when the meta object reports zero values for the tag.
		if (filemetainfo.getSize(32) == 0)
			filemetainfo.set(32, "1.2.826.0.1.3680043.2.60.0.1");
		if (filemetainfo.getSize(33) == 0)
			filemetainfo.set(33, Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME);
	}

	/** Returns the File Meta information */
	public DicomObject getFileMetaInformation() {
		return filemetainfo;
	}

	/**
	 * Sets the File Meta information of this DicomObject and returns the
	 * previous one. The File Meta information is needed when the DicomObject
	 * is to be written to a Dicom File.
	 * 
	 * @param meta
	 *            the File Meta information.
	 */
	public DicomObject setFileMetaInformation(DicomObject meta) {
		// Returns the previous meta object, which may be null. Passing null clears it so it is
		// rebuilt when needed.
		DicomObject d = filemetainfo;
		filemetainfo = meta;
		return d;
	}

	/** Dumps the contents of a DicomObject. */
	public void dumpVRs(OutputStream os) throws IOException {
		dumpVRs(os, false);
	}

	/** Dumps the contents of a DicomObject. */
	public void dumpVRs(OutputStream os, final boolean insertHtmlBreak) throws IOException {
		DumpUtils dump = new DumpUtils(35, 60, 6, insertHtmlBreak);
		
		dump.dump(this, os);
	}

}
