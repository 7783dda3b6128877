/*
 * Reads and writes the presentation context item of an associate response, item type 0x21. The
 * item has a 4-byte header, a context id, a result byte and, when present, a transfer syntax
 * sub-item. The length field holds the item-length value, which counts only the bytes after the
 * header, so getTotalLength and read both add 4 to it. On read, the transfer syntax is parsed only
 * when the result is acceptance; for any other result the remaining bytes are skipped without
 * being parsed.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PresentationContextResponseItem {

    private byte itemType = 0x21;
    
    private int contextId;
    private int result;
    private int length;
    
    TransferSyntaxItem transferSyntax=new TransferSyntaxItem();
    
    public PresentationContextResponseItem() {
    }
    
    public PresentationContextResponseItem(int contextId, int result, TransferSyntaxItem transferSyntax) {
        this.contextId = contextId;
        this.result = result;
        this.transferSyntax = transferSyntax;
        // Four fixed bytes follow the length field: context id, reserved, result and reserved.
        length = 4;
        if (transferSyntax != null) {
            length += transferSyntax.getLength();
        }
    }
    
    public int getContextId() {
        return contextId;
    }
    
    public int getResult() {
        return result;
    }
    
    public UIDEntry getTransferSyntax() {
        return transferSyntax.getTransferSyntax();
    }
    
    public int getTotalLength() {
        return length + 4;
    }
    
    public void write(DataOutputStream stream) throws IOException, IllegalValueException {
        stream.write(itemType);
        stream.write(0); // reserved
        // writeChar emits the low 16 bits of length in big-endian order, which forms the 2-byte
        // item-length field.
        stream.writeChar(length);
        stream.write(contextId);
        stream.write(0); // reserved
        stream.write(result);
        stream.write(0); // reserved
        if (transferSyntax != null) {
            transferSyntax.write(stream);
        }
    }
    
    /**
     * The stream must be positioned at the item-type byte, because the first byte read is checked
     * against 0x21.
     */
    public int read(DataInputStream stream) throws IllegalValueException, IOException {
        if (stream.read() != itemType) {
            throw new IllegalValueException("itemtype field of received Presentation Context Item  not " + itemType);
        }
        stream.read(); // reserved
        length = stream.readChar();
        contextId = stream.read();
        stream.read(); // reserved
        result = stream.read();
        stream.read(); // reserved
        if (result == Acknowledge.ACCEPTANCE) {
            transferSyntax.read(stream);
        } else { // if no acceptance, the Transfer Syntax Sub-Item is skipped without being checked
            // The 4 fixed bytes after the length field are already consumed, so only length - 4
            // remain; for example, an item length of 25 discards 21 bytes.
            stream.readFully(new byte[length - 4]);
        }
        
        // total bytes read: length + item type, reserved byte and the 2-byte length field.
        return length + 4;
    }
    
}
