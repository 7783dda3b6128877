package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Vector;

class UserInformation {
    
    private int itemType = 0x50;
    
    private Vector items; // object of type PduItem
    
    private ByteArrayOutputStream unknownItems = new ByteArrayOutputStream();
    
    public UserInformation() {
        items = new Vector();
    }
    
    public void addItem(PduItem item) {
        items.addElement(item);
    }
    
    public Vector getItems() {
        return items;
    }
    
    /** 
     * Get the length in bytes of this User Information Item: item-type, reserved, 
     * item-length field and the item-values.
     */
    public int getEncodedLength() {
        int length = 4;
        for (int i = 0; i < items.size(); i++) {
            length += ((PduItem)items.elementAt(i)).getSize();
        }
        length += unknownItems.size();
        return length;
    }
    
    /** 
     * Write the whole User Information Item with the following fields for each user information sub-item,
     * e.g. Maximun length, Implementation Class UID, ImplementationVersion Name or scu/scp role selection item.
     */
    public void write(DataOutputStream stream) throws IOException {
        // write Item-type
        stream.write(itemType);
        // write Reserved
        stream.write(0);
        // write User information Item Length (which means the number of bytes from the first byte of the
        // following field to the last byte of the User Information Item).
        stream.writeChar(getEncodedLength() - 4);
        for (int i = 0; i < items.size(); i++) {
            ((PduItem)items.elementAt(i)).write(stream);
        }
        unknownItems.writeTo(stream);
    }
    
    /**
     * Reads and sets all fields of this User Information Item. The first byte specifies if this
     * Item is a User Information Item, so if this byte doesn't have the prespecified value "0x50"
     * the read method throws an IllegalValueException.
     */
    public int read(PushbackInputStream stream) throws IOException, IllegalValueException, UnknownUIDException {
        DataInputStream dataIn = new DataInputStream(stream);
        
        if (dataIn.read() != itemType) {
            throw new IllegalValueException("itemtype field of received User Info Item  not " + itemType);
        }
        dataIn.read();                               // skip reserved-byte
        int total = dataIn.readChar();             // read the User Information Item Length
        int lengthRead = total;
        int subItemType=0;
        while (total > 0) {
            subItemType = dataIn.read();            // read the Sub-item type field
            stream.unread(subItemType);
            if (subItemType == 81) {                 // read the Maximun length Item
                MaxPduSizeItem maxLength = new MaxPduSizeItem();
                
                int increment = maxLength.read(dataIn);
                addItem(maxLength);
                total -= increment;
            } else if (subItemType == 82) {             // read the Implementation Class UID Item
                ImplementationClassUidItem implementationClassUid = new ImplementationClassUidItem();
                
                int increment = implementationClassUid.read(dataIn);
                addItem(implementationClassUid);
                total -= increment;
            } else if (subItemType == 83) {            // read AsyncOperationsWindowItem
                AsyncOperationsWindowItem async = new AsyncOperationsWindowItem();
                int increment = async.read(dataIn);
                addItem(async);
                total -= increment;
            } else if (subItemType == 84) {            // read Role Selection Item
                RoleSelectionItem roleSelection = new RoleSelectionItem();
                int increment = roleSelection.read(dataIn);
                addItem(roleSelection);
                total -= increment;
            } else if (subItemType == 85) {
                ImplementationVersionNameItem implementationVersionName = new ImplementationVersionNameItem();
                int increment = implementationVersionName.read(dataIn);
                addItem(implementationVersionName);
                total -= increment;
            } else if (subItemType == 86) {
                ExtendedNegotiationItem extendedNegotiation = new ExtendedNegotiationItem();
                int increment = extendedNegotiation.read(dataIn);
                addItem(extendedNegotiation);
                total -= increment;
            } else {
                dataIn.read();                     // skip item type byte
                dataIn.read();                     // skip reserved byte
                int itemLength = (int)dataIn.readChar();
                byte[] unknownValue = new byte[itemLength];
                dataIn.readFully(unknownValue); // keep the unknown sub-item value
                unknownItems.write(subItemType);
                unknownItems.write(0);
                unknownItems.write(itemLength >> 8);
                unknownItems.write(itemLength & 0xFF);
                unknownItems.write(unknownValue);
                total = total - itemLength - 4;
            }
        }
        // return the number of bytes read from the stream: User Information Item Length + 4 bytes
        return lengthRead + 4;
    }
    
}
