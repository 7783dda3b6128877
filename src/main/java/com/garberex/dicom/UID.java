package com.garberex.dicom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The table of the registered UIDs. TransferSyntax, SOPClass and SOPInstance register their
 * entries in it under a package-wide unique int constant; look-ups go by that constant or by the
 * dotted UID value.
 */
public class UID {

    /**
     * constant (Integer) -> UIDEntry
     */
    protected static Map entries = new HashMap();

    private static volatile boolean loaded = false;

    /**
     * The subclasses register their entries when they are initialised. Initialising them before
     * the first look-up fills the table also for callers that only use the int constants, which
     * the compiler inlines without loading the declaring class. This is not done in a static
     * block of UID: two threads initialising two of the subclasses at once would then wait for
     * each other.
     */
    static void load() {
        if (!loaded) {
            Class[] tables = { TransferSyntax.class, SOPClass.class, SOPInstance.class };
            for (int i = 0; i < tables.length; i++) {
                try {
                    Class.forName(tables[i].getName(), true, UID.class.getClassLoader());
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException("cannot load UID table " + tables[i].getName());
                }
            }
            loaded = true;
        }
    }

    /**
     * Returns the entry of a dotted UID value; surrounding spaces and the NUL padding of a UI
     * value are ignored.
     * 
     * @throws UnknownUIDException
     *             if no entry has this value
     */
    public static UIDEntry getUIDEntry(String uid) throws UnknownUIDException {
        load();
        if (uid != null) {
            String value = uid.trim();
            for (Iterator it = entries.values().iterator(); it.hasNext();) {
                UIDEntry entry = (UIDEntry) it.next();
                if (entry.getValue().equals(value)) {
                    return entry;
                }
            }
        }
        throw new UnknownUIDException(uid, "unknown UID: " + uid);
    }

    /**
     * Returns the entry registered under a constant, e.g. TransferSyntax.ExplicitVRLittleEndian.
     * 
     * @throws IllegalValueException
     *             if no entry has this constant
     */
    public static UIDEntry getUIDEntry(int constant) throws IllegalValueException {
        load();
        UIDEntry entry = (UIDEntry) entries.get(Integer.valueOf(constant));
        if (entry == null) {
            throw new IllegalValueException("unknown UID constant: 0x" + Integer.toHexString(constant));
        }
        return entry;
    }
}
