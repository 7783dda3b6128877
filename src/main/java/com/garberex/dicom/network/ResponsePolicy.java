package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

/**
 * Evaluates the answer of the peer to an associate request.
 */
public class ResponsePolicy {

    private ResponsePolicy() {
    }

    /**
     * Returns the result the acknowledge gives for the presentation contexts the request proposed
     * with the given abstract syntax: 0 when one of them was accepted, else the result of the last
     * one answered.
     *
     * @throws IllegalValueException when the acknowledge answers no context with that abstract
     *             syntax.
     */
    public static int getResultForAbstractSyntax(Request request, Acknowledge acknowledge, int abstractSyntax)
        throws IllegalValueException {
        int result = -1;
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            if (request.getAbstractSyntax(i).getConstant() == abstractSyntax) {
                PresentationContext pc = acknowledge.findPresentationContext(request.getID(i));
                if (pc != null) {
                    if (pc.getResult() == Acknowledge.ACCEPTANCE) {
                        return Acknowledge.ACCEPTANCE;
                    }
                    result = pc.getResult();
                }
            }
        }
        if (result == -1) {
            throw new IllegalValueException("no presentation context with abstract syntax "
                + abstractSyntax + " answered in acknowledge");
        }
        return result;
    }
}
