package com.garberex.dicom;

/**
 * Loads what the library needs before the first DicomObject: the data dictionary and the UID
 * tables. DicomObject's static block runs it once; later calls find everything loaded.
 */
class LibraryInit {

	void init() {
		// Initialising DDict reads the dictionary table.
		try {
			Class.forName(DDict.class.getName(), true, LibraryInit.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException("cannot load " + DDict.class.getName());
		}
		UID.load();
	}
}
