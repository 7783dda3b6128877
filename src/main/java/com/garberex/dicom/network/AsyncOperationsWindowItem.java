package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asynchronous operations window item, type 83, carrying two 16-bit counts.
 */
class AsyncOperationsWindowItem extends PduItem {

    private int itemType = 83;

    private int maxOperationsInvoked;

    private int maxOperationsPerformed;

    public AsyncOperationsWindowItem() {
    }

    public AsyncOperationsWindowItem(int maxInvoked, int maxPerformed) {
        this.maxOperationsInvoked = maxInvoked;
        this.maxOperationsPerformed = maxPerformed;
    }

    int getMaxOperationsInvoked() {
        return this.maxOperationsInvoked;
    }

    int getMaxOperationsPerformed() {
        return this.maxOperationsPerformed;
    }

    void setMaxOperationsInvoked(int i) {
        this.maxOperationsInvoked = i;
    }

    void setMaxOperationsPerformed(int i) {
        this.maxOperationsPerformed = i;
    }

    /**
     * Get the size of this PDU item.
     * 
     * @return int the size of this PDU item in bytes
     */
    public int getSize() {
        return 8;
    }

    /**
     * Read the <code>AsyncOpertationsWindowItem</code> from an input stream.
     * 
     * @param in the input stream to read from
     * @exception IOException if the read from the input stream fails
     * @exception IllegalValueException when the data read does not represent a
     *                value <code>AsyncOperationsWindowItem</code>
     */
    public int read(DataInputStream in) throws IOException,
            IllegalValueException {
        if (in.read() != this.itemType) throw new IllegalValueException(
                "wrong itemtype of abstract syntax");
        in.read(); //reserved
        // Any length other than 4 is rejected, so read always consumes 8 bytes.
        if (in.readChar() != 4) {
            throw new IllegalValueException(
                    "length of AsynchronousOperationsWindowSubItem should be 4");
        }
        // Counts are read unsigned, from 0 to 65535.
        this.maxOperationsInvoked = in.readChar();
        this.maxOperationsPerformed = in.readChar();
        return 8;
    }

    /**
     * Write the <code>AsyncOperationsWindowsItem</code> to an output stream.
     * 
     * @param out the outpus stream to write to
     * @exception IOException if the write on the output stream fails
     */
    public void write(DataOutputStream out) throws IOException {
        out.write(this.itemType);
        out.write(0x0);
        out.writeChar(4);
        // writeChar keeps only the low 16 bits, so counts above 65535 wrap.
        out.writeChar(this.maxOperationsInvoked);
        out.writeChar(this.maxOperationsPerformed);
    }
}
