package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A <code>PduItem</code> that represents the Presentation Context.
 */
class PresentationContextItem {

    /** Represents the itemtype. */
    private byte itemType = 32;

    /** Represents the id of current context. */
    private int contextId;

    /** Represents the Abstract Syntax and Transfer Syntax items. */
    private Vector items;

    /** Represents the abstract Syntax. */
    private AbstractSyntaxItem abstractSyntaxItem;

    /**
     * Default constructor.
     */
    public PresentationContextItem() {
    }

    /**
     * Constructor. This constructor is used if a
     * <code>PresentationContextItem</code> has to be created because the
     * <code>PresentationContexItem</code> is going to be delivered to the
     * remote AE.
     * 
     * @param contextId the Presentation Context ID
     * @param abstractSyntaxItem AbstractSyntaxItem
     * @param items The variable part of the <code>PresentionContextItem</code>
     */
    public PresentationContextItem(int contextId,
            AbstractSyntaxItem abstractSyntaxItem, Vector items) {
        this.contextId = contextId;
        this.abstractSyntaxItem = abstractSyntaxItem;
        this.items = items;
    }

    /**
     * Get the value of contextId.
     * 
     * @return int the value of contextId
     */
    public int getContextId() {
        return this.contextId;
    }

    /**
     * Calculate the total number of bytes needed for encoding this object.
     * 
     * @return int the total number of bytes to encode this object
     */
    public int encodedLength() {
        // Adds the 4-byte item header (type, reserved byte, 2-byte length) to the body length.
        return 4 + itemsLength();
    }

    /**
     * Get the abstract syntax item.
     * 
     * @return AbstractSyntaxItem the abstract syntax item
     */
    public AbstractSyntaxItem getAbstractSyntaxItem() {
        return this.abstractSyntaxItem;
    }

    /**
     * Get the items of this <code>PresentationContextItem</code>.
     * 
     * @return Vector the items in this <code>PresentationContextItem</code>
     */
    public Vector getItems() {
        return this.items;
    }

    /**
     * Add an item to this PresentationContextItem.
     * 
     * @param aTransferSyntaxItem The item to add
     */
    public void addItem(TransferSyntaxItem aTransferSyntaxItem) {
        // items is null until set by the constructor or by readFrom.
        this.items.addElement(aTransferSyntaxItem);
    }

    /**
     * Get the size of all the children of this
     * <code>PresentationContextItem</code>.
     * 
     * @return int the size of the children of this
     *         <code>PresentationContextItem</code>
     */
    private int itemsLength() {
        // The body is the context ID and 3 reserved bytes, then the abstract syntax item, then
        // each transfer syntax item.
        int length = 4 + this.abstractSyntaxItem.encodedLength();
        for (int i = 0; i < items.size(); i++) {
            length += ((TransferSyntaxItem)items.elementAt(i)).getLength();
        }
        return length;
    }

    /**
     * Write the <code>PresentationContextItem</code> to an output stream.
     * 
     * @param out the output stream to write to
     * @exception IOException if the write on the output stream fails
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.write(this.itemType);
        out.write(0x0);
        // The length field excludes the 4-byte item header.
        out.writeChar(this.itemsLength());
        // Only the low 8 bits of contextId are written.
        out.write(this.contextId);
        out.write(0);
        out.write(0);
        out.write(0);
        this.abstractSyntaxItem.writeTo(out);
        for (int i = 0; i < items.size(); i++) {
            ((TransferSyntaxItem)items.elementAt(i)).write(out);
        }
    }

    /**
     * Read the <code>PresentationContextItem</code> from an input stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>PresentationContextItem</code>
     */
    int readFrom(DataInputStream in) throws IOException,
            IllegalValueException {
        if (in.read() != this.itemType) throw new IllegalValueException(
                "wrong item type of presentation context item");
        in.read(); //reserved
        int remaining = in.readChar();
        // Keeps the declared body length for the return value while remaining counts down.
        int itemLength = remaining;
        //presentation-context id
        contextId = in.read();
        //3 reserved fields
        in.read();
        in.read();
        in.read();
        // Accounts for the context ID and the three reserved bytes.
        remaining -= 4;
        //abstract syntax
        abstractSyntaxItem = new AbstractSyntaxItem();
        remaining -= abstractSyntaxItem.readFrom(in);
        //transfer syntax
        items = new Vector();
        // Transfer syntax items fill the rest. A declared length of 50, minus 4, minus a 25-byte
        // abstract syntax item, leaves 21 bytes for them.
        while (remaining > 0) {
            TransferSyntaxItem tmpItem = new TransferSyntaxItem();
            remaining -= tmpItem.read(in);
            items.addElement(tmpItem);
        }
        // Returns the whole item length, including its header.
        return itemLength + 4;
    }
}
