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
 * A <code>PduItem</code> that represents the Abstarct Syntax.
 */
class AbstractSyntaxItem {

    /** The item type. */
    private byte itemType = 48;

    /** The abstract syntax located in this item. */
    private UIDEntry abstractSyntax;

    /**
     * Constructor. This constructor is used when the abstact syntax for the
     * current context is known, for example on the sending side of the PDU.
     * 
     * @param abstractSyntax UIDEntry
     */
    public AbstractSyntaxItem(UIDEntry abstractSyntax) {
        this.abstractSyntax = abstractSyntax;
    }

    /**
     * Default constructor. This constructor is used if the abstract syntax for
     * current context is not yet known, for example on the receiving side of
     * the PDU.
     */
    public AbstractSyntaxItem() {
    }

    /**
     * Get the value of abstractSyntax.
     * 
     * @return UIDEntry the value of abstractSyntax
     */
    public UIDEntry getAbstractSyntax() {
        return this.abstractSyntax;
    }

    /**
     * Calculate the total number of bytes needed for encoding this object.
     * 
     * @return int the total number of bytes to encode this object
     */
    public int encodedLength() {
        // 4-byte header plus the UID characters. Requires abstractSyntax to have been set by the
        // constructor or by readFrom.
        return 4 + this.abstractSyntax.getValue().length();
    }

    /**
     * Write the <code>AbstractSyntaxItem</code> to an output stream.
     * 
     * @param out the output stream to write to
     * @exception IOException if the write on the output stream fails
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.write(this.itemType);
        out.write(0x0);
        // The length field is the UID's character count, with the header not included.
        out.writeChar(this.abstractSyntax.getValue().length());
        out.write(this.abstractSyntax.getValue().getBytes());
    }

    /**
     * Read the <code>AbstractSyntaxItem</code> from an input stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>AbstractSyntaxItem</code>
     */
    public int readFrom(DataInputStream in) throws IOException,
            IllegalValueException {
        if (in.read() != this.itemType) throw new IllegalValueException(
                "wrong itemtype of abstract syntax");
        in.read(); //reserved
        char abstractSyntaxLength = in.readChar();
        byte[] temp = new byte[abstractSyntaxLength];
        in.readFully(temp);
        // The bytes pass through StringTool.trimZeros before lookup, but the return still counts
        // all declared bytes.
        temp = StringTool.trimZeros(temp);
        String abstractSyntax = new String(temp);
        // An unknown UID yields a placeholder entry with constant 0 instead of failing the read.
        try {
            this.abstractSyntax = UID.getUIDEntry(abstractSyntax);
        } catch (UnknownUIDException e) {
            this.abstractSyntax = new UIDEntry(0, abstractSyntax, "unknown uid",
                    "??", UIDEntry.SOPClass);
        }

        // Header plus the declared length, matching the bytes consumed.
        return 4 + abstractSyntaxLength;
    }
}
