package com.garberex.dicom.scu;

import java.io.IOException;

/**
 * Interface for a SCU executing C-ECHO requests.
 * 
 * 
 */
public interface CEchoSCU extends SCU {

    /**
     * Opens a connection and executes a C-ECHO message.
     * 
     * @return The received status code when successful.
     * @throws SCUException
     * @throws IOException
     */
    int executeEcho() throws SCUException, IOException;

    /**
     * Executes a C-ECHO SCU.
     * 
     * @return The received status code when successful.
     * @throws SCUException
     * @throws IOException      I/O error during socket communication.
     */
    int execute() throws SCUException, IOException;
}
