/*
 * Checks parsing and formatting of the person-name, date and date-range value types.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class ValueTypesTest {

    @Test
    public void personNameComponents() {
        Person p = new Person("Doe^John^^Dr ");
        assertEquals("Doe", p.familyName);
        assertEquals("John", p.givenName);
        assertEquals("Dr", p.prefix);
        // toString puts prefix, given and family name in reading order, while toDICOMString
        // rebuilds the caret form without the trailing space.
        assertEquals("Dr John Doe", p.toString());
        assertEquals("Doe^John^^Dr", p.toDICOMString());
    }

    @Test
    public void date() {
        DDate d = new DDate("20240131");
        assertEquals("20240131", d.toDICOMString());
        assertEquals("31.01.2024", d.toString(new SimpleDateFormat("dd.MM.yyyy")));
        assertEquals("2024", new DDate("2024").toDICOMString()); // kept as read
        assertTrue(new DDate("").isEmpty());
    }

    @Test
    public void openDateRange() {
        // Nothing after the dash makes the range open-ended: the missing bound is null and the
        // dash survives formatting.
        DDateRange r = new DDateRange("20240101-");
        assertEquals("20240101", r.getDate1().toDICOMString());
        assertNull(r.getDate2());
        assertEquals("20240101-", r.toDICOMString());
    }

    @Test(expected = NumberFormatException.class)
    public void dateRangeNeedsDash() {
        // Without a dash the text is not a range and the constructor throws.
        new DDateRange("20240101");
    }
}
