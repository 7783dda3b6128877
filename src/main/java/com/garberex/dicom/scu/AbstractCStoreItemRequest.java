/*
 * Shared state and identity for C-STORE item requests. It holds the SOP instance UID, SOP class,
 * transfer syntax and name given at construction, and a mutable status and throwable. Subclasses
 * supply only how the dataset is read and its size.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;

public abstract class AbstractCStoreItemRequest implements CStoreItemRequest {

    protected String                  sopInstanceUID;
    protected String                  sopClass;
    protected String                  transferSyntax;
    protected String                  name;
    /**
     * Every request starts as VALID until a caller sets another status.
     */
    protected CStoreItemRequest.Status status = VALID;
    protected Throwable throwable;


    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    public AbstractCStoreItemRequest(String sopInstanceUID, 
                                     String sopClass, 
                                     String transferSyntax, 
                                     String name) {
        this.sopInstanceUID = sopInstanceUID;
        this.sopClass = sopClass;
        this.transferSyntax = transferSyntax;
        this.name = name;
    }

    @Override
    public abstract DicomObject readDicomObject() 
        throws DicomException, IOException;

    @Override
    public abstract long getSize();

    public String getName() {
        return name;
    }

    public String getSopClass() {
        return sopClass;
    }

    public String getSopInstanceUID() {
        return sopInstanceUID;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    /**
     * Hashes by SOP instance UID, in step with equals; with no UID it uses identity.
     */
    public int hashCode() {
        return sopInstanceUID == null 
                    ? super.hashCode()
                    : sopInstanceUID.hashCode();
    }

    /**
     * Two requests are equal when their SOP instance UIDs match, whatever their concrete class;
     * with no UID only the same object is equal.
     */
    public boolean equals(Object o) {
        if (sopInstanceUID == null) {
            return super.equals(o);
        }
        if (!(o instanceof CStoreItemRequest)) {
            return false;
        }
        return sopInstanceUID.equals(
                ((CStoreItemRequest) o).getSopInstanceUID());
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
