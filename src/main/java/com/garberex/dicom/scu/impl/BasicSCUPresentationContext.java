/*
 * Holds one presentation context that an SCU proposes: its id, its abstract syntax and its one
 * transfer syntax, plus the peer's result once known. The result starts at -1 and only 0 makes
 * isAccepted true, so a context counts as not accepted until setResult records 0.
 */
package com.garberex.dicom.scu.impl;

import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.scu.SCUPresentationContext;

public class BasicSCUPresentationContext implements SCUPresentationContext {
    private int presentationContextId;
    private SOPClassUID abstractSyntax;
    private TransferSyntaxUID transferSyntax;
    private int result = -1;

    public BasicSCUPresentationContext(int presentationContextId, SOPClassUID abstractSyntax, TransferSyntaxUID transferSyntax) {
        this.presentationContextId = presentationContextId;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntax = transferSyntax;
    }

    public int getPresentationContextId() {
        return presentationContextId;
    }

    /**
     * associate() reads the id from each context when it builds the request, so a change made
     * before associate() changes the id that is sent.
     */
    public void setPresentationContextId(int presentationContextId) {
        this.presentationContextId = presentationContextId;
    }

    public SOPClassUID getAbstractSyntax() {
        return abstractSyntax;
    }

    public TransferSyntaxUID getTransferSyntax() {
        return transferSyntax;
    }

    public boolean isAccepted() {
        return result == 0;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Equality and hashCode both use the id, the result and both syntaxes, so a context changes
     * its hash when setResult or setPresentationContextId runs, and one held in a hash set or map
     * must not be changed while it is there.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        BasicSCUPresentationContext that = (BasicSCUPresentationContext) o;

        if (presentationContextId != that.presentationContextId)
            return false;

        if (result != that.result)
            return false;

        if (!abstractSyntax.equals(that.abstractSyntax))
            return false;

        if (!transferSyntax.equals(that.transferSyntax))
            return false;

        return true;
     }

    public int hashCode() {
        int hash = presentationContextId;

        hash = 31 * hash + abstractSyntax.hashCode();

        hash = 31 * hash + transferSyntax.hashCode();

        hash = 31 * hash + result;

        return hash;
    }
}
