package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A <code>PduItem</code> that represents the Implementation Version Name.
 */
class ImplementationVersionNameItem extends PduItem {

    /**
     * Item type 85.
     */
    private int itemType = 85;

    private String implementationVersionName;

    /**
     * Default constructor.
     */
    public ImplementationVersionNameItem() {
    }

    /**
     * Constructor. This constructor is used if a
     * <code>ImplementationVersionNameItem</code> has to be created because the
     * <code>ImplementationVersionNameItem</code> is going to be delivered to
     * the remote AE.
     * 
     * @param implementationVersionName the version name
     */
    public ImplementationVersionNameItem(String implementationVersionName) {
        this.implementationVersionName = implementationVersionName;
    }

    /**
     * Get the value of implementationVersionName.
     * 
     * @return String the value of implementationVersionName
     */
    public String getImplementationVersionName() {
        return this.implementationVersionName;
    }

    /**
     * Get the size of this PDU item.
     * 
     * @return int the size of this PDU item
     */
    public int getSize() {
        // Needs the name to be set by the constructor or by read. Header 4 plus the name's
        // character count.
        return 4 + this.implementationVersionName.length();
    }

    /**
     * Write the <code>ImplementationVersionNameItem</code> to an output
     * stream.
     * 
     * @param out the ouput stream write to
     * @exception IOException if the write on the output stream fails
     */
    public void write(DataOutputStream out) throws IOException {
        out.write(this.itemType);
        out.write(0x0);
        // The length field counts the name's characters only, not the header.
        out.writeChar(this.implementationVersionName.length());
        out.write(this.implementationVersionName.getBytes());
    }

    /**
     * Read the <code>ImplementationVersionNameItem</code> from an input
     * stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>ImplementationVersionNameItem</code>
     */
    public int read(DataInputStream in) throws IOException,
            IllegalValueException {
        if (in.read() != this.itemType) {
            throw new IllegalValueException(
                    "itemtype field of received Implementation Version Name Item  not "
                            + this.itemType);
        }
        in.read(); //reserved
        char length = in.readChar();
        byte[] temp = new byte[length];
        in.readFully(temp);
        // The stored name passes through StringTool.trimZeros, but the return still counts every
        // declared byte, matching what was consumed.
        temp = StringTool.trimZeros(temp);
        this.implementationVersionName = new String(temp);

        return 4 + length;
    }
}
