package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DICOM data set. Items nested in sequence values point back to their enclosing object through
 * parent.
 */
public class DicomObject extends GroupList {
	DicomObject filemetainfo = null;

	long offset = 0;
	long length = 0;

	/**
	 * How this object was read as a sequence item: 1 new, 2 undefined length, 3 defined length.
	 */
	private int seqItemLenState = VR.SEQ_NEW;

	private DicomObject parent;

	/**
	 * Text that the character set known when it was set could not hold: stored value -> { element,
	 * text as given }. Kept by the object without parent and encoded again when that object becomes
	 * a sequence item.
	 */
	private final Map<Object, Object[]> unencoded = new IdentityHashMap<>();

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

		if (de != null) {
			if (index >= de.size())
				return null;
			else
				return de.val.get(index);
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
		VR de;
		List<Object> vec = null;

		de = (VR) getVR(group, element);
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
			de = new VR(this, group, element, vrType);
			de.val = new ArrayList();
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
			newObj = toStored(valObj, de);
		} catch (DicomException e) {
			// Adds the tag to the message so conversion errors identify the element.
			throw new DicomException(group, element, e.getMessage());
		}

		if (create) {
			// A null first value creates an element with no values. getSize then returns 0, not
			// -1, and get returns null.
			if (newObj != null) {
				// The first value of a new element goes at position 0 whatever index was passed.
				de.val.add(newObj);
			}
			push(de);
		} else
			// A null value leaves an existing element as it is: the stored forms hold no nulls.
			if (newObj != null) {
				if (index < (vec = de.val).size())
					vec.set(index, newObj);
				else
					vec.add(newObj);
			}
	}

	/** True for the types whose values are stored as text bytes. */
	private static boolean isText(int type) {
		switch (type) {
		case 2: case 4: case 6: case 7: case 9: case 11: case 12: case 13: case 14:
		case 15: case 16: case 17: case 18: case 27: case 28: case 32: case 33:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Converts a value given by the caller into the form stored for the element's type: text as
	 * bytes in the character set of this object, OB/OW/UN as ByteArray, numbers as the Java type
	 * the stream classes read and write.
	 */
	private Object toStored(Object valObj, VR de) throws DicomException {
		int type = de.dcm_type;
		if (valObj == null)
			return null;
		// 21 is tUS_US: a Short settles it to 23 (tSS), anything else to 3 (tUS).
		if (type == 21)
			type = de.dcm_type = (valObj instanceof Short) ? 23 : 3;
		if (valObj instanceof DicomObject && type == 10) {
			// Nested items are re-parented to this object so getParent works after insertion.
			DicomObject item = (DicomObject) valObj;
			item.setParent(this);
			// Text the item could not hold without a parent is encoded in the character set it now has.
			for (Map.Entry<Object, Object[]> e : item.unencoded.entrySet()) {
				VR owner = (VR) e.getValue()[0];
				int index = owner.val.indexOf(e.getKey());
				if (index >= 0)
					owner.val.set(index, owner.dcm.encode((String) e.getValue()[1], owner));
			}
			item.unencoded.clear();
			return valObj;
		}
		boolean bytes = type == 0 || type == 8 || type == 22 || type == 24 || type == 30;
		boolean text = !bytes && isText(type);
		if (valObj instanceof ByteArray && bytes)
			return valObj;
		if (valObj instanceof byte[]) {
			if (bytes)
				return new ByteArray((byte[]) valObj);
			if (text)
				return valObj;
		}
		if (valObj instanceof String) {
			String s = (String) valObj;
			if (bytes)
				return new ByteArray(s.getBytes());
			if (text)
				return encode(s, de);
			s = s.trim();
			if (s.length() == 0)
				return null;
			switch (type) {
			case 1:
			case 19:
				return Long.valueOf(s);
			case 3:
				return Integer.valueOf(s);
			case 23:
				return Short.valueOf(s);
			case 26:
				return Float.valueOf(s);
			case 20:
				return Double.valueOf(s);
			}
		}
		if (valObj instanceof Number) {
			Number n = (Number) valObj;
			switch (type) {
			case 1:
			case 19:
				return Long.valueOf(n.longValue());
			case 3:
				return Integer.valueOf(n.intValue());
			case 23:
				return Short.valueOf(n.shortValue());
			case 26:
				return Float.valueOf(n.floatValue());
			case 20:
				return Double.valueOf(n.doubleValue());
			case 5:
				return new ATValue(n.intValue() >>> 16, n.intValue() & 0xFFFF);
			case 15:
			case 16:
				return Jdt.getCharsetCoder().encode(n.toString(), dicomCharsets());
			}
		}
		if (valObj instanceof Person && type == 14)
			return encode(((Person) valObj).toDICOMString(), de);
		if ((valObj instanceof DDate || valObj instanceof DDateRange) && type == 11)
			return Jdt.getCharsetCoder().encode(valObj instanceof DDate ? ((DDate) valObj).toDICOMString()
					: ((DDateRange) valObj).toDICOMString(), null);
		if (valObj instanceof int[] && ((int[]) valObj).length == 2 && type == 5)
			return new ATValue(((int[]) valObj)[0], ((int[]) valObj)[1]);
		if ((valObj instanceof ATValue && type == 5) || (valObj instanceof float[] && type == 29)
				|| (valObj instanceof double[] && type == 31))
			return valObj;
		throw new DicomException(valObj.getClass().getName() + " used for type: "
				+ DDict.getTypeName(type));
	}

	/**
	 * Encodes text in the character set of this object. Text that it cannot hold is kept as given by
	 * the object without parent, to be encoded again when that object becomes a sequence item.
	 */
	private byte[] encode(String s, VR de) {
		DicomCharset[] charsets = dicomCharsets();
		byte[] b = Jdt.getCharsetCoder().encode(s, charsets);
		if (!Jdt.getCharsetCoder().decode(b, 0, b.length, charsets).equals(s)) {
			DicomObject top = this;
			while (top.parent != null)
				top = top.parent;
			top.unencoded.put(b, new Object[] { de, s });
		}
		return b;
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
		return de.dcm_type;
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
		de.dcm_type = type;
		// Values read for tUS_US are Integers; those of tSS are Shorts.
		for (int i = 0; type == 23 && i < de.val.size(); i++)
			de.val.set(i, Short.valueOf(((Integer) de.val.get(i)).shortValue()));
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
		return dataElement.size();
	}

	/**
	 * Calculates and returns the offset of item <code>index</code> of the specified sequence.
	 * 
	 * @param tag
	 *            the tag of the sequence to look for
	 * @param ForImplicitVR
	 *            true for implicit VR little endian, false for explicit VR little endian
	 */
	public long calculateOffset(final int tag, final int index,
			final int subIndex, final boolean includePaddingForEvenLength,
			boolean ForImplicitVR) {
		Offsets offsets = new Offsets(this);

		// The item is measured as this object is written by default: implicit or explicit VR
		// little endian, the default sequence and group length switches, with file meta
		// information. Odd values are always padded to even length.
		return offsets.calculateOffset(tag, index,
				ForImplicitVR ? TransferSyntax.ImplicitVRLittleEndian : TransferSyntax.ExplicitVRLittleEndian,
				Jdt.isWriteDefaultUndefLenSequences(), Jdt.isWriteDefaultGroupLengths(), true);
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
		if (de == null)
			return 0;

		if (index >= de.size())
			return 0;

		// Only type 10 elements hold DicomObject items carrying an offset.
		if (de.dcm_type != 10)
			// the tag is not a sequence item?
			return 0;

		return ((DicomObject) de.val.get(index)).offset;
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

		if (de != null) {
			// An empty element yields null for every index.
			return de.getValue(index);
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

		if (de != null) {
			return de.getString(index);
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
		return (obj != null) ? ConvertUtils.objectToInt(obj,
				getVR(group, element).dcm_type) : Integer.MAX_VALUE;
	}

	/** Deletes all items with specified tag from the DicomObject. */
	public List deleteItem(final int tag) {
		final int element = DDict.getElement(tag);
		final int group = DDict.getGroup(tag);
		return deleteItem_ge(group, element);
	}

	/** Deletes all items with specified tag from the DicomObject. */
	public List deleteItem_ge(final int group, final int element) {
		// Returns the removed values, or null if the tag was absent.
		DataElement de = removeVR(group, element);
		if (de == null)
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
		d = de.val.get(index);
		de.val.remove(index);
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
			MultiVRInputStream valueReader = new MultiVRInputStream(in);
			reader.readDICOMStream(this, valueReader, transferSyntax, fmi);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void write(final OutputStream out, final boolean writeFileMeta)
			throws DicomException, IOException {
		DicomWriter writer = new DicomWriter();
		try {
			writer.write(this, out, writeFileMeta);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void write(final OutputStream out, final boolean writeFileMeta,
			final int transferSyntax, final boolean undefinedLengthSequences)
			throws DicomException, IOException {
		DicomWriter writer = new DicomWriter();
		try {
			writer.write(this, out, writeFileMeta, transferSyntax,
					undefinedLengthSequences);
		} catch (DicomException ex) {
			throw ex;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public void write(final OutputStream out, final boolean writeFileMeta,
			final int transferSyntax, final boolean undefinedLengthSequences,
			final boolean groupLengths) throws DicomException, IOException {
		DicomWriter writer = new DicomWriter();
		try {
			writer.write(this, out, writeFileMeta, transferSyntax,
					undefinedLengthSequences, groupLengths);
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
		// IllegalValueException is passed on as a DicomException.
		if (filemetainfo == null)
			makeFileMetaInformation(transfersyntax);
		else
			try {
				filemetainfo.set(0x00020010,
						UID.getUIDEntry(transfersyntax).getValue(), 0);
			} catch (IllegalValueException e) {
				throw new DicomException(e.getMessage());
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

		// Exactly one value each is required for SOP Class UID and SOP Instance UID. They are
		// copied into the Media Storage SOP Class and Instance UIDs below.
		if ((getSize(0x00080016) != 1)
				|| (getSize(0x00080018) != 1)) {
			throw new DicomException(
					"This DicomObject can't be written to a Dicom File: Unable to find SOP Common Info");
		}

		// A fixed two-byte value, 00 01, is stored as File Meta Information Version.
		byte[] outbytes = new byte[2];
		outbytes[0] = 0x00;
		outbytes[1] = 0x01;

		filemetainfo.set(0x00020001, outbytes, 0);
		filemetainfo.set(0x00020002, get(0x00080016), 0);
		filemetainfo.set(0x00020003, get(0x00080018), 0);

		// If a transfer syntax is already present, only a non-encapsulated one
		// may be replaced.
		String currentTransferSyntax = filemetainfo
				.getS(0x00020010);
		if (currentTransferSyntax != null)
			try {
				int uidEnum = UID.getUIDEntry(
						currentTransferSyntax).getConstant();
				// Only these three uncompressed syntaxes may be replaced. Any other known syntax is
				// refused.
				if (uidEnum != TransferSyntax.ImplicitVRLittleEndian
						&& uidEnum != TransferSyntax.ExplicitVRLittleEndian
						&& uidEnum != TransferSyntax.ExplicitVRBigEndian)
					throw new DicomException(
							"Cannot change encapsulated transfersyntax, use Compression.decompress().");
			} catch (UnknownUIDException e1) {
				throw new DicomException(
						"Cannot change unknown transfersyntax into new one");
			}

		try {
			filemetainfo.set(0x00020010,
					UID.getUIDEntry(transfersyntax).getValue(), 0);
		} catch (IllegalValueException e) {
			throw new DicomException(e.getMessage());
		}

		// Defaults are filled when the meta object holds no value for the tag (getSize gives -1
		// for an absent tag).
		if (filemetainfo.getSize(0x00020012) <= 0)
			filemetainfo.set(0x00020012, Jdt.DEFAULT_IMPLEMENTATION_CLASS_UID);
		if (filemetainfo.getSize(0x00020013) <= 0)
			filemetainfo.set(0x00020013, Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME);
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
		DumpUtils dump = new DumpUtils(false, insertHtmlBreak);
		
		dump.dump(this, os);
	}

	/** Returns the index'th value of a tag as text, or null when absent. */
	public String getString(final int tag, final int index) throws DicomException {
		return getS(tag, index);
	}

	/** Returns the index'th value of a tag as text, or null when absent. */
	public String getString_ge(final int group, final int element, final int index)
			throws DicomException {
		return getS_ge(group, element, index);
	}

	/** Returns the index'th value of a tag as an Integer, or null when absent. */
	public Integer getInteger(final int tag, final int index) throws DicomException {
		DataElement de = getDataElement(DDict.getGroup(tag), DDict.getElement(tag));
		return de == null ? null : de.getInteger(index);
	}

	/** Returns the index'th value of a tag as a Long, or null when absent. */
	public Long getLong(final int tag, final int index) throws DicomException {
		Number n = getNumber(tag, index);
		return n == null ? null : Long.valueOf(n.longValue());
	}

	/** Returns the index'th value of a tag as a Short, or null when absent. */
	public Short getShort(final int tag, final int index) throws DicomException {
		Number n = getNumber(tag, index);
		return n == null ? null : Short.valueOf(n.shortValue());
	}

	private Number getNumber(final int tag, final int index) throws DicomException {
		Object o = get(tag, index);
		if (o == null || o instanceof Number)
			return (Number) o;
		if (o instanceof String)
			try {
				return new BigDecimal(((String) o).trim());
			} catch (NumberFormatException e) {
				throw new DicomException(DDict.getGroup(tag), DDict.getElement(tag), "not a number: " + o);
			}
		throw new DicomException(DDict.getGroup(tag), DDict.getElement(tag), "not a number: " + o);
	}

	/** Returns the index'th value of a tag (DS, IS, ...) as a BigDecimal, or null when absent. */
	public BigDecimal getBigDecimal(final int tag, final int index) throws DicomException {
		String s = getS(tag, index);
		if (s == null || s.trim().length() == 0)
			return null;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new DicomException(DDict.getGroup(tag), DDict.getElement(tag), "not a number: " + s);
		}
	}

	/** Returns the index'th value of an OB, OW or UN tag, or null when absent. */
	public ByteArray getByteArray(final int tag, final int index) {
		Object o = getValueAt(DDict.getGroup(tag), DDict.getElement(tag), index);
		if (o instanceof byte[])
			return new ByteArray((byte[]) o);
		return (ByteArray) o;
	}

	/** Sets the index'th value of a tag from text. */
	public void setString(final int tag, final String s, final int index) throws DicomException {
		set(tag, s, index);
	}

	/** Sets the index'th value of a tag from an Integer. */
	public void setInteger(final int tag, final Integer i, final int index) throws DicomException {
		set(tag, i, index);
	}

	/** Sets the index'th value of a tag from a Long. */
	public void setLong(final int tag, final Long l, final int index) throws DicomException {
		set(tag, l, index);
	}

	/** Appends an item to a sequence. */
	public void addSequenceItem(final int tag, final DicomObject item) throws DicomException {
		append(tag, item);
	}

	/** Returns the data element of group and element, or null when absent. */
	public DataElement getDataElement(final int group, final int element) {
		return getVR(group, element);
	}

	int getSeqItemLenState() {
		return seqItemLenState;
	}

	void setSeqItemLenState(int seqItemLenState) {
		this.seqItemLenState = seqItemLenState;
	}

	/**
	 * The character sets of the Specific Character Set (0008,0005) of this object or, when it has
	 * none, of its parent; the default repertoire when none is set.
	 */
	DicomCharset[] dicomCharsets() {
		DataElement de = getVR(0x0008, 0x0005);
		if (de == null || de.size() == 0)
			return parent != null ? parent.dicomCharsets() : new DicomCharset[] { DicomCharset.DEFAULT };
		DicomCharset[] charsets = new DicomCharset[de.size()];
		for (int i = 0; i < charsets.length; i++) {
			String term = new String((byte[]) de.val.get(i), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
			try {
				charsets[i] = term.length() == 0 ? DicomCharset.DEFAULT : DicomCharset.lookup(term);
			} catch (DicomException e) {
				log.warn("unknown specific character set " + term + ", using the default");
				charsets[i] = DicomCharset.DEFAULT;
			}
		}
		return charsets;
	}

}
