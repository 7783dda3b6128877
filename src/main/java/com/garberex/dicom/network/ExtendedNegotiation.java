/*
 * Pairs one abstract syntax with the raw application information bytes sent for it. Both values
 * can be set through the constructor or the setters, and the byte array is stored and returned as
 * given, not copied.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

/**
 * SOP class extended negotiation: the application information sent for an abstract syntax.
 */
public class ExtendedNegotiation {

    private UIDEntry abstractSyntax;
    private byte[] data;

    public ExtendedNegotiation() {
    }

    public ExtendedNegotiation(UIDEntry abstractSyntax, byte[] data) {
        this.abstractSyntax = abstractSyntax;
        this.data = data;
    }

    public UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    public void setAbstractSyntax(UIDEntry abstractSyntax) {
        this.abstractSyntax = abstractSyntax;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
