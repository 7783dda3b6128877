/*
 * Carries out the DICOM upper-layer protocol over one input and one output stream: it sends and
 * parses A-ASSOCIATE request, accept and reject PDUs, P-DATA-TF, release and abort PDUs. Incoming
 * P-DATA PDVs are sorted by their header byte into a command buffer and a data buffer, and
 * receiveCommand or receiveData hands out a message once its last fragment has arrived. The
 * request and acknowledge stored during negotiation are shared state that the send methods,
 * receiveData and getCurrentAbstractSyntax read, so negotiation must finish before any data is
 * transferred. peek lets the caller choose the next receive method without consuming the PDU type
 * byte.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.log.JdtLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

public class Association {
    /**
     * Internal results of readPdvItems telling the caller whether the command buffer or the data
     * buffer was completed.
     */
    private static final int COMMAND_PDV_TYPE = 8, DATA_PDV_TYPE = 9; // return values from readPdvItems()
    /**
     * Codes returned by peek, one for each PDU type byte from 0x01 to 0x07; they are separate
     * constants, not the raw type bytes.
     */
    public static final int PDATA_PDU = 10, RELEASE_REQUEST = 11, ABORT = 12, RELEASE_RESPONSE = 13, ASSOCIATE_REQUEST = 14, ASSOCIATE_ACKNOWLEDGE = 15, ASSOCIATE_REJECT = 16; // return values from peek()
    /**
     * These are static, so the setters below change them for every Association in the JVM, and
     * sendAssociateRequest copies the current values into each outgoing request.
     */
    static String implclassuid = "1.2.826.0.1.3680043.2.60.0.1",
      implversionname = Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME;
    private String reservedText, reservedName;
    /**
     * Taken from the max PDU size of the received associate request or acknowledge and given to
     * PDataTFOutputStream when sending; it stays 0 until one of those has been received.
     */
    private int maxPduSize;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * All reads go through this stream so that peek and receiveAssociateResponse can put the PDU
     * type byte back for the parser that follows.
     */
    private PushbackInputStream pushbackInputStream;
    private com.garberex.dicom.network.Request request;
    private com.garberex.dicom.network.Acknowledge acknowledge;
    /**
     * Collect PDV payloads across several PDUs until the last-fragment flag arrives; each buffer
     * is reset when its message is handed out.
     */
    private ByteArrayOutputStream commandBuffer, dataBuffer;
    /**
     * Set by readPdvItems when a last fragment arrives, so a message completed while the caller
     * was reading the other kind is returned later without reading the stream again.
     */
    private boolean commandComplete = false, dataComplete = false;
    /**
     * Presentation context ID of the most recently read PDV item; receiveData and
     * getCurrentAbstractSyntax depend on it.
     */
    private int currentPresentationContextId;
    /**
     * Affects only the command written in sendInPresentationContext; the data set is always
     * written with true.
     */
    private boolean sequenceUndefLen = true;
    private AssociationRequest associateRequestPdu;
    private AcknowledgeCodec associateAcknowledgePdu;
    /**
     * Presentation contexts of the acknowledge, stored on both the sending and the receiving path
     * for the acknowledge.
     */
    private Vector responseItems;
    protected JdtLogger log = Jdt.getJdtLoggerFactory()
                                 .getJdtLogger(Association.class);

    public Association(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        // A single-byte pushback buffer is enough, because peek and receiveAssociateResponse each
        // unread exactly one byte.
        pushbackInputStream = new PushbackInputStream(inputStream);
        commandBuffer = new ByteArrayOutputStream();
        dataBuffer = new ByteArrayOutputStream();
    }

    public void setImplementationVersionName(String name) {
        implversionname = name;
    }

    public String getImplementationVersionName() {
        return implversionname;
    }

    public void setImplementationClassUID(String uid) {
        implclassuid = uid;
    }

    public String getImplementationClassUID() {
        return implclassuid;
    }

    public void setSequenceUndefLen(boolean sul) {
        sequenceUndefLen = sul;
    }

    public boolean isSequenceUndefLen() {
        return sequenceUndefLen;
    }

    /**
     * Command sets are parsed in implicit VR little endian; null comes back when readPdvItems
     * completed a data set instead of a command.
     */
    public DicomObject receiveCommand()
                               throws IOException, IllegalValueException, 
                                      DicomException, UnknownUIDException {
        byte[] commandAsByteArray = receiveCommandAsByteArray();

        if (commandAsByteArray != null) {
            DicomObject command = new DicomObject();
            command.read(new ByteArrayInputStream(commandAsByteArray), TransferSyntax.ImplicitVRLittleEndian,
                         true);

            return command;
        } else {
            return null;
        }
    }

    public byte[] receiveCommandAsByteArray()
                                     throws IOException, 
                                            IllegalValueException {
        // A command finished during an earlier read, for example while receiveData was reading, is
        // returned without touching the stream.
        if (commandComplete) {
            byte[] result = commandBuffer.toByteArray();
            commandBuffer.reset();
            commandComplete = false;

            return result;
        } else if (readPdvItems() == COMMAND_PDV_TYPE) {
            byte[] result = commandBuffer.toByteArray();
            commandBuffer.reset();
            commandComplete = false;
            return result;
        } else {
            return null;
        }
    }

    public DicomObject receiveData()
                            throws IOException, IllegalValueException, 
                                   DicomException, UnknownUIDException {
        // The bytes are read first so that currentPresentationContextId belongs to the PDV that
        // completed this data set.
        byte[] dataAsByteArray = receiveDataAsByteArray();
        int defaultTS = TransferSyntax.ImplicitVRLittleEndian;
        int currentPC = getCurrentPresentationContext();

        log.debug("current presentation context: " + currentPC);

        // Looks up the transfer syntax accepted for the current context; the last matching entry
        // wins, and with no acknowledge or no match implicit VR little endian is kept. Any
        // exception is logged and whatever defaultTS held at that point is used.
        try {
            if (acknowledge != null) {
                for (int i = 0; i < acknowledge.getPresentationContexts(); i++) {
                    if (currentPC == acknowledge.getID(i)) {
                    	defaultTS = acknowledge.getTransferSyntax(i).getConstant();
                    }
                }
            }
            log.debug("current transfer syntax: "+TransferSyntax.getUIDEntry(defaultTS).getName());
        } catch (Throwable t) {
            log.debug("could not derive transfer syntax from current pc " + currentPC +
                             ", trying with ImplicitLittleEndian");
            t.printStackTrace();
        }

        if (dataAsByteArray != null) {
            DicomObject data = new DicomObject();
            data.read(new ByteArrayInputStream(dataAsByteArray), defaultTS, true);

            return data;
        } else {
            return null;
        }
    }

    public byte[] receiveDataAsByteArray()
                                  throws IOException, IllegalValueException {
        // Same two-step logic as receiveCommandAsByteArray: a data set already completed is
        // returned first, otherwise PDUs are read until one message completes.
        if (dataComplete) {
            byte[] result = dataBuffer.toByteArray();
            dataBuffer.reset();
            dataComplete = false;

            return result;
        } else if (readPdvItems() == DATA_PDV_TYPE) {
            byte[] result = dataBuffer.toByteArray();
            dataBuffer.reset();
            dataComplete = false;

            return result;
        } else {
            return null;
        }
    }

    public void sendAssociateResponse(Response associateResponse)
                               throws IOException, IllegalValueException {
        // Only an Acknowledge is stored (acknowledge, codec and responseItems) for later sends and
        // receives; an Abort or Reject is just encoded, and any other Response type writes
        // nothing.
        if (associateResponse instanceof Abort) {
            Abort abortIndication = (Abort) associateResponse;
            new AbortPdu(abortIndication.getSource(), abortIndication.getReason()).write(outputStream);
        } else if (associateResponse instanceof Reject) {
            Reject associateReject = (Reject) associateResponse;
            new RejectPdu(associateReject.getResult(), associateReject.getSource(),
                          associateReject.getReason()).write(outputStream);
        } else if (associateResponse instanceof Acknowledge) {
            acknowledge = (Acknowledge) associateResponse;
            associateAcknowledgePdu = new AcknowledgeCodec(acknowledge);
            associateAcknowledgePdu.writeTo(outputStream);
            responseItems = associateAcknowledgePdu.getPresentationContexts();

        }
    }

    public void sendReleaseResponse()
                             throws IOException, IllegalValueException {
        // A release response is 10 bytes: type 0x06, a reserved byte, a length of 4 and four
        // reserved zero bytes written by writeInt(0).
        DataOutputStream dos = new DataOutputStream(outputStream);
        outputStream.write(0x06);
        outputStream.write(0x00);
        dos.writeInt(4);
        dos.writeInt(0);
    }

    public void send(int sopClassUID, DicomObject command, DicomObject data)
              throws IOException, IllegalValueException,
                     DicomException {
        int pcToBeUsed = -1;
        // The constant must name a SOP Class or Meta SOP Class, because it is matched against
        // requested abstract syntaxes.
        UIDEntry theAbstractSyntax = UID.getUIDEntry(sopClassUID);

        if ((theAbstractSyntax.getType() != UIDEntry.MetaSOPClass) &&
                (theAbstractSyntax.getType() != UIDEntry.SOPClass)) {
            throw new IllegalValueException("first argument should be Meta SOP Class or SOP Class");
        }

        // use presentation context in acknowledge
search:
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            // Each requested context with this abstract syntax sets pcToBeUsed to its ID, and the
            // search stops only when the acknowledge accepted that ID. A matching context that was
            // not accepted is still passed on, and sendInPresentationContext then throws; the -1
            // check below fires only when no requested context has this abstract syntax.
            if (request.getAbstractSyntax(i).getConstant() == sopClassUID) {
                pcToBeUsed = request.getID(i);

                for (int j = 0; j < acknowledge.getPresentationContexts();
                        j++) {
                    if ((acknowledge.getID(j) == pcToBeUsed) &&
                            (acknowledge.getResult(j) == Acknowledge.ACCEPTANCE)) {
                        break search;

                    }
                }
            }
        }

        if (pcToBeUsed == -1) {
            throw new IllegalValueException("no accepted presentation context with specified abstract syntax");
        } else {
            sendInPresentationContext(pcToBeUsed, command, data);
        }
    }

    public void send(byte pcID, DicomObject command, DicomObject data)
              throws IOException, IllegalValueException,
                     DicomException {
        // Masking turns the signed byte into 0 to 255, for example (byte) 0x81, which is -127,
        // becomes 129, and then selects the int overload.
        sendInPresentationContext(pcID & 0xFF, command, data);
    }

    public void sendInPresentationContext(byte pcID, DicomObject command,
                                          DicomObject data)
                                   throws IOException, 
                                          IllegalValueException, 
                                          DicomException {
        // Same mask as above, so context IDs above 127 are not passed on as negative.
        sendInPresentationContext(pcID & 0xFF, command, data);
    }

    /**
     * Sends a command and an optional data set in the given presentation
     * context. The command is written in implicit little endian, the data set
     * in the transfer syntax accepted for that presentation context.
     * 
     * @param pcID int specifies presentation context to be used
     * @param command DicomObject the DICOM object representing the command.
     * @param data DicomObject the data to be sent, may be null.
     * @exception IOException on write errors.
     * @exception IllegalValueException if the presentation context is unknown
     * or not accepted.
     * @exception DicomException on encoding errors.
     */
    public void sendInPresentationContext(int pcID, DicomObject command,
                                          DicomObject data)
                                   throws IOException, 
                                          IllegalValueException, 
                                          DicomException {
        // Holds the index of the matching acknowledge entry, not the ID; if the ID appears more
        // than once, the last index wins.
        int pcToBeUsed = -1;

        for (int j = 0; j < acknowledge.getPresentationContexts(); j++) {
            if (pcID == acknowledge.getID(j)) {
                pcToBeUsed = j;
            }
        }

        if (pcToBeUsed == -1) {
            throw new IllegalValueException("presentation context with specified id not present in Acknowledge");
        }

        if (acknowledge.getResult(pcToBeUsed) != Acknowledge.ACCEPTANCE) {
            throw new IllegalValueException("not an accepted presentation context");
        }

        UIDEntry transferSyntax = acknowledge.getTransferSyntax(pcToBeUsed);

        if (transferSyntax == null) {
            log.debug("transfer syntax null");
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The last argument 0x01 marks these PDVs as command fragments; the command stream is
        // finished and closed before the data stream is opened.
        PDataTFOutputStream cos = new PDataTFOutputStream(outputStream,
                                                          maxPduSize, pcID,
                                                          (byte) 0x01);

        // Commands always use implicit VR little endian, and only here does sequenceUndefLen
        // choose how sequences are encoded.
        command.write(cos, false, TransferSyntax.ImplicitVRLittleEndian, sequenceUndefLen);
        cos.close();

        if (data != null) {
            // The control byte 0 marks these PDVs as data set fragments in the same presentation
            // context as the command.
            PDataTFOutputStream dos = new PDataTFOutputStream(outputStream,
                                                              maxPduSize, pcID,
                                                              (byte) 0);

            // The data set uses the transfer syntax accepted for this context and always writes
            // sequences with undefined length.
            data.write(dos, false, transferSyntax.getConstant(), true);
            dos.close();
        }
    }

    private void writePdvFragments(byte[] buffer, int startOffset,
                                   int restLength, byte messageHeader,
                                   byte messageControlHeader)
                            throws IOException {
        int alreadyWritten = startOffset; // offset in buffer to write to outputstream - start from 'startOffset'
        BufferedOutputStream bufos = new BufferedOutputStream(outputStream, 8192);
        DataOutputStream output = new DataOutputStream(bufos);
        int maxFragmentSize;

        if (maxPduSize != 0) {
            maxFragmentSize = maxPduSize - 6;
        } else {
            maxFragmentSize = restLength;
        }

        while (restLength > maxFragmentSize) { // write fragments with more to come - are put in PDVs
            output.writeByte(0x04);
            output.writeByte(0x00);
            output.writeInt(maxPduSize);
            output.writeInt(maxPduSize - 4);
            output.writeByte(messageHeader);
            output.writeByte(messageControlHeader);
            output.write(buffer, alreadyWritten, maxFragmentSize);
            alreadyWritten += maxFragmentSize;
            restLength -= maxFragmentSize;
        }

        // write last fragment in buffer - this is put in last PDV
        output.writeByte(0x04);
        output.writeByte(0x00);
        output.writeInt(restLength + 6); // restbytes + header
        output.writeInt(restLength + 2); // restbytes + PDV header
        output.writeByte(messageHeader);
        output.writeByte(messageControlHeader + 2);
        output.write(buffer, alreadyWritten, restLength);
        bufos.flush();
    }

    /**
     * The byte is pushed back, so the stream is unchanged afterwards; an unknown type byte also
     * stays in the stream when IllegalValueException is thrown, and end of stream gives
     * IOException.
     */
    public int peek() throws IOException, IllegalValueException {
        int n;

        if ((n = pushbackInputStream.read()) != -1) { // -1 if EOF
            pushbackInputStream.unread(n);

            if (n == 0x01) {
                return ASSOCIATE_REQUEST;
            } else if (n == 0x02) {
                return ASSOCIATE_ACKNOWLEDGE;
            } else if (n == 0x03) {
                return ASSOCIATE_REJECT;
            } else if (n == 0x04) {
                return PDATA_PDU;
            } else if (n == 0x05) {
                return RELEASE_REQUEST;
            } else if (n == 0x06) {
                return RELEASE_RESPONSE;
            } else if (n == 0x07) {
                return ABORT;
            }
        } else {
            throw new IOException("end of stream reached");
        }

        throw new IllegalValueException("Unexpected byte read: " + n);
    }

    /**
     * Reads whole P-DATA-TF PDUs and appends each PDV payload to the command or data buffer. The
     * next PDU must be type 0x04, otherwise it throws, so callers expecting a release or abort
     * should peek first. After each PDU it returns if a command is complete, and otherwise keeps
     * going until a data set is complete.
     */
    private int readPdvItems() throws IOException, IllegalValueException {
        //  PDU-type   -       PDU-length       -  PDV-Item-Length      -    PCID   -    Messageheader   -    filldata messages
        // *   1          1          4                  4                    1              1                             n
        // *   0x04      0x00    n-byteswritten        n-bytes              N1             0x01/00                        filldata
        // *   0x04      0x00  n-byteswritten            n-bytes              N1             0x01/00                        filldata
        // *                      .                         .                 ..                ..                                                  .
        // *   0x04      0x00  n-byteswritten            n-bytes              N1             0x01/00                        filldata
        // *                      .                         .                 ..                ..                                                   .
        // *   0x04      0x00  n-byteswritten            n-bytes              N1             0x03/02                        filldata
        DataInputStream dis = new DataInputStream(pushbackInputStream);
        DataOutputStream dos = new DataOutputStream(outputStream);
        int remainingNumberOfBytesInPdu = 0;
        int currentMessageHeader;

        do {
            int first = pushbackInputStream.read();

            log.debug("incoming PDU");
            log.debug("PDU type: "+first);

            if (first != 0x04) {
                throw new IllegalValueException("first byte of PDATA-PDU not 0x04 but '" + first + "'");
            } else {
                dis.read(); // hope we read a 0
                // The PDU length counts the bytes after the 6-byte PDU header; each item below
                // uses up its own length plus its 4-byte length field.
                remainingNumberOfBytesInPdu = dis.readInt();
                log.debug("PDU length: " + remainingNumberOfBytesInPdu);
            }

            while (remainingNumberOfBytesInPdu > 0) {
                int PDVItemLength = dis.readInt();

                log.debug("item length: " + PDVItemLength);

                // An item must hold at least the context ID and header bytes (2) and fit in what
                // remains after its length field; with 100 bytes remaining, 96 is accepted and 97
                // is rejected.
                if ((PDVItemLength < 2) ||
                        (PDVItemLength > (remainingNumberOfBytesInPdu - 4))) {
                    throw new IllegalValueException("illegal PDV item length: " + PDVItemLength);
                }

                // read first PDV-item
                remainingNumberOfBytesInPdu -= (PDVItemLength + 4);
                // After the subtraction above, a 100-byte PDU with one 96-byte item has 0 left,
                // which ends the inner loop after this item.
                currentPresentationContextId = dis.readUnsignedByte();
                log.debug("presentation context id: " + 
                                 currentPresentationContextId);
                currentMessageHeader = dis.readByte();
                log.debug("header value: " + currentMessageHeader);

                // Bit 0 of the header selects command (1) or data (0), bit 1 marks the last
                // fragment; the payload is the item length minus the context ID and header bytes.
                if (currentMessageHeader == 0x00) { // PDV encodes data, more fragments to come
                    readPdvData(dis, dataBuffer, PDVItemLength - 2);
                } else if (currentMessageHeader == 0x01) { // PDV encodes command, more fragments to come
                    readPdvData(dis, commandBuffer, PDVItemLength - 2);
                } else if (currentMessageHeader == 0x02) { // PDV encodes data, no more fragments to come
                    readPdvData(dis, dataBuffer, PDVItemLength - 2);
                    dataComplete = true;
                } else if (currentMessageHeader == 0x03) { // PDV encodes command, no more fragments to come
                    readPdvData(dis, commandBuffer, PDVItemLength - 2);
                    commandComplete = true;
                } else {
                    throw new IllegalValueException("illegal value for header of PDV item");
                }
            } // while(remainingNumberOfBytesInPdu > 0)

            // This is checked only after a whole PDU. Command completion takes priority, so a PDU
            // carrying both last fragments returns the command and leaves dataComplete set for
            // receiveData.
            if (commandComplete) {
                return COMMAND_PDV_TYPE;
            }
        } while (!dataComplete);

        return DATA_PDV_TYPE;
    }

    /**
     * Copies exactly length bytes in chunks of at most 8192, so the temporary array stays bounded;
     * readFully throws EOFException if the stream ends early, and length 0 copies nothing.
     */
    private static void readPdvData(DataInputStream dis,
                                    ByteArrayOutputStream target, int length)
                             throws IOException {
        byte[] chunk = new byte[Math.min(length, 8192)];

        while (length > 0) {
            int n = Math.min(length, chunk.length);
            dis.readFully(chunk, 0, n);
            target.write(chunk, 0, n);
            length -= n;
        }
    }

    /**
     * Returns 0 until a PDV item has been read.
     */
    public int getCurrentPresentationContext() {
        return currentPresentationContextId;
    }

    /**
     * Maps the current context ID to the abstract syntax from the stored request, so it needs a
     * negotiated request and throws when the ID is absent.
     */
    public UIDEntry getCurrentAbstractSyntax()
                                      throws IllegalValueException {
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            if (currentPresentationContextId == request.getID(i)) {
                return request.getAbstractSyntax(i);
            }
        }

        throw new IllegalValueException("no abstract syntax in request found for received presentation context id: " +
                                        currentPresentationContextId);
    }

    /**
     * On the accepting side this must come before sendAssociateResponse; it stores the request and
     * its max PDU size for later sends.
     */
    public Request receiveAssociateRequest()
                                    throws IOException, UnknownUIDException, 
                                           IllegalValueException {
        associateRequestPdu = new AssociationRequest();
        associateRequestPdu.read(pushbackInputStream);
        maxPduSize = associateRequestPdu.getRequest().getMaxPduSize();
        request = associateRequestPdu.getRequest();

        return request;
    }

    public Response receiveAssociateResponse()
                                      throws IOException, UnknownUIDException, 
                                             IllegalValueException {
        // The type byte is read and pushed back so that the chosen parser reads the complete PDU.
        int first = pushbackInputStream.read();

        pushbackInputStream.unread(first);

        if (first == 0x02) { // PDU type for associate acknowledge
            associateAcknowledgePdu = new AcknowledgeCodec();
            associateAcknowledgePdu.readFrom(pushbackInputStream);
            // The max PDU size and the acknowledge are kept for sends and for transfer syntax
            // lookups on receive.
            maxPduSize = associateAcknowledgePdu.getAcknowledge()
                                                .getMaxPduSize();
            responseItems = associateAcknowledgePdu.getPresentationContexts();
            acknowledge = associateAcknowledgePdu.getAcknowledge();
            return associateAcknowledgePdu.getAcknowledge();
        } else if (first == 0x03) { // PDU type for associate reject
            RejectPdu rejectIndicationPdu = new RejectPdu();
            rejectIndicationPdu.read(pushbackInputStream);

            return rejectIndicationPdu.toReject();
        } else if (first == 0x07) { // PDU type for abort
            AbortPdu associateAbortPdu = new AbortPdu();
            associateAbortPdu.read(pushbackInputStream);

            return associateAbortPdu.toAbort();
        } else {
            // Any other type byte throws, and that byte remains in the stream.
            throw new IllegalValueException("first byte of PDATA-PDU not 0x04 but '" + first + "'");
        }
    }

    public void sendAssociateRequest(Request associateRequest)
                              throws IOException, IllegalValueException {
        // The request is kept because send by SOP class searches its presentation contexts.
        request = associateRequest;
        // set implementation version name and class uid before sending
        request.setImplementationClassUID(implclassuid);
        request.setImplementationVersionName(implversionname);
        associateRequestPdu = new AssociationRequest(request);

        // The whole PDU is encoded into memory first, so an encoding exception writes nothing to
        // the output stream.
        ByteArrayOutputStream pduData = new ByteArrayOutputStream();
        DataOutputStream outstream = new DataOutputStream(pduData);

        associateRequestPdu.write(outstream);
        outputStream.write(pduData.toByteArray());
    }

    public void sendReleaseRequest()
                            throws IOException, IllegalValueException {
        DataOutputStream dos = new DataOutputStream(outputStream);
        // A release request has the same 10-byte layout as the release response, with type 0x05.
        outputStream.write(0x05);
        outputStream.write(0x00);
        dos.writeInt(4);
        dos.writeInt(0);
    }

    public void receiveReleaseRequest()
                               throws IOException, IllegalValueException {
        // After the type check, the reserved byte, the length field and the four reserved bytes
        // are skipped without checking, so exactly 10 bytes are used up.
        DataInputStream dis = new DataInputStream(pushbackInputStream);
        int first = pushbackInputStream.read();

        if (first != 0x05) {
            throw new IllegalValueException("wrong first byte for expected Release Request: " +
                                            first);
        }

        pushbackInputStream.read();
        dis.readInt();
        dis.readInt();
    }

    public void receiveReleaseResponse()
                                throws IOException, IllegalValueException {
        // Uses up exactly 10 bytes the same way as receiveReleaseRequest, but expects type 0x06.
        DataInputStream dis = new DataInputStream(pushbackInputStream);
        int first = pushbackInputStream.read();

        if (first != 0x06) {
            throw new IllegalValueException("wrong first byte for expected Release Response: " +
                                            first);
        }

        pushbackInputStream.read();
        dis.readInt();
        dis.readInt();
    }

    public void sendAbort(int source, int reason) throws IOException {
        // The source and reason are passed to AbortPdu unchanged, without checking their range.
        new AbortPdu(source, reason).write(outputStream);
    }

    public Abort receiveAbort()
                       throws IllegalValueException, IOException {
        // The caller should already know, for example from peek returning ABORT, that an abort PDU
        // is next in the stream.
        AbortPdu abort = new AbortPdu();
        abort.read(pushbackInputStream);

        return abort.toAbort();
    }
}
