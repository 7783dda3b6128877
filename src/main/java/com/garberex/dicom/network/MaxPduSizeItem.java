package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A <code>PduItem</code> that represents the Maximum PDU Size.
 */
class MaxPduSizeItem extends PduItem {

    /**
     * Item type 81.
     */
    private int itemType = 81;

    private int maxPduSize;

    /**
     * Default constructor.
     */
    public MaxPduSizeItem() {
    }

    /**
     * Constructor. This constructor is used if a <code>MaxPduSizeItem</code>
     * has to be created because the <code>MaxPduSizeItem</code> is going to
     * be delivered to the remote AE.
     * 
     * @param maxPduSize the maximum PDU size
     */
    public MaxPduSizeItem(int maxPduSize) {
        this.maxPduSize = maxPduSize;
    }

    /**
     * Get the size of this PDU item.
     * 
     * @return int the size of this PDU item in bytes
     */
    public int getSize() {
        // 4-byte item header plus the 4-byte value.
        return 8;
    }

    /**
     * Get the maximum PDU size.
     * 
     * @return int the maximum PDU size
     */
    public int getMaxPduSize() {
        return this.maxPduSize;
    }

    /**
     * Write the <code>MaxPduSizeItem</code> to an output stream.
     * 
     * @param out the output stream write to
     * @exception IOException if the write on the output stream fails
     */
    public void write(DataOutputStream out) throws IOException {
        out.write(itemType);
        out.write(0x0);
        // The item length is always 4.
        out.writeChar(4);
        out.writeInt(this.maxPduSize);
    }

    /**
     * Read the <code>MaxPduSizeItem</code> from an input stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>MaxPduSizeItem</code>
     */
    public int read(DataInputStream in) throws IOException,
            IllegalValueException {
        if (in.read() != itemType) {
            throw new IllegalValueException(
                    "itemtype field of received Implementation Class UID Item  not "
                            + this.itemType);
        }
        in.read(); //reserved
        // The declared length is not checked. Exactly 4 value bytes are read, but 4 plus the
        // declared length is returned, so the two agree only when it is 4.
        char length = in.readChar();
        this.maxPduSize = in.readInt();

        return 4 + length;
    }

}
