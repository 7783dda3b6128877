package com.garberex.dicom.dir;

import java.util.HashMap;
import java.util.Map;

/**
 * The Directory Record Type (0004,1430) of a directory record, with the tags that describe a
 * record of that type when it is printed.
 */
public class DirectoryRecordType {

	/**
	 * Must stay declared above the constants: each constant puts itself into this map when it is
	 * made.
	 */
	private static Map directoryRecordTypes = new HashMap();

	private static final int[] NONE = new int[0];

	private String name;

	private int[] significantTags;

	public static DirectoryRecordType PATIENT = new DirectoryRecordType("PATIENT", new int[] { 0x00100010, 0x00100020 });

	public static DirectoryRecordType STUDY = new DirectoryRecordType("STUDY", new int[] { 0x00080020, 0x00080030, 0x00081030, 0x00200010, 0x00080050 });

	public static DirectoryRecordType SERIES = new DirectoryRecordType("SERIES", new int[] { 0x00080060, 0x00200011 });

	public static DirectoryRecordType IMAGE = new DirectoryRecordType("IMAGE", new int[] { 0x00200013 });

	public static DirectoryRecordType RT_DOSE = new DirectoryRecordType("RT DOSE", new int[] { 0x00200013, 0x3004000A });

	public static DirectoryRecordType RT_STRUCTURE_SET = new DirectoryRecordType("RT STRUCTURE SET", new int[] { 0x00200013, 0x30060002, 0x30060008 });

	public static DirectoryRecordType RT_PLAN = new DirectoryRecordType("RT PLAN", new int[] { 0x00200013, 0x300A0002, 0x300A0006 });

	public static DirectoryRecordType RT_TREAT_RECORD = new DirectoryRecordType("RT TREAT RECORD", new int[] { 0x00200013, 0x30080250 });

	public static DirectoryRecordType PRESENTATION = new DirectoryRecordType("PRESENTATION", new int[] { 0x00700080, 0x00700082 });

	public static DirectoryRecordType WAVEFORM = new DirectoryRecordType("WAVEFORM", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType SR_DOCUMENT = new DirectoryRecordType("SR DOCUMENT", new int[] { 0x00200013, 0x0040A491, 0x0040A493, 0x00080023 });

	public static DirectoryRecordType KEY_OBJECT_DOC = new DirectoryRecordType("KEY OBJECT DOC", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType SPECTROSCOPY = new DirectoryRecordType("SPECTROSCOPY", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType RAW_DATA = new DirectoryRecordType("RAW DATA", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType REGISTRATION = new DirectoryRecordType("REGISTRATION", new int[] { 0x00700080, 0x00080023 });

	public static DirectoryRecordType FIDUCIAL = new DirectoryRecordType("FIDUCIAL", new int[] { 0x00700080, 0x00080023 });

	public static DirectoryRecordType HANGING_PROTOCOL = new DirectoryRecordType("HANGING PROTOCOL", new int[] { 0x00720002 });

	public static DirectoryRecordType ENCAP_DOC = new DirectoryRecordType("ENCAP DOC", new int[] { 0x00200013, 0x00420010, 0x00420012 });

	public static DirectoryRecordType HL7_STRUC_DOC = new DirectoryRecordType("HL7 STRUC DOC", new int[] { 0x0040E001, 0x00420010 });

	public static DirectoryRecordType VALUE_MAP = new DirectoryRecordType("VALUE MAP", new int[] { 0x00200013, 0x00700080 });

	public static DirectoryRecordType STEREOMETRIC = new DirectoryRecordType("STEREOMETRIC", NONE);

	public static DirectoryRecordType PALETTE = new DirectoryRecordType("PALETTE", new int[] { 0x00700080 });

	public static DirectoryRecordType IMPLANT = new DirectoryRecordType("IMPLANT", new int[] { 0x00080070, 0x00221095, 0x00221097 });

	public static DirectoryRecordType IMPLANT_ASSY = new DirectoryRecordType("IMPLANT ASSY", new int[] { 0x00760001 });

	public static DirectoryRecordType IMPLANT_GROUP = new DirectoryRecordType("IMPLANT GROUP", new int[] { 0x00780001 });

	public static DirectoryRecordType PLAN = new DirectoryRecordType("PLAN", new int[] { 0x00200013 });

	public static DirectoryRecordType MEASUREMENT = new DirectoryRecordType("MEASUREMENT", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType SURFACE = new DirectoryRecordType("SURFACE", new int[] { 0x00200013, 0x00700080 });

	public static DirectoryRecordType SURFACE_SCAN = new DirectoryRecordType("SURFACE SCAN", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType TRACT = new DirectoryRecordType("TRACT", new int[] { 0x00200013, 0x00700080 });

	public static DirectoryRecordType ASSESSMENT = new DirectoryRecordType("ASSESSMENT", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType RADIOTHERAPY = new DirectoryRecordType("RADIOTHERAPY", new int[] { 0x00200013, 0x00700080 });

	public static DirectoryRecordType ANNOTATION = new DirectoryRecordType("ANNOTATION", new int[] { 0x00200013, 0x00700080 });

	public static DirectoryRecordType INVENTORY = new DirectoryRecordType("INVENTORY", new int[] { 0x00200013, 0x00080023 });

	public static DirectoryRecordType PRIVATE = new DirectoryRecordType("PRIVATE", new int[] { 0x00041432 });

	// retired record types

	public static DirectoryRecordType OVERLAY = new DirectoryRecordType("OVERLAY", new int[] { 0x00200022 });

	public static DirectoryRecordType MODALITY_LUT = new DirectoryRecordType("MODALITY LUT", new int[] { 0x00200026 });

	public static DirectoryRecordType VOI_LUT = new DirectoryRecordType("VOI LUT", new int[] { 0x00200026 });

	public static DirectoryRecordType CURVE = new DirectoryRecordType("CURVE", new int[] { 0x00200024 });

	public static DirectoryRecordType TOPIC = new DirectoryRecordType("TOPIC", new int[] { 0x00880904 });

	public static DirectoryRecordType VISIT = new DirectoryRecordType("VISIT", new int[] { 0x00380020 });

	public static DirectoryRecordType RESULTS = new DirectoryRecordType("RESULTS", new int[] { 0x40080040 });

	public static DirectoryRecordType INTERPRETATION = new DirectoryRecordType("INTERPRETATION", new int[] { 0x40080200 });

	public static DirectoryRecordType STUDY_COMPONENT = new DirectoryRecordType("STUDY COMPONENT", new int[] { 0x00080060 });

	public static DirectoryRecordType STORED_PRINT = new DirectoryRecordType("STORED PRINT", new int[] { 0x00200013 });

	public static DirectoryRecordType MRDR = new DirectoryRecordType("MRDR", new int[] { 0x00041600 });

	// All known instances are enumerated in static fields; get makes the others. So the
	// constructors are private.
	private DirectoryRecordType(String name, int[] significantTags) {
		this.name = name;
		this.significantTags = significantTags;
		// store all known instances for later lookup
		directoryRecordTypes.put(name.toLowerCase(), this);
	}

	/** An unknown type: kept out of the lookup map. */
	private DirectoryRecordType(String name) {
		this.name = name;
		this.significantTags = NONE;
	}

	/**
	 * Returns the type for a Directory Record Type value, leading and trailing spaces ignored. Case
	 * is ignored for the known types; any other name gives a new type that keeps the name and has
	 * no significant tags. Null gives null.
	 */
	public static DirectoryRecordType get(String name) {
		if (name == null) {
			return null;
		}
		name = name.trim();
		DirectoryRecordType type = (DirectoryRecordType) directoryRecordTypes.get(name.toLowerCase());
		return type != null ? type : new DirectoryRecordType(name);
	}

	/** The defined term, as written into (0004,1430). */
	public String getName() {
		return name;
	}

	/** The tags whose values describe a record of this type; empty for an unknown type. */
	public int[] getSignificantTags() {
		return significantTags;
	}

	@Override
	public String toString() {
		return name;
	}
}
