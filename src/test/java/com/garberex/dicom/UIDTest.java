/*
 * Tests lookups in the UID registry: by UID string, by the int constants callers pass, and through
 * TransferSyntax.get, along with the exceptions for unknown strings and unknown constants. Entries
 * come back as shared instances of their subtype, so identity checks work. The last test loads UID
 * in a fresh class loader to show that an int lookup resolves before any table class has been
 * initialised.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class UIDTest {

    @Test
    public void lookUpByValue() throws Exception {
        UIDEntry el = UID.getUIDEntry("1.2.840.10008.1.2.1");
        assertTrue(el instanceof TransferSyntaxUID);
        assertSame(TransferSyntax.ExplicitVRLittleEndianUID, el);
        // The same instance comes back, so the lookup drops the NUL pad and each UID maps to one
        // entry object.
        assertSame(el, UID.getUIDEntry("1.2.840.10008.1.2.1\0")); // UI padding

        UIDEntry ct = UID.getUIDEntry("1.2.840.10008.5.1.4.1.1.2");
        assertTrue(ct instanceof SOPClassUID && ct.isStorageSOPClass());
        assertEquals("CTImageStorage", ct.getName());
        assertTrue(UID.getUIDEntry("1.2.840.10008.5.1.4.1.1.6").isRetired()); // old Ultrasound Image Storage
        assertTrue(!SOPClass.VerificationUID.isStorageSOPClass());

        assertSame(TransferSyntax.JPEGBaselineUID, TransferSyntax.get("1.2.840.10008.1.2.4.50"));
        // get answers null instead of throwing when the UID names something other than a transfer
        // syntax.
        assertNull(TransferSyntax.get("1.2.840.10008.1.1")); // a SOP class
    }

    @Test(expected = UnknownUIDException.class)
    public void unknownUid() throws Exception {
        UID.getUIDEntry("1.2.3.4");
    }

    @Test(expected = IllegalValueException.class)
    public void unknownConstant() throws Exception {
        // An unknown int constant throws IllegalValueException, unlike the UnknownUIDException
        // thrown for an unknown string.
        UID.getUIDEntry(0x7FFF);
    }

    /**
     * Callers pass the inlined constants (0x1001 for C-ECHO, 16385 for storage commitment), which
     * load no class: UID must fill its tables itself. A class loader of its own sees UID unloaded.
     */
    @Test
    public void constantsResolveBeforeAnyTableClassIsLoaded() throws Exception {
        URL classes = UID.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform loader as parent means UID and its tables are loaded anew from the classes
        // URL instead of being shared with the test's own loader.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Class uid = fresh.loadClass(UID.class.getName());
            // Reflection is needed because the freshly loaded class is a different type from the
            // UID this test compiles against; concatenating with an empty string compares the
            // entry's toString with the UID value.
            assertEquals("1.2.840.10008.1.1", "" + uid.getMethod("getUIDEntry", int.class).invoke(null, 0x1001));
            assertEquals("1.2.840.10008.1.20.1.1", "" + uid.getMethod("getUIDEntry", int.class).invoke(null, 16385));
        }
    }
}
