package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines the methods shared by the sub-items contained
 * in the User Information Item of some pdu's.
 */
abstract class PduItem {

    abstract public int getSize();
    abstract public void write(DataOutputStream stream) throws IOException;
    /**
     * This method reads and sets all fields of the called instance and
     * returns the number of bytes read.
     */
    abstract public int read(DataInputStream stream) throws IOException, IllegalValueException, UnknownUIDException;
    
}
