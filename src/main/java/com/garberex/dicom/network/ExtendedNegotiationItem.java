package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A <code>PduItem</code> that represents the a part of the Extended
 * Negotiation.
 */
class ExtendedNegotiationItem extends PduItem {

    private int itemType = 86;

    private UIDEntry abstractSyntax;

    /**
     * Starts empty, so getData never returns null.
     */
    private byte[] data = new byte[0];

    public ExtendedNegotiationItem() {
    }

    /**
     * Constructor. This constructor is used if a
     * <code>ExtendedNegotiationItem</code> has to be created because the
     * <code>ExtendedNegotiationItem</code> is going to be delivered to the
     * remote AE.
     * 
     * @param abstractSyntax the abstract syntax
     * @param data the data
     */
    public ExtendedNegotiationItem(UIDEntry abstractSyntax, byte[] data) {
        if (data == null) throw new NullPointerException();

        this.abstractSyntax = abstractSyntax;
        this.data = data;
    }

    /**
     * Get the data.
     * 
     * @return byte[] the data
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Get the abstract syntax.
     * 
     * @return UIDEntry
     */
    public UIDEntry getAbstractSyntax() {
        return this.abstractSyntax;
    }

    /**
     * Get the size of this PDU item.
     * 
     * @return int the size of this PDU item in bytes
     */
    public int getSize() {
        // Item header 4, UID length field 2, then the UID and the data.
        return 3 * 2 + this.abstractSyntax.getValue().length() + this.data.length;
    }

    /**
     * Write the <code>ExtendedNegotiationItem</code> to an output stream.
     * 
     * @param out the output stream write to
     * @exception IOException if the write on the output stream fails
     */
    public void write(DataOutputStream out) throws IOException {
        out.write(this.itemType);
        out.write(0x0);
        // The item length covers the 2-byte UID length field, the UID and the data, but not the
        // item header.
        out.writeChar(2 + this.abstractSyntax.getValue().length()
                + this.data.length);
        out.writeChar(this.abstractSyntax.getValue().length());
        out.write(this.abstractSyntax.getValue().getBytes());
        out.write(this.data);
    }

    /**
     * Read the <code>ExtendedNegotiationItem</code> from an input stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>ExtendedNegotiationItem</code>
     */
    public int read(DataInputStream in) throws IOException,
            IllegalValueException, UnknownUIDException {
        if (in.read() != this.itemType) {
            throw new IllegalValueException(
                    "itemtype field of received Implementation Version Name Item  not "
                            + this.itemType);
        }
        in.read(); //reserved
        char length = in.readChar();
        char abstractSyntaxLength = in.readChar();
        // Keeps the data length computed below from going negative: item length 30 with a 20-byte
        // UID leaves 8 data bytes.
        if (abstractSyntaxLength + 2 > length) {
            throw new IllegalValueException(
                    "abstract syntax length of Extended Negotiation Item exceeds item length");
        }
        byte[] as = new byte[abstractSyntaxLength];
        in.readFully(as);
        as = StringTool.trimZeros(as);
        String abstractSyntax = new String(as);
        // An unknown UID does not fail the read; it becomes a placeholder entry with constant 0.
        try {
            this.abstractSyntax = UID.getUIDEntry(abstractSyntax);
        } catch (UnknownUIDException e) {
            this.abstractSyntax = new UIDEntry(0, abstractSyntax, "unknown uid",
                    "??", UIDEntry.SOPClass);
        }
        this.data = new byte[length - abstractSyntaxLength - 2];
        in.readFully(this.data);
        // Returns the header plus the declared length, which equals the bytes consumed.
        return 4 + length;
    }

}
