package com.garberex.dicom.scu;

import java.io.IOException;

import javax.net.SocketFactory;

/** Root interface for SCU's */
public interface SCU {
    /**
     * Create an AssociationRequest to be used for an associate() call.
     */
    public AssociationRequest createAssociationRequest() throws SCUException;

    /**
     * Requests a new association with the remote server.
     */
    public AssociationResult associate() throws SCUException, IOException;

    /**
     * Requests a new association with the remote server, using the provided
     * AssociationRequest.
     */
    public AssociationResult associate(AssociationRequest request) throws SCUException, IOException;
    
    /**
     * Releases the current association in an orderly way.
     */
    public void release() throws SCUException, IOException;
    
    public void cancel(boolean force);
    
    public boolean isCancelled();
    
    public void addSCUProgressListener(SCUProgressListener progressListener); 
    public void removeSCUProgressListener(SCUProgressListener progressListener);
    
    /**
     * Aborts the association, sending the given source and reason.
     */
    public void abort(int source, int reason) throws IOException, SCUException;
    
    /**
     * Factory used to open connections; an SSLSocketFactory gives TLS connections.
     */
    public SocketFactory getSocketFactory();
    public void setSocketFactory(SocketFactory socketFactory);
}
