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
 * Transfer syntax sub-item 0x40: a type byte, a reserved byte, a 2-byte length, then the UID
 * bytes.
 */
class TransferSyntaxItem 
{
    private byte itemType = 0x40;
    private UIDEntry transferSyntax;

    public TransferSyntaxItem() {}

    public TransferSyntaxItem(UIDEntry transfersyntax) {
        transferSyntax = transfersyntax;
    }
    /**
     * Gets the transfer syntax.
     */
    public UIDEntry getTransferSyntax() { return transferSyntax; }
    /**
     * Gets the length of this item.
     */
    public int getLength() { return transferSyntax.getValue().length() + 4; }

    void write(DataOutputStream writer)
        throws IOException
    {
        writer.write(itemType);

        // write reserved byte
        writer.write(0x00);

        // write the itemlength as short
        writer.writeChar( transferSyntax.getValue().length() );

        // write the name of this transfersyntax
        writer.write(transferSyntax.getValue().getBytes());

    }

    int read(DataInputStream reader)
        throws IOException, IllegalValueException
    {


        // read the itemtype
        if( reader.read() != 0x40)
            throw new IllegalValueException("itemtype field of received Transfer Syntax Item not "
                                + itemType );

        // read the reserved byte
        reader.read();

        // read the name of this transfersyntax
        char len = reader.readChar();
        byte fieldvalue[] = new byte[len];

        reader.readFully(fieldvalue);
        fieldvalue = StringTool.trimZeros(fieldvalue);

        String uid = new String(fieldvalue);
        try{

        // An unknown UID does not fail the read. A fallback entry with constant 0 keeps the
        // received string.
        transferSyntax = UID.getUIDEntry(uid);

        } catch(UnknownUIDException e)
        {
        	// fall back to an entry for an unknown UID
            transferSyntax = new UIDEntry(0, uid, "unknown uid","??", UIDEntry.TransferSyntax);
        }

        // Bytes consumed: the declared length plus the 4 header bytes, even if trimming shortened
        // the UID.
        return len + 4;
    }
}
