package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ResponsePolicy;
import com.garberex.dicom.network.ULServiceMessage;
import com.garberex.dicom.scu.impl.BasicCEchoSCU;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.net.Socket;

/**
 * Static helpers for C-ECHO. The private constructor keeps it from being instantiated.
 */
public class CEchoSCUFactory extends SCUFactory {

    protected static JdtLogger                  log = 
                Jdt.getJdtLoggerFactory().getJdtLogger(CEchoSCUFactory.class);

    /**
     * Hidden constructor
     */
    private CEchoSCUFactory() {
    }

    /**
     * Factory method to create a C-ECHO SCU.
     * 
     * @param host                  The DICOM host.
     * @param port                  The DICOM port.
     * @param calledAETitle         The called AE-TITLE.
     * @param localAETitle          The local AE-Title.
     * @return newly created C-ECHO SCU.
     */
    public static CEchoSCU createCEchoSCU(String host,
                                          int port,
                                          String calledAETitle,
                                          String localAETitle) {
        // Only builds the SCU. No connection is opened here.
        return new BasicCEchoSCU(host, port, calledAETitle, localAETitle);
    }

    /** @see #executeCEcho(String, int, String, String, int) */
    public static void executeCEcho(String host, 
                                    int port, 
                                    String calledAE, 
                                    String callingAE) 
        throws SCUException, DicomException, IOException {
        // A timeout of 0 means reads wait with no limit.
        executeCEcho(host, port, calledAE, callingAE, 0);
    }

    /**
     * Executes a simple CECHO SCU to verify if the remote server is alive and accepts DICOM requests.
     * 
     * @param  host                    the host of the DICOM server
     * @param  port                    the port of the DICOM server
     * @param  calledAE                the called application entity title
     * @param  callingAE               the calling application entity title
     * @param  timeout                 timeout in milliseconds when waiting for the C-ECHO response (a value of 0 means the timeout is disabled)
     * @throws SCUException            if an error occurred during processing
     * @throws DicomException          if a Dicom error occurred during processing
     * @throws IOException             in case of an I/O Error while setting up the connection
     */
    public static void executeCEcho(String host, 
                             int port, 
                             String calledAE, 
                             String callingAE,
                             int timeout) 
        throws SCUException,
               DicomException,
               IOException {
        // Closed on every path, so that the peer is not left waiting on the connection.
        try (Socket socket = new Socket(host, port)) {
            executeCEcho(socket, calledAE, callingAE, timeout);
        }
    }

    private static void executeCEcho(Socket socket, String calledAE, String callingAE, int timeout)
        throws SCUException, DicomException, IOException {
        // The timeout applies to every blocking read on this socket, including the association
        // response and the C-ECHO response.
        socket.setSoTimeout(timeout);
        AssociationIO associationIO = 
            new AssociationIO(socket.getInputStream(), socket.getOutputStream());
        
        Request request = new Request();
        request.setCalledTitle(calledAE);
        request.setCallingTitle(callingAE);
        
        try {
            // Context ID 1 and the Verification abstract syntax are used again for the acceptance
            // check and for the C-ECHO request. All three must stay in step.
            request.addPresentationContext(
                 1,                                     // presentation context ID
                 SOPClass.Verification,                 // abstract syntax
                 new int[] {TransferSyntax.ImplicitVRLittleEndian}); // transfer syntaxes
        } catch (IllegalValueException ex) {
            log.error("IllegalValueException while adding presentation " +
                      "context: " + ex, ex);
            throw new SCUException("IllegalValueException while adding " +
                      "presentation context: " + ex, ex);
        }
        
        // Largest PDU, in bytes, this side offers to receive.
        request.setMaxPduSize(32768);
        log.debug(request);
        
        ULServiceMessage ulServiceMessage;
        
        // write sent request
        try {
            associationIO.write(request);
            ulServiceMessage = null;
        } catch (DicomException ex) {
            log.error("DicomException while writing Association Request: " + ex,ex);
            throw new SCUException("DicomException while writing Association " +
                                   "Request: " + ex, ex);
        }
        
        // read response
        try {
            ulServiceMessage = associationIO.read();
        } catch (DicomException ex) {
            log.error("DicomException while reading Association Response: " + ex,ex);
            throw new SCUException("DicomException while writing Association " +
                                   "Response: " + ex, ex);
        }
        
        log.debug(ulServiceMessage);
        
        switch (ulServiceMessage.getMessageType()) {
        case 1002: // association acknowledge
            
            // Only an acknowledge goes on to the echo. Every other message type throws.
            Acknowledge acknowledge = (Acknowledge) ulServiceMessage;
            
            // check presentation context (id = 1) acceptance
            int result;
            try {
                result = ResponsePolicy.getResultForAbstractSyntax(request, 
                                                                   acknowledge, 
                                                                   SOPClass.Verification);
            } catch (IllegalValueException ex) {
                log.error("IllegalValueException while calling " +
                          "getResultForAbstractSyntax: " + ex, ex);
                throw new SCUException("IllegalValueException while calling " +
                                       "getResultForAbstractSyntax: " + ex);
            }
            
            // Any non-zero result is treated as not accepted.
            if (result != Acknowledge.ACCEPTANCE) {
                release(associationIO);
                throw new SCUException("association acknowledge received but presentation context not accepted");
            }
            
            // request CECHO
            Command cechoreqcmd = Command.createCEchoReq(1, SOPClass.Verification);
            // Context ID 1 must match the context added to the request above.
            Dimse cechoreq = new Dimse(1, cechoreqcmd, null);
            associationIO.write(cechoreq);
            
            // get response
            ulServiceMessage = associationIO.read();
            Command cechorescmd = null;
            
            // Anything other than a DIMSE message, such as an abort, fails the echo.
            if (ulServiceMessage instanceof Dimse) {
                cechorescmd = ((Dimse) ulServiceMessage).getCommand();
            } else {
                log.error("unexpected pdu received: " + ulServiceMessage);
                throw new SCUException("unexpected pdu received: " + ulServiceMessage);
            }
            
            // Only status 0x0000 counts as success. Any other status, including a warning, throws.
            if (cechorescmd.getStatus() != 0x0000) {
                String s = "non-success status received in C-ECHO resposnse: " + 
                cechorescmd.getStatus();
                log.error(s);
                release(associationIO);
                throw new SCUException(s);
            }
            
            // Release ends the association; the caller closes the socket.
            release(associationIO);
            break;
        case 1003: // association reject
            log.error("association reject received: " + ulServiceMessage);
            throw new SCUException("association reject received: " + ulServiceMessage);
        case 1007: // abort
            log.error("abort received: " + ulServiceMessage);
            throw new SCUException("abort received: " + ulServiceMessage);
        default:
            log.error("unexpected pdu received: " + ulServiceMessage);
            throw new SCUException("unexpected pdu received: " + ulServiceMessage);
        }
    }

}
