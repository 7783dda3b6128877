package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A <code>PduItem</code> that represents the Application Context.
 */
class ApplicationContextItem {

    /** The item type. */
    private byte itemType = 16;

    /** The application context name. */
    private String applicationContextName =
        "1.2.840.10008.3.1.1.1";

    /**
     * Calculate the total number of bytes needed for encoding this object.
     * 
     * @return int the total number of bytes to encode this object
     */
    int encodedLength() {
        // Header 4 plus the name length. This is always the same value, since the name is never
        // reassigned.
        return 4 + this.applicationContextName.length();
    }

    /**
     * Write the <code>ApplicationContextItem</code> to an output stream.
     * 
     * @param out the output stream to write to
     * @exception IOException if the write on the output stream fails
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.write(this.itemType);
        out.write(0x0);
        // The length field counts only the name's characters.
        out.writeChar(this.applicationContextName.length());
        out.write(this.applicationContextName.getBytes());
    }

    /**
     * Read the <code>ApplicationContextItem</code> from an input stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>ApplicationContextItem</code>
     */
    protected int readFrom(DataInputStream in) throws IOException,
            IllegalValueException {
        if (in.read() != this.itemType) { throw new IllegalValueException(
                "itemtype field of received Application Context Item  not "
                        + this.itemType); }
        in.read(); //reserved
        char length = in.readChar();
        byte[] temp = new byte[length];
        in.readFully(temp);
        temp = StringTool.trimZeros(temp);
        // Any other application context name is rejected after StringTool.trimZeros is applied.
        if (!this.applicationContextName.equals(new String(temp))) { throw new IllegalValueException(
                "received Application Context Name  not "
                        + this.applicationContextName); }
        // Returns the header plus the declared length, which equals the bytes consumed.
        return 4 + length;
    }
}
