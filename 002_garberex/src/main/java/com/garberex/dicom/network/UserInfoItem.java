/*
 * Holds the user information item of an association PDU: the fixed item type 0x50 and its list of
 * sub-items. A caller either adds sub-items and calls write(), or calls read() on a stream
 * positioned at the item. read() peeks at each sub-item's type byte and hands it to the matching
 * sub-item class. It skips unknown sub-items but keeps their byte count, so getLength() still
 * matches the length that was received.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

class UserInfoItem {

    //--- Member variables.
    private int                 itemtype = 0x50;

    /**
     * Set by the constructor; picks whether a 0x58 user identity sub-item is parsed as the request
     * or the response form.
     */
    private boolean             request;
    private List<SubItem>       subitems;
    /**
     * Total bytes (header included) of sub-items that read() skipped because their type was
     * unknown; they are not kept in subitems.
     */
    private int                 unknownsubslength = 0;
 
   
    public UserInfoItem(boolean request) {
        this.subitems = new ArrayList<SubItem>();
        this.request = request;
    }
    
    
    //--- Accessors
    void addSubItem(SubItem subitem) {
        
        this.subitems.add(subitem);
    }
        
    List<SubItem> getSubItems() {
        
        return this.subitems;
    }    
         
    public int getLength() {
       
        // Starts at 4 for the item header: type byte, reserved byte and 2-byte length. One 8-byte
        // sub-item gives 12.
        int length = 4; 
        
        for (int i = 0; i < this.subitems.size(); i++)
            length += ((SubItem) this.subitems.get(i)).getLength();
        
        length += unknownsubslength;
        
        return length;
    }
    
    
    //-- Read and write methods
    public void write(DataOutputStream out) throws IOException {
        
        out.write(this.itemtype);
        out.write(0);
        // The length field counts only the bytes after the 4-byte header, so 4 is subtracted from
        // getLength().
        out.writeChar(getLength() - 4);
        
        for (int i = 0; i < this.subitems.size(); i++) {
            this.subitems.get(i).write(out);
        }
    }
    
    
    public int read(PushbackInputStream pbin) throws IOException,
                                                     IllegalValueException, 
                                                     UnknownUIDException {
        
        // Reads through the pushback stream, so a byte unread on pbin is returned first to din and
        // then to the sub-item readers.
        DataInputStream     din = new DataInputStream(pbin);
        
        // itemtype
        int b = din.read();
        
        if (b != this.itemtype ) {
            throw new IllegalValueException(
                    "itemtype field of received User Info Item " +
                    " not " + this.itemtype);
        }
        
        // reserved
        din.read();
        
        // length
        int length = din .readChar();
        // Keeps the received length for the return value, since length is counted down as
        // sub-items are consumed.
        int length2 = length;
        
        // items / unknow items
        while (length > 0) {

            // Peeks at the sub-item type and pushes it back, because each sub-item's read()
            // expects to consume its own type byte.
            b = din.read();
            pbin.unread(b);
            
            if (b == 0x51) { // maximum length sub-item
                MaximumLengthSubItem mlitem = new MaximumLengthSubItem();
                // Each sub-item read returns the bytes it consumed, header included, which is
                // taken off the remaining length.
                int r = mlitem.read(din);
                this.addSubItem(mlitem);
                length -= r;
            }
            else if (b == 0x52) { // implementation class UID sub-item
                ImplementationClassUIDSubItem icitem = 
                                            new ImplementationClassUIDSubItem();
                int r = icitem.read(din);
                this.addSubItem(icitem);
                length -= r;     
            }
            else if (b == 0x53) { // asynchronous operations window sub-item
                AsynchronousOperationsWindowSubItem aoitem = 
                                    new AsynchronousOperationsWindowSubItem();
                int r = aoitem.read(din);
                this.addSubItem(aoitem);
                length -= r;
            }
            else if (b == 0x54) { // SCU/SCP role selection sub-item
                ScuScpRoleSubItem ssitem = new ScuScpRoleSubItem();
                int r = ssitem.read(din);
                this.addSubItem(ssitem);
                length -= r;

            } else if (b == 0x55) { // Implementation Version Name sub-item 
                ImplementationVersionNameSubItem ivitem = 
                                        new ImplementationVersionNameSubItem();
                int r = ivitem.read(din);
                this.addSubItem(ivitem);
                length -= r;
            }
            else if (b == 0x56) {  // SOP Class Extended Negotiaion Sub-Item
                ExtendedNegotiationSubItem extnegitem = 
                                            new ExtendedNegotiationSubItem();
                int r = extnegitem.read(din);
                this.addSubItem(extnegitem);
                length -= r;
            }
            else if (b == 0x58) {
                // User Identity Negotiation Sub-Item
                SubItem subItem;
                // Type 0x58 is laid out differently in requests and responses, so the constructor
                // flag picks the class.
                if (request) {
                    subItem = new UserIdentityNegotiationRequestSubItem();
                } else {
                    subItem = new UserIdentityNegotiationResponseSubItem();
                }
                
                int r = subItem.read(din);
                this.addSubItem(subItem);
                length -= r;
            }
            else { // unknown sub-item, ignored
                // Skips an unknown sub-item's type and reserved bytes, reads its 2-byte length,
                // then discards the body; a length of 6 consumes 10 bytes in all.
                din.read();
                din.read();
                int l = din.readChar();
                din.readFully(new byte[l]);
                length = length - l - 4;                
                this.unknownsubslength += l + 4;
            }
        }
        // Returns all bytes consumed, including this item's own 4-byte header; a length field of
        // 60 returns 64.
        return length2 + 4;
    }
}
