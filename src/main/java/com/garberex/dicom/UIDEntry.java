package com.garberex.dicom;

import com.garberex.tool.StringTool;

/**
 * One registered UID: an int constant, the dotted UID value, a long and a short name, a type taken
 * from the constants below, and the retired and storage flags. Equality depends only on the
 * constant.
 */
public class UIDEntry {

    // ---------------------------------------------------------------------------------------------------------
    // CONSTANTS
    // ---------------------------------------------------------------------------------------------------------

    /** UID type constant for SOPClasses */
    public static final int SOPClass = 1;

    /** UID type constant for well known sop instance */
    public static final int WellknownSOPInstance = 2;

    /** UID type constant for transfer syntax */
    public static final int TransferSyntax = 3;

    /** UID type constant for meta sop class */
    public static final int MetaSOPClass = 4;

    /** UID type constant for applications context name */
    public static final int ApplicationContextName = 5;

    /** UID type constant for coding scheme */
    public static final int CodingScheme = 6;

    // ---------------------------------------------------------------------------------------------------------
    // VARIABLES
    // ---------------------------------------------------------------------------------------------------------

    /** the constant identifying the uid */
    private int constant;

    /** the uid-value */
    private String value;

    /** the name description of the uid entry */
    private String name;

    /** the tsName description of the uid entry */
    private String shortname;

    /** the type of entry */
    private int type;

    /** the flag whether this uid is an storageSOPClass or not */
    private boolean storageSOPClass = false;

    /** the flag whether this uid is retired uid/ts or not */
    private boolean retired;

    // ---------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Create an <code>UIDEntry</code> instance.
     * 
     * @param constant
     *            the internal-constant which represents a value of a uid
     * @param uid
     *            the unique identifier
     * @param name
     *            the name description of the uid-entry
     * @param shortname
     *            the tsName description of the uid-entry
     */
    public UIDEntry(int constant, String uid, String name, String shortname, int type) {
        // This constructor accepts any type but always leaves retired and storageSOPClass false.
        // Use the seven-argument form to set either flag.
        this.constant = constant;
        this.value = uid;
        this.name = name;
        this.shortname = shortname;
        this.type = type;
        storageSOPClass = false;
        retired = false;
    }

    /**
     * Create an <code>UIDEntry</code> instance.
     * 
     * @param constant
     *            the internal-constant which represents a value of a uid
     * @param uid
     *            the unique identifier
     * @param name
     *            the name description of the uid-entry
     * @param shortname
     *            the tsName description of the uid-entry
     * @param storageSOPClass
     *            Indication whether this entry is an storageSOPClass uid
     */
    UIDEntry(int constant, String uid, String name, String shortname, boolean storageSOPClass) {
        // This is the SOP class shortcut: type is fixed to SOPClass and retired to false, and only
        // the storage flag is taken from the caller.
        this(constant, uid, name, shortname, UIDEntry.SOPClass, false, storageSOPClass);
    }

    /**
     * creates an <code>UIDEntry</code> instance.
     * 
     * @param constant
     *            the internal-constant which represents a value of a uid
     * @param uid
     *            the unique identifier
     * @param name
     *            the name description of the uid-entry
     * @param shortname
     *            the tsName description of the uid-entry
     * @param type
     *            the type of UID this object represents
     * @param retired
     *            Indication wether this uid is retired
     * @param storageSOPClass
     *            Indication whether this entry is an storageSOPClass uid
     */
    UIDEntry(int constant, String uid, String name, String shortname, int type, boolean retired,
            boolean storageSOPClass) {
        this.constant = constant;
        this.value = uid;
        this.name = name;
        this.shortname = shortname;
        this.type = type;
        this.storageSOPClass = storageSOPClass;
        this.retired = retired;

    }

    // ---------------------------------------------------------------------------------------------------------
    // I N T E R F A C E M E T H O D S
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Gets the value of constant attribute of this entry
     * 
     * @return the value of constant to this entry
     */
    public int getConstant() {
        return constant;
    }

    /**
     * Gets the value of the uid of this entry
     * 
     * @return the value of uid to this entry
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets the value of the name-description of this entry
     * 
     * @return the value of name to this entry
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the tsName attribute of this entry
     * 
     * @return the value of tsName to this entry
     */
    public String getShortName() {
        return shortname;
    }

    /**
     * Gets the type of entry
     * 
     * @return the type of this entry
     */
    public int getType() {
        return type;
    }

    /**
     * Tests if this entry is equal to another <code>UIDEntry</code>. The comparison is based on the
     * result of the constant value.
     * 
     * @param obj
     *            any object.
     * @return true if object <code>obj</code> is of the type <code>UIDEntry</code> and has the same
     *         constant value as this instance; false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UIDEntry)) {
            return false;
        }
        // Identity is the int constant alone. Two entries with the same constant but different UID
        // strings, names or types compare equal, which is why constants must stay unique.
        return constant == ((UIDEntry) obj).constant;
    }

    @Override
    public int hashCode() {
        return constant;
    }

    /**
     * Gets the value of the uid of this entry
     * 
     * @return the value of uid to this entry
     */
    @Override
    public String toString() {
        // Returns the dotted UID, so an entry can be concatenated or printed wherever the UID
        // string itself is expected.
        return value;
    }

    /**
     * Gets a string representation of this object.
     * 
     * @return the string representation of this object.
     */
    public String toLongString() {
        // Gives StringTool.fstr the column widths 30, 6 and 40 for the value, short name and name,
        // in that order.
        return StringTool.fstr(value, 30) + StringTool.fstr(shortname, 6) + StringTool.fstr(name, 40);
    }

    /**
     * This setter is package-private. Entries registered through TransferSyntax.create are shared
     * static objects, so a change here is seen by every holder of the same instance.
     */
    void setStorageSOPClass(boolean value) {
        this.storageSOPClass = value;
    }

    boolean isStorageSOPClass() {
        return storageSOPClass;
    }

    /**
     * Same as setStorageSOPClass: this changes the flag on the shared instance for every holder,
     * including the result of TransferSyntax.get.
     */
    void setRetired(boolean value) {
        this.retired = value;
    }

    /**
     * Tests if this entry is retired
     * 
     * @return true if this entry is retired
     */
    public boolean isRetired() {
        return retired;
    }

}
