package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.ReleaseRequest;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * Generic Factory class to get SCU's
 */

public class SCUFactory {

    protected static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
            SCUFactory.class);
    
    /**
     * One counter shared by every SCU in the JVM. It is guarded by the synchronized getMessageID.
     */
    private static int messageID = 0;
    private static final int MAX_US = 65535;
    
    /**
     * Returns the next message ID, wrapping around to 0 at MAX_US.
     */
    public static synchronized int getMessageID() {
        // Yields 1, 2, ..., 65534, then 0, then 1 again. 65535 is never returned.
        messageID ++;
        if (messageID >= MAX_US) {
            messageID = 0;
        }
        return messageID;
    }

    /**
     * Releases the association to the server. 
     * 
     * @param associationIO
     *            association object
     */
    protected static void release(AssociationIO associationIO) throws DicomException, IOException {
        // Blocks until the peer answers. An unexpected PDU is only logged, not thrown, and the
        // socket stays open.
        associationIO.write(new ReleaseRequest());
        ULServiceMessage ulServiceMessage = associationIO.read();

        // 1006: release response
		int pduType = ulServiceMessage.getMessageType();
		if (pduType != 1006) {
		  log.error("unexpected pdu received in association release: " + ulServiceMessage);
		}
    }   
}
