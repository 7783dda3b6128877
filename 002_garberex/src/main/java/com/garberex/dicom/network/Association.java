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
import com.garberex.tool.RByteArrayOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.List;

/**
This class is used to setup and manage an association for network
communication and is used as well by the Service Users (SCU) as well
as the Service Providers (SCP).

The Association class provides operations for sending an associate
request, receiving an associate request, sending an associate response
(accept, reject or abort), receiving an associate response,
sending release request, receiving release request, sending release
response, sending abort, receiving abort, sending command and data,
receiving command and data. Furthermore some useful operations are
supplied like: peeking for the type of next incoming pdu, getting the
ID of the presentation context to which the most recently received
data belongs to (useful for retrieving its corresponding abstract
syntax), among others.

Commands and data sets are written through PDU output streams that
wrap the DICOM PDU headers, so that the actual writing can be done
by the write method of DicomObject.
*/
public class Association {

    // types of received pdvs
    private static final int COMMANDSET_RECEIVED = 8;

    /**
     * Returned only by receive(). The values stay apart from the public peek() codes 10 to 16.
     */
    private static final int DATASET_RECEIVED = 9;

    // return types for peek
    public static final int PDATA_PDU = 10;
    public static final int RELEASE_REQUEST = 11;
    public static final int ABORT = 12;
    public static final int RELEASE_RESPONSE = 13;
    public static final int ASSOCIATE_REQUEST = 14;
    public static final int ASSOCIATE_ACKNOWLEDGE = 15;
    public static final int ASSOCIATE_REJECT = 16;

    /**
     * Static, so setImplementationClassUID() on any instance changes the UID that every
     * Association puts in its later associate requests.
     */
    static String implclassuid = "1.2.826.0.1.3680043.2.60.0.1";

    static String implversionname = Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME;

    private String calledtitle;

    private String callingtitle;

    private InputStream in;

    private OutputStream out;

    private PushbackInputStream pbin;

    // temporary byte buffers
    private ByteArrayOutputStream commandout;

    private ByteArrayOutputStream dataout;

    private AssociateRequestPdu arqpdu;

    private Request request;

    /**
     * Stays 0 until an associate request or acknowledge has been received. The fragmenting
     * send(byte[], ...) treats 0 as "send everything as one PDV".
     */
    private int maxpdusizepeer;

    /** The last received or sent AssociateAcknowledge PDU. */
    private AssociateAcknowledgePdu ackpdu;

    /** The negotiated Acknowledge. */
    private Acknowledge acknowledge;

    /** The current Presentation Context Response items of the last
     * received or sent Associate Accept Pdu. */
    private List<PresentationContextResponseItem> pcritems;

    /** status of receive process. These flags are set by receive()
     * and reset by receiveCommandAsByteArray or receiveDataAsByteArray.*/
    private boolean LAST_COMMAND = false;

    /**
     * A single receive() call can set both flags when one PDU ends a command and a data set. The
     * flag that is not reported stays set, so the matching receive...AsByteArray() call hands out
     * the buffered bytes without reading the stream.
     */
    private boolean LAST_DATA = false;

    /** The most recent pc value as received in PDV header for any data
     * (command set or data set)
     *
     * this value is set and updated by receive()
     * getCurrentPresentationContext() returns this value
     * this value is used in call to getCurrentAbstractSyntax()*/
    private int pcnumber;

    /** Indicates whether sequence attributes of the command set should be
     * written with undefined length. */
    private boolean sequenceUndefLen = true;

    protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(Association.class);

    public Association(InputStream in, OutputStream out) {
		this.in = in;
		
		this.out = out;
		
		// Every read goes through pbin, never through in directly. That way a byte pushed back by
		// peek() or receiveAssociateResponse() is seen by the next read.
		this.pbin = new PushbackInputStream(in);
		
		this.commandout = new ByteArrayOutputStream();
		
		this.dataout = new ByteArrayOutputStream();
    }

    /**
     * Set the implementation version name.
     *
     * @param version   the version name to use.
     */
    public void setImplementationVersionName(String version) {
        // Writes the static field, so the change applies to all instances.
        implversionname = version;
    }

    /**
     * Get the implementation version name
     *
     * @return  the version name used.
     */
    public String getImplementationVersionName() {
        return implversionname;
    }

    /**
     * Set the implementation class UID.
     *
     * @param uid   the Implementation Class UID to use.
     */
    public void setImplementationClassUID(String uid) {
        implclassuid = uid;
    }

    /**
     * Get the implementation class UID
     *
     * @return  the Implementation Class UID used.
     */
    public String getImplementationClassUID() {
        return implclassuid;
    }

    /**
     * Indicates whether sequence attributes of the command set should be
     * written with undefined length.<br>
     * The default is <code>true</code>.
     *
     * @param sequndeflen   whether sequence attributes should be sent with
     * undefined length.
     */
    public void setSequenceUndefLen(boolean sequndeflen) {
        sequenceUndefLen = sequndeflen;
    }

    /**
     * Test whether sequence attributes are sent with undefined length.
     *
     * @return  whether sequence attributes are sent with
     * undefined length.
     *
     * @see #setSequenceUndefLen
     */
    public boolean isSequenceUndefLen() {
        return sequenceUndefLen;
    }

    /**
     * Wait for receiving a DICOM command on the input stream.
     * The command can be received in one or more PDV items.
     * Assemble these into a byte array and
     * read the command set from this byte array into a DicomObject which
     * is returned as a result.
     *
     * @return A DicomObject instance holding all the elements of the command set only
     *
     * @throws IOException
     * If some IO error occurred.
     * @throws IllegalValueException
     * This exception is thown when error occur in reading process.
     * @throws DicomException
     * If a DICOM specific error occurs.
     * @throws UnknownUIDException
     * Exception signalling unknown UID-s.
     */
    public DicomObject receiveCommand() throws IOException, IllegalValueException, DicomException, UnknownUIDException {
		byte[] buf = receiveCommandAsByteArray();
		// Null means receive() ended on a data set. That data stays in dataout with LAST_DATA set.
		if (buf != null) {
		    DicomObject commandset = new DicomObject();
		    
		    // command sets are always implicit VR little endian
		    commandset.read(new ByteArrayInputStream(buf), 8193, true);
		    
		    buf = null;
		    
		    return commandset;
		}
		
		return null;
    }

    public byte[] receiveCommandAsByteArray() throws IOException, IllegalValueException {
		
    	byte[] buf = null;
    	
    	// A command completed during an earlier receive() call, for example one made for data, is
    	// returned without touching the stream.
    	if (LAST_COMMAND) {
		
			buf = commandout.toByteArray();
		
			commandout.reset();
		
			LAST_COMMAND = false;
	
		    return buf;
		}
		
		// If receive() ends on data instead, null is returned and the data waits for
		// receiveDataAsByteArray().
		if (receive() == COMMANDSET_RECEIVED) {
		    
		    buf = commandout.toByteArray();
		    
		    commandout.reset();
		    
		    LAST_COMMAND = false;
		    
		    return buf;
		}
		return null;
    }

    /**
     * Wait for receiving Data on the input stream.
     * Reads the data from the stream into a ByteArray. This byte array
     * is read into a DicomObject which is returned as a result.
     *
     * @return A DicomObject instance holding all the elements of the dataset
     *
     * @throws IOException
     * If some IO error occured.
     * @throws IllegalValueException
     * This exception is thrown when error occurs in reading process.
     * @throws DicomException
     * If error occurs in algorithm of processing dicom objects.
     * @throws UnknownUIDException
     * Exception signalling unknown UID-s.
     */
    public DicomObject receiveData() throws IOException, IllegalValueException, DicomException, UnknownUIDException {
		byte[] buf = receiveDataAsByteArray();
		
		// implicit VR little endian unless the presentation context says otherwise
		int ts = 8193;
		
		// Must be read after receiveDataAsByteArray(), because receive() updates pcnumber. It
		// holds the ID of the last PDV read.
		int currentpc = getCurrentPresentationContext();
		
		log.debug("current presentation context: " + currentpc);
		
		// --- 1. try to find current transfer syntax
		try {
		    
		    if (acknowledge != null) {
				// No early exit, so if IDs repeat the last matching entry wins. With no match, ts
				// keeps 8193.
				for (int i = 0; i < acknowledge.getPresentationContexts(); i++) {
				    if (currentpc == acknowledge.getID(i)) {
						ts = acknowledge.getTransferSyntax(i).getConstant();
				    }
				}
		    }
		    
		    log.debug("current transfer syntax: " + TransferSyntax.getUIDEntry(ts).getName());
		    
		} catch (Throwable e) {
		    
		    // Any failure, including a transfer syntax that cannot be looked up, is only logged.
		    // The data set is then parsed with whatever ts holds.
		    log.warn("could not derive transfer syntax from current pc " + currentpc + ", trying with ImplicitLittleEndian");
		    
		    log.error("", e);
		}
		// --- 2. get dataset
		if (buf != null) {
		    
		    DicomObject dataset = new DicomObject();
		    
		    dataset.read(new ByteArrayInputStream(buf), ts, true);
		    
		    buf = null;
		    
		    return dataset;
		}
		
		return null;
    }

    public byte[] receiveDataAsByteArray() throws IOException, IllegalValueException {
    	
		byte[] buf = null;
	
		if (LAST_DATA) {
		    
		    buf = dataout.toByteArray();
		    
		    dataout.reset();
		    
		    LAST_DATA = false;
		    
		    return buf;
		}
	
		// If receive() ends on a command instead, null is returned and the command stays buffered
		// with LAST_COMMAND set.
		if (receive() == DATASET_RECEIVED) {
		
			 buf = dataout.toByteArray();
			    
			 dataout.reset();
			    
			 LAST_DATA = false;
		    return buf;
		}
		return null;
    }

    /**
     * Send the association associate response.
     * Depending on the type of the response an Abort, a Reject or an
     * Accept pdu is written.
     *
     * @param response  The association response.
     *
     * @throws IOException
     * If some IO error occured.
     * @throws IllegalValueException
     * This exception is thown when error occur in reading process.
     */
    public void sendAssociateResponse(Response response) throws IOException, IllegalValueException {
		if (response instanceof Abort) {
		    Abort abort = (Abort) response;
		    AbortPdu abortpdu = new AbortPdu(abort.getSource(), abort.getReason());
		    
		    abortpdu.write(out);
		} else if (response instanceof Reject) {
		    Reject reject = (Reject) response;
		    AssociateRejectPdu arjpdu = new AssociateRejectPdu(reject.getResult(), reject.getSource(), reject.getReason());
		    arjpdu.write(out);
		} else if (response instanceof Acknowledge) {
		    // Kept so that later sends and receiveData() can look up the accepted contexts and
		    // their transfer syntaxes.
		    acknowledge = (Acknowledge) response;
		    ackpdu = new AssociateAcknowledgePdu(acknowledge);
		    ackpdu.write(out);
		    pcritems = ackpdu.getPresentationContextResponseItems();
		}
    }

    public void sendReleaseResponse() throws IOException, IllegalValueException {
		DataOutputStream dout = new DataOutputStream(out);
		// A release response is 10 bytes: type 6, one reserved byte, a length of 4, then 4
		// reserved bytes. Nothing is flushed here.
		out.write(6);
		out.write(0); // reserved
		dout.writeInt(4); // PDU-length
		dout.writeInt(0); // reserved
    }

    /**
     * Send DICOM command and an optional dataset on the outputstream
     * The accepted presentation context for sending the dimse is
     * selected by specifying the abstract syntax.
     * The presentation context with this abstract syntax is retrieved
     * from the Request. The ID of this presentation context is used
     * when sending the dimse/dataset.
     *
     * @param abstractsyntaxuid                 ID of abstract syntax of presentation context to be used
     * @param commandset                        DicomObject having all the data for command sets
     * @param dataset                           If any data element, this is given as a DicomObject
     *
     * @throws IOException                      If some IO error occured.
     * @throws IllegalValueException            When DICOM format is wrong.
     * @throws DicomException                   If a DICOM specific error occurs.
     */
    public void send(int abstractsyntaxuid, DicomObject commandset, DicomObject dataset) throws IOException, IllegalValueException, DicomException {
		// get presentation context id for abstractsyntaxuid from
		// request/acknowledge
		
		// -1 means no presentation context found
		int pcnumber = -1;
		// check if supplied abstractsyntaxuid is meta sop class (4)
		// or sop class (1)
		UIDEntry absentry = UID.getUIDEntry(abstractsyntaxuid);
		// Checked before searching, so a UID that is neither a SOP Class nor a Meta SOP Class is
		// rejected even if the request proposes it.
		if (absentry.getType() != 4 && absentry.getType() != 1) {
		    throw new IllegalValueException("first argument should be Meta SOP Class or SOP Class");
		}
		search:
		for (int i = 0; i < request.getPresentationContexts(); i++) {
		    absentry = request.getAbstractSyntax(i);
		    if (absentry.getConstant() == abstractsyntaxuid) {
				// get ID corresponding to abstractsyntaxuid
				pcnumber = request.getID(i);
				// stop searching once the presentation context is accepted
				for (int j = 0; j < acknowledge.getPresentationContexts(); j++) {
				    int pcid = acknowledge.getID(j);
				    if ((pcid == pcnumber) && (acknowledge.getResult(j) == 0)) {
				    	break search;
				    }
				}
		    }
		}
		// Reached only when the request proposes no context with this abstract syntax at all.
		if (pcnumber == -1) {
		    throw new IllegalValueException("no accepted presentation context with specified abstract syntax");
		}
		
		sendInPresentationContext(pcnumber, commandset, dataset);
    }

    public void send(byte pcid, DicomObject commandset, DicomObject dataset) throws IOException, IllegalValueException, DicomException {
    	sendInPresentationContext((int) pcid, commandset, dataset);
    }

    public void sendInPresentationContext(byte pcid, DicomObject commandset, DicomObject dataset) throws IOException, IllegalValueException, DicomException {
    	sendInPresentationContext((int) pcid, commandset, dataset);
    }

    public void sendInPresentationContext(int pcid, DicomObject commandset, DicomObject dataset) throws IOException, IllegalValueException, DicomException {
		
    	int index = -1;
		
    	// No early exit, so the last entry with this ID is the one checked.
    	for (int i = 0; i < acknowledge.getPresentationContexts(); i++) {
		    if (pcid == acknowledge.getID(i)) {
		    	index = i;
		    }
		}
	
		if (index == -1) {
		    throw new IllegalValueException("presentation context with specified id not present in Acknowledge");
		}
		
		if (acknowledge.getResult(index) != 0) {
		    throw new IllegalValueException("not an accepted presentation context");
		}
	
		// find transfer syntax for this presentation context
		UIDEntry transfersyntax = acknowledge.getTransferSyntax(index);
		if (transfersyntax == null) {
		    log.debug("transfer syntax null");
		}
	
		new ByteArrayOutputStream();
		new RByteArrayOutputStream();
		// command set in implicit VR little endian
		PduOutputStream pduout = new PduOutputStream(out, maxpdusizepeer, pcid, (byte) 1);
		// sequenceUndefLen affects only the command set. The data set write always passes true.
		commandset.write(pduout, false, 8193, sequenceUndefLen);
		pduout.close();
		
		// if required, also write dataset
		if (dataset != null) {
			pduout = new PduOutputStream(out, maxpdusizepeer, pcid, (byte) 0);
			// The data set is encoded in the transfer syntax accepted for this context, unlike the
			// command set, which is always 8193.
			dataset.write(pduout, false, transfersyntax.getConstant(), true);				    
			pduout.close();
		}
    }

    /**
     * Private function that sends a buffer as a sequence of P-DATA-TF pdus,
     * each holding one PDV item. The last PDV item is marked as last fragment.
     *
     * @param buffer    byte array to be sent
     * @param offset    offset in the buffer
     * @param length    length of the data to be sent
     * @param pcnumber  presentation context id
     * @param type      message control header of the PDV items
     *
     * @exception IOException
     */
    private void send(byte[] buffer, int offset, int length, byte pcnumber, byte type) throws IOException {
		// index of the byte array
		int pointer = offset;
		// remaining length of a byte array
		int remain = length;
		// maximum length of a fragment
		int increase;
		// I/O stream variables
		BufferedOutputStream bufout = new BufferedOutputStream(out, 8192);
		DataOutputStream d = new DataOutputStream(bufout);
		
		// Example: with maxpdusizepeer 16384, each full PDU carries 16378 data bytes, because 6
		// bytes of the PDU length go to the item length field, the context ID and the header byte.
		if (maxpdusizepeer != 0) {
		    increase = maxpdusizepeer - 6; // 6 = adaption for header
		} else {
		    increase = remain; // leave as one pdv
		}
		// Strictly greater, so data that exactly fills one fragment goes out as the single last
		// PDU.
		while (remain > increase) {
		    d.writeByte(4);
		    d.writeByte(0x00); // reserved
		    d.writeInt(maxpdusizepeer);
		    // The item length counts the context ID and header byte plus the data: 16378 + 2 =
		    // 16384 - 4.
		    d.writeInt(maxpdusizepeer - 4);
		    d.writeByte(pcnumber);
		    d.writeByte(type);
		    d.write(buffer, pointer, increase);
		    pointer += increase;
		    remain -= increase;
		}
		// Send the last stream
		d.writeByte(4);
		d.writeByte(0x00); // reserved
		// Example: 100 remaining bytes give a PDU length of 106 and an item length of 102.
		d.writeInt(remain + 6);
		d.writeInt(remain + 2);
		d.writeByte(pcnumber);
		// Sets the last-fragment bit, turning 0 into 2 and 1 into 3, matching the header values
		// handled in receive().
		d.writeByte(type + 2);
		d.write(buffer, pointer, remain);
		bufout.flush();
    }

    /**
     * Peek at the next pdu to be received.
     * Covers all cases of possible incoming pdu
     * (command sent, release request, etc..)
     *
     * @return  the pdu type.
     *
     * @throws IOException
     * If some IO error occured.
     * @throws IllegalValueException
     * If a parse error occurs while reading the stream.
     */
    public int peek() throws IOException, IllegalValueException {		
		// The byte is read and pushed back, so the stream is unchanged and the next receive or
		// read call still sees the PDU type.
		int b = pbin.read();
		if (b == -1) {
			throw new IOException("end of stream reached");
		}
		
		pbin.unread(b);
		
		if (b == 0x01) {
		    return ASSOCIATE_REQUEST;
		} else if (b == 0x02) {
		    return ASSOCIATE_ACKNOWLEDGE;
		} else if (b == 0x03) {
		    return ASSOCIATE_REJECT;
		} else if (b == 0x04) {
		    return PDATA_PDU;
		} else if (b == 0x05) {
		    return RELEASE_REQUEST;
		} else if (b == 0x06) {
		    return RELEASE_RESPONSE;
		} else if (b == 0x07) {
		    return ABORT;
		} else {
			throw new IllegalValueException("Unexpected byte read: "+ b);
		}
   }

    /**
     * Receive any incoming pdvs.
     * pdvs can be command or data sets or a mixed of both
     * if there is more than one
     *
     * @return  value indicating when respective pdv is received.
     * It is one of COMMANDSET_RECEIVED or DATASET_RECEIVED.
     *
     * @throws IOException
     * If some IO error occured.
     * @throws IllegalValueException
     * If a parse error occurs while reading the stream.
     */
    private int receive() throws IOException, IllegalValueException {
    	DataInputStream d = new DataInputStream(pbin);
		DataOutputStream dout = new DataOutputStream(out);
		int pdutype = 4; // P-DATA-TF
		
		do {
		    
		    // -- 1. Check PDU type
		    int b = pbin.read();
		    
		    log.debug("incoming PDU");
		    log.debug("PDU type: " + b);
		    
		    if (b != pdutype) {
		    	throw new IllegalValueException("first byte of PDATA-PDU not 0x04 but '" + b + "'");
		    }
		    
		    // -- 2. Read pdu length (4 bytes)
		    d.read(); // reserved
		    
		    // The PDU length excludes the 6 bytes read so far: the type byte, the reserved byte
		    // and this length field.
		    int remain = d.readInt();
		    
		    log.debug("PDU length: " + remain);
		    
		    // One PDU may hold several PDVs, possibly mixing command and data fragments and
		    // different context IDs.
		    while (remain > 0) {
		    	
				int itemlength = d.readInt();
				log.debug("item length: " + itemlength);
				
				// Each PDV takes its 4-byte length field plus itemlength bytes, and the item must
				// at least hold the context ID and header byte. Example: a PDU length of 100 with
				// one PDV allows an itemlength of up to 96, which leaves remain at 0.
				if (itemlength < 2 || itemlength > remain - 4) {
					throw new IllegalValueException("illegal length of PDV item: " + itemlength);
				}
				
				int pdvlength = itemlength - 2;
			
				remain = remain - itemlength - 4;
				
				// Overwritten for every PDV, so after receive() it reflects the last PDV read, not
				// necessarily the fragment that completed the message.
				pcnumber = d.readUnsignedByte();
				log.debug("presentation context id: " + pcnumber);
				
				byte header = d.readByte();
				log.debug("header value: " + header);
				
				// read pdv value
				switch (header) {
				    case 0:	// data fragment
										readPdvValue(d, dataout, pdvlength);
										break;
				    case 1:	// command fragment
										readPdvValue(d, commandout, pdvlength);
										break;
				    case 2:	// last data fragment
				    					readPdvValue(d, dataout, pdvlength);
										LAST_DATA = true;
										break;
				    case 3:	// last command fragment
				    					readPdvValue(d, commandout, pdvlength);
										LAST_COMMAND = true;
										break;
				    default:
				    throw new IllegalValueException("illegal value for header of PDV item");
				}
		    }
		} while (!LAST_COMMAND && !LAST_DATA);
	
		if (LAST_COMMAND) {
		    return COMMANDSET_RECEIVED;
		}
		
		return DATASET_RECEIVED;
    }

    private void readPdvValue(DataInputStream d, OutputStream target, int length) throws IOException {
		// The buffer is capped at 8192, so a large PDV length does not allocate its full size at
		// once. A zero length reads nothing.
		byte[] chunk = new byte[Math.min(length, 8192)];
		int left = length;
		while (left > 0) {
		    int n = Math.min(left, chunk.length);
		    // readFully blocks until n bytes arrive, or throws EOFException if the stream ends
		    // first.
		    d.readFully(chunk, 0, n);
		    target.write(chunk, 0, n);
		    left -= n;
		}
    }

    /**
     * Returns the presentation context id from which the most recently
     * received command or data (as indicated by a call to receive())
     * originated. This information is used for derivating the
     * abstract syntax of received commands or data.
     *
     * @return  the presentation context ID.
     */
    public int getCurrentPresentationContext() {
		return pcnumber;
    }

    /** Returns the abstract syntax in the request of the presentation
     * context of the most recently received pdv.*/
    public UIDEntry getCurrentAbstractSyntax() throws IllegalValueException {
		// find presentation context ID
		for (int i = 0; i < request.getPresentationContexts(); i++) {
		    // The first request entry with the ID wins.
		    if (pcnumber == request.getID(i)) {
		    	return request.getAbstractSyntax(i);
		    }
		}
		
		throw new IllegalValueException("no abstract syntax in request found for received presentation context id: " + pcnumber);
    }

    /**
     * Receive the associate request.
     *
     * As a side effect of this method it sets the local variables
     *  int maxpdusizepeer  the received maxsize
     */
    public Request receiveAssociateRequest() throws IOException, UnknownUIDException, IllegalValueException {
		
    	arqpdu = new AssociateRequestPdu();
		arqpdu.read(pbin);
		
		// A value of 0 from the peer leaves send(byte[], ...) writing unfragmented PDVs.
		maxpdusizepeer = arqpdu.getRequest().getMaxPduSize();
		request = arqpdu.getRequest();
		
		return request;
    }

    /**
     * Receive the association response.
     * The response that can be received here will be either associate
     * accept, associate reject or abort.
     *
     * @return  the return is either an Acknowledge, a Reject or an Abort
     *
     * @throws IOException
     * If an IO error occured.
     * @throws UnknownUIDException
     * An error when dealing with invalid UIDs.
     * @throws IllegalValueException
     * This exception is thrown when DICOM format is wrong.
     */
    public Response receiveAssociateResponse() throws IOException, UnknownUIDException, IllegalValueException {
		// check PDU type
		int b = pbin.read();
		// Pushed back so that the PDU's own read() starts at the type byte.
		pbin.unread(b);
		if (b == 0x02) {
		    ackpdu = new AssociateAcknowledgePdu();
		    ackpdu.read(pbin);
		    maxpdusizepeer = ackpdu.getAcknowledge().getMaxPduSize();
		    pcritems = ackpdu.getPresentationContextResponseItems();
		    acknowledge = ackpdu.getAcknowledge();
		    return ackpdu.getAcknowledge();
		    
		} else if (b == 0x03) {
		    AssociateRejectPdu rejpdu = new AssociateRejectPdu();
		    rejpdu.read(pbin);
		    return rejpdu.getReject();
		} else if (b == 0x07) {
		    AbortPdu abortpdu = new AbortPdu();
		    abortpdu.read(pbin);
		    return abortpdu.getAbort();
		} else {
		    throw new IllegalValueException("first byte of PDATA-PDU not 0x04 but '" + b + "'");
		}
    }

    public void sendAssociateRequest(Request req) throws IOException, IllegalValueException {
		request = req;
		// The static implementation class UID and version name are stamped into the request before
		// the PDU is built from it, so later setter calls do not affect an association already
		// requested.
		request.setImplementationClassUID(implclassuid);
		request.setImplementationVersionName(implversionname);
		arqpdu = new AssociateRequestPdu(request);
		// The PDU is built in memory first and handed to out in a single write call.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		arqpdu.write(dout);
		out.write(bout.toByteArray());
    }

    public void sendReleaseRequest() throws IOException, IllegalValueException {
		DataOutputStream dout = new DataOutputStream(out);
		// A release request has the same 10-byte layout as the release response, with type 5.
		out.write(0x05);// item type 0x05
		out.write(0x00);// reserved
		dout.writeInt(4); // length 4
		dout.writeInt(0); // reserved 4 bytes
    }

    /**
     * Receive the association release request.
     *
     * @throws IOException              If a IO error occured.
     * @throws IllegalValueException    This exception is thrown when DICOM format is wrong.
     */
    public void receiveReleaseRequest() throws IOException, IllegalValueException {
		DataInputStream din = new DataInputStream(pbin);
		int b = pbin.read();
		if (b != 0x05) {
		    throw new IllegalValueException("wrong first byte for expected Release Request: " + b);
		} else {
		    // The remaining 9 bytes are consumed so that the stream is positioned at the next PDU.
		    // Their values are not checked.
		    pbin.read(); // reserved
		    din.readInt(); // pdu-length
		    din.readInt(); // reserved
		}
    }

    public void receiveReleaseResponse() throws IOException, IllegalValueException {
		DataInputStream din = new DataInputStream(pbin);
		int b = pbin.read();
		if (b != 0x06) {
		    throw new IllegalValueException("wrong first byte for expected Release Response: " + b);
		} else {
		    // Consumed only, as in receiveReleaseRequest().
		    pbin.read(); // reserved
		    din.readInt(); // length
		    din.readInt(); // reserved
		}
    }

    /**
     * Sends an Abort pdu with the given source and reason.
     *
     * @param source    the source for sending a Abort.
     * @param reason    the reason for aborting.
     *
     * @exception IOException
     */
    public void sendAbort(int source, int reason) throws IOException {
		AbortPdu abortpdu = new AbortPdu(source, reason);
		abortpdu.write(out);
    }

    /**
     * Receiving a abort request on a associate communication stream.
     *
     * @return the received Abort.
     *
     * @exception IllegalValueException.
     * @exception IOException.
     */
    public Abort receiveAbort() throws IllegalValueException, IOException {
		AbortPdu abortpdu = new AbortPdu();
		abortpdu.read(pbin);
		return abortpdu.getAbort();
    }

}
