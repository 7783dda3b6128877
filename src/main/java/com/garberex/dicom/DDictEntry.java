/*
 * Stores one dictionary entry: the tag group and element, a numeric type code, a description,
 * multiplicity text, a retired flag and an optional private creator ID, all read back through
 * getters.
 */
package com.garberex.dicom;

public class DDictEntry {

	/**
	 * These fields are not final, unlike the text fields, though no method here changes them.
	 */
	private int g, e, type;
	private final String desc, vm;
	private final boolean retired;
	private String privateCreatorID;

	public DDictEntry (int group, int element, int type, String description, String multiplicity) {
		this.g = group;
		this.e = element;
		this.type = type;
		this.desc = description;
		this.vm = multiplicity;
		// Entries built without the flag count as not retired. Only the seven-argument constructor
		// sets privateCreatorID, which stays null otherwise.
		this.retired = false;
	}
	
	public DDictEntry (int group, int element, int type, String description, String multiplicity, boolean retired) {
		this.g = group;
		this.e = element;
		this.type = type;
		this.desc = description;
		this.vm = multiplicity;
		this.retired = retired;
	}
	
	public DDictEntry (int group, int element, int type, String description, String multiplicity, boolean retired, String privateCreatorID) {
		this.g = group;
		this.e = element;
		this.type = type;
		this.desc = description;
		this.vm = multiplicity;
		this.retired = retired;
		this.privateCreatorID = privateCreatorID;
	}
	
	public int getGroup () {
		return g;
	}
	
	public int getElement () {
		return e;
	}
	
	public String getDescription () {
		return desc;
	}
	
	public int getType () {
		return type;
	}

	public String getVM () {
		return vm;
	}
	
	public boolean isRetired () {
		return retired;
	}
	
	public String getPrivateCreatorID () {
		return privateCreatorID;
	}
}
