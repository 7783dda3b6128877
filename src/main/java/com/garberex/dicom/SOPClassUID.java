/*
 * Pairs an int constant with a UID string, two names and a storage flag, all handed to UIDEntry.
 */
package com.garberex.dicom;

public class
SOPClassUID
    extends UIDEntry
{
    public
    SOPClassUID( int constant, String value, String name, String shortname, boolean storageSOPClass )
    {
        super( constant, value, name, shortname, storageSOPClass);
    }
}
