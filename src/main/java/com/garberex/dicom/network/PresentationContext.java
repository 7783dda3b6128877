package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

import java.util.List;

/**
 * A presentation context: as proposed in a {@link Request} (abstract syntax and proposed transfer
 * syntaxes) or as answered in an {@link Acknowledge} (result and accepted transfer syntax).
 */
public class PresentationContext {

    private int id;
    private UIDEntry abstractSyntax;
    private List proposedTS;
    private int result;
    private UIDEntry acceptedTS;

    /**
     * A proposed presentation context.
     */
    public PresentationContext(int id, UIDEntry abstractSyntax, List proposedTS) {
        this.id = id;
        this.abstractSyntax = abstractSyntax;
        this.proposedTS = proposedTS;
    }

    /**
     * An answered presentation context; result 0 means accepted.
     */
    public PresentationContext(int id, int result, UIDEntry acceptedTS) {
        this.id = id;
        this.result = result;
        this.acceptedTS = acceptedTS;
    }

    public int getID() {
        return id;
    }

    public UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    public List getProposedTS() {
        return proposedTS;
    }

    public int getResult() {
        return result;
    }

    public UIDEntry getAcceptedTS() {
        return acceptedTS;
    }
}
