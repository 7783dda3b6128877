package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class RoleSelectionItem extends PduItem {
    
    private int itemType = 0x54;
    
    private int scuRole;
    
    private int scpRole;
    
    private UIDEntry sopClass;
    
    public RoleSelectionItem() {
    }
    
    /**
     * Creates an instance of a Role Selection Sub-item field.
     */
    public RoleSelectionItem(UIDEntry sopClass, int scuRole, int scpRole) {
        this.sopClass = sopClass;
        this.scuRole = scuRole;
        this.scpRole = scpRole;
    }
    
    /**
     * Get the length in bytes of this SCU/SCP Role Selection Sub-Item.
     */
    public int getSize() {
        int size = 8;
        if (sopClass != null) {
            size += sopClass.getValue().length();
        }
        return size;
    }
    
    public UIDEntry getSopClass() {
        return sopClass;
    }
    
    public int getScuRole() {
        return scuRole;
    }
    
    public int getScpRole() {
        return scpRole;
    }
    
    public void write(DataOutputStream stream) throws IOException {
        stream.write(itemType);
        stream.write(0);    // skip reserved-byte
        stream.writeChar(sopClass.getValue().length() + 4);
        stream.writeChar(sopClass.getValue().length());
        stream.write(sopClass.getValue().getBytes());
        stream.write(scuRole);
        stream.write(scpRole);
    }
    
    /**
     * Returns the number of bytes of the received role selection item.
     *
     * @param stream the stream containing the associate request
     */
    public int read(DataInputStream stream) throws IOException, IllegalValueException {
        if (stream.read() != itemType) {
            throw new IllegalValueException("itemtype field of received ScuScpRoleSubItem  not " + itemType);
        }
        stream.read();     // skip the reserved byte
        stream.readChar();
        int uidLength = stream.readChar();
        byte[] bytes = new byte[uidLength];
        stream.readFully(bytes);
        bytes = StringTool.trimZeros(bytes);
        String sopClassUid = new String(bytes);
        try {
            sopClass = UID.getUIDEntry(sopClassUid);
        }
        catch (UnknownUIDException ex) {
            sopClass = new UIDEntry(0, sopClassUid, "unknown uid", "??", UIDEntry.SOPClass);
        }
        this.scuRole = stream.read();
        this.scpRole = stream.read();
        
        // total bytes read: 6 (up to uidLength) + uidLength + 2 (SCU and SCP role)
        return 6 + uidLength + 2;
    }
    
}
