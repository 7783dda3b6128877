package com.garberex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DDictTest {

    @Test
    public void nameAndVrOfTags() throws Exception {
        assertEquals(0x00100010, DDict.lookupDDict(0x0010, 0x0010));
        assertEquals("PatientName", DDict.getDescription(0x00100010));
        assertEquals("PN", DDict.getTypeName(DDict.getTypeCode(0x0010, 0x0010)));
        assertEquals("OW_OB", DDict.getTypeName(DDict.getTypeCode(0x7FE00010)));
        assertEquals("UL", DDict.getTypeName(DDict.getTypeCode(0x0008, 0x0000)));
        // private creator and private element of an odd group
        assertEquals("LO", DDict.getTypeName(DDict.getTypeCode(0x0009, 0x0010)));
        assertTrue(DDictBase.isPrivateCreatorTag(0x0009, 0x0010) && DDictBase.isPrivateTag(0x0009, 0x1010));
        assertEquals(0, DDict.getTypeCode(0x0009, 0x1010, "ACME 1.0"));
        assertEquals(-1, DDict.lookupDDict(0x0010, 0x0011));
        assertEquals("Undefined", DDict.getDescription(DDict.lookupDDict(0x0010, 0x0011)));
    }

    @Test
    public void repeatingGroupsMatchTheirOwnNumbersOnly() {
        assertEquals(0x60023000, DDict.lookupDDict(0x6002, 0x3000));
        assertEquals("OverlayData", DDict.getDescription(0x60023000));
        assertEquals(0x6002, DDict.getEntry(0x60023000).getGroup());
        assertEquals(-1, DDict.lookupDDict(0x6001, 0x3000)); // odd: a private group
        assertEquals("PixelData", DDict.getDescription(0x7FE00010)); // not the 7Fxx range
        assertTrue(DDict.getEntry(0x7F020010).isRetired()); // VariablePixelData
    }

    @Test
    public void vrCodesAndSizes() throws Exception {
        assertEquals(3, DDict.getTypeCode("US"));
        assertEquals(23, DDict.getTypeCode("SS"));
        assertEquals(8, DDict.getTypeCode("OB"));
        assertEquals(24, DDict.getTypeCode("OW"));
        // VR headers carry the first two letters of the name
        assertTrue(DDict.getTypeName(21).startsWith("US") && DDict.getTypeName(22).startsWith("OW"));
        assertEquals(4, DDict.getTypeFixed(1));
        assertEquals(8, DDict.getTypeFixed(20));
        assertEquals(0, DDict.getTypeFixed(17)); // AS is text
        // an explicit VR item delimiter is read with a 16-bit length, so it must not be UN
        assertTrue(DDict.getTypeCode(0xFFFE, 0xE00D) != 0);
    }

    @Test(expected = DicomException.class)
    public void unknownVrIsRefused() throws Exception {
        DDict.getTypeCode("XX");
    }
}
