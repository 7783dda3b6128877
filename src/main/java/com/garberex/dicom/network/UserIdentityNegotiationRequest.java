package com.garberex.dicom.network;

/**
 * User identity negotiation proposed in an associate request (user information sub-item 0x58):
 * the identity type, whether a positive response is requested, and the primary field (e.g. the
 * username) and secondary field (the passcode, used with type 2 only).
 */
public class UserIdentityNegotiationRequest {

    private int userIdentityType;
    private boolean positiveResponseRequested;
    private byte[] primaryField;
    private byte[] secondaryField;

    public UserIdentityNegotiationRequest(int userIdentityType, boolean positiveResponseRequested,
                                          byte[] primaryField, byte[] secondaryField) {
        this.userIdentityType = userIdentityType;
        this.positiveResponseRequested = positiveResponseRequested;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
    }

    public int getUserIdentityType() {
        return userIdentityType;
    }

    /**
     * Name of the user identity type as given in the DICOM standard (PS3.7 D.3.3.7).
     */
    public String getUserIdentityTypeString() {
        switch (userIdentityType) {
        case 1:
            return "Username";
        case 2:
            return "Username and passcode";
        case 3:
            return "Kerberos Service ticket";
        case 4:
            return "SAML Assertion";
        case 5:
            return "JSON Web Token";
        default:
            return "unknown";
        }
    }

    public boolean isPositiveResponseRequested() {
        return positiveResponseRequested;
    }

    public byte[] getPrimaryField() {
        return primaryField;
    }

    /**
     * Returns the secondary field; null means an empty field.
     */
    public byte[] getSecondaryField() {
        return secondaryField;
    }
}
