/*
 * Encodes and decodes the user identity sub-item around a UserIdentityNegotiationRequest. write
 * serializes the held request, and read replaces it with a new one built from the stream. getSize
 * gives the encoded length including the 4-byte header. A null primary or secondary field is
 * written as a zero-length field through primary() and secondary().
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * User Identity Negotiation sub-item of an associate request, type 0x58: a type byte, a reserved
 * byte, a 2-byte length, the user identity type, the positive-response-requested flag, then the
 * primary and the secondary field, each preceded by its 2-byte length.
 */
class UserIdentityNegotiationRequestSubItem extends PduItem {

    private int itemType = 0x58;

    private UserIdentityNegotiationRequest userIdentity;

    public UserIdentityNegotiationRequestSubItem(UserIdentityNegotiationRequest userIdentity) {
        this.userIdentity = userIdentity;
    }

    /**
     * 4 header bytes, then 6 fixed bytes: the type, the flag and the two 2-byte field lengths. For
     * example, a 4-byte primary field with no secondary field gives 4 + 6 + 4 + 0 = 14.
     */
    public int getSize() {
        return 4 + 6 + primary().length + secondary().length;
    }

    public void write(DataOutputStream out) throws IOException {
        out.write(itemType);
        out.write(0); // reserved
        // The item length leaves out the 4 header bytes and is written as an unsigned big-endian
        // 16-bit value, so the example above writes 10.
        out.writeChar(getSize() - 4);
        out.write(userIdentity.getUserIdentityType());
        out.write(userIdentity.isPositiveResponseRequested() ? 1 : 0);
        out.writeChar(primary().length);
        out.write(primary());
        out.writeChar(secondary().length);
        out.write(secondary());
    }

    public int read(DataInputStream in) throws IOException, IllegalValueException {
        if (in.read() != itemType) {
            throw new IllegalValueException("itemtype field of received User Identity Item not " + itemType);
        }
        in.read(); // reserved
        int length = in.readChar();
        int type = in.read();
        // Any flag byte other than 1 reads as false.
        boolean positiveResponseRequested = in.read() == 1;
        byte[] primaryField = new byte[in.readChar()];
        in.readFully(primaryField);
        byte[] secondaryField = new byte[in.readChar()];
        in.readFully(secondaryField);
        userIdentity = new UserIdentityNegotiationRequest(type, positiveResponseRequested, primaryField, secondaryField);
        // The bytes consumed are taken from the declared length plus the header, not from the
        // number of field bytes actually read.
        return 4 + length;
    }

    private byte[] primary() {
        return userIdentity.getPrimaryField() == null ? new byte[0] : userIdentity.getPrimaryField();
    }

    private byte[] secondary() {
        return userIdentity.getSecondaryField() == null ? new byte[0] : userIdentity.getSecondaryField();
    }
}
