/*
 * Holds one UID record: a numeric constant, the UID string, a long name, a short name, a category
 * code and a storage flag. Identity rests on the constant alone. Two entries with the same
 * constant are equal and hash alike, even when their strings differ. toString yields the bare UID,
 * and toLongString lays out the UID, short name and name as fixed-width columns.
 */
package com.garberex.dicom;

import com.garberex.tool.StringTool;

/**
 * Class to store UID entries, such as SOP Classes (1) in Dicom Messages. This
 * has the UID value with unique number and a name.
 * 
 */
public class UIDEntry {
	/**
	 * These are the category codes kept in type.
	 */
	public static final int SOPClass = 1;
	public static final int WellknownSOPInstance = 2;
	public static final int TransferSyntax = 3;
	public static final int MetaSOPClass = 4;
	public static final int ApplicationContextName = 5;
	public static final int CodingScheme = 6;

	private int constant;
	private String value;
	private String name;
	private String shortName;
	private int type;
	private boolean storageSOPClass = false;

	public UIDEntry(int constant, String value, String name, String shortName, int type) {
		this.constant = constant;
		this.value = value;
		this.name = name;
		this.shortName = shortName;
		this.type = type;
		this.storageSOPClass = false;
	}

	/**
	 * This package-private constructor always sets type to SOPClass and takes the storage flag
	 * from the caller.
	 */
	UIDEntry(int constant, String value, String name, String shortName, boolean storageSOPClass) {
		this.constant = constant;
		this.value = value;
		this.name = name;
		this.shortName = shortName;
		this.type = SOPClass;
		this.storageSOPClass = storageSOPClass;
	}

	public int getConstant() {
		return constant;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public int getType() {
		return type;
	}

	public boolean equals(Object object) {
		if (!(object instanceof UIDEntry)) {
			return false;
		}

		return (this.constant == ((UIDEntry) object).constant);
	}

	public int hashCode() {
		return constant;
	}

	public String toString() {
		return value;
	}

	/**
	 * Pads the UID, short name and name to widths of 30, 6 and 40 with StringTool.fstr.
	 */
	public String toLongString() {
		return StringTool.fstr(value, 30) + StringTool.fstr(shortName, 6)
				+ StringTool.fstr(name, 40);
	}

	void setStorageSOPClass(boolean storageSOPClass) {
		this.storageSOPClass = storageSOPClass;
	}

	boolean isStorageSOPClass() {
		return this.storageSOPClass;
	}
}
