package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
This is the top level class that is used by applications to perform I/O with a remote application entity.<br>

This class defines two main methods:<br>
<ul>
<li><code>ULServiceMessage read()</code> this method reads the next PDU from the PduReader. A P-DATA-TF PDU is handed to the DimseReader which assembles the Dimse.</li>
<li><code>void write(ULServiceMessage message)</code>in this method the type of ULServiceMessage is checked. If it ia a Acknowledge the acknowledge field is set. If it is a Dimse then the Presentationcontext ID in the Dimse is used to get the PresentationContext from the Acknowledge (if no such PC exists, an exception is thrown). The status of this PC is checked (if different than ACCEPTED, an exception is thrown). Then it lets the DimseWriter do the job.<br>
Note that the set method <code>setMaxPduLength</code> may be called to regulate the maximum size of an outgoing PDU. A value of zero means that a maximum PDU length of 16384 is used.</li>
</ul>
<br>
<br>
Methods relating to AssociationIO may throw the following checked exceptions:
<ul>
<li>java.io.IOException: as thrown by java.io</li>
<li>DicomException: when a DICOM specific error occurs while reading or writing a Dimse</li>
<li>PduException: when some pdu constraint is violated</li>
<li>AbortException: when the remote application has issued an Abort</li>
</ul>
*/
public class AssociationIO {
	
	private InputStream in;
	
	private PduReader pduReader;
	
	private PdvReader dimseReader;
	
	private OutputStream out;
	
	private PduWriter pduWriter;
	
	private DimseChunkWriter dimseWriter;
	
	/** Used when writing */
	private int maxpdusize = -1;
	
	/** Used when reading*/
	private int maxpdusize_received = -1;
	
	private boolean sequndeflen = true;
	
	/** Indicates whether groups lengths should be written when writing
	 * DIMSEs. The default value is <code>true</code>. */
	private boolean groupLengths = true;
	
	/** Indicates whether command and dataset are written in two different pdu's
	 * Default value is <code>true</code>
	 */
	private boolean separateDataPDU = true;
	
	/** The negotiated parameters will be stored here after the association has
	 * been setup */
	private Acknowledge acknowledge;
	
	/** The Dimse read last: its data set still lies in the PDUs until it is read. */
	private Dimse lastDimse;
	
	/**
	 * Create an instance with the given input and output stream.
	 * This stream connects the application with the remote 
	 * equipment.
	 * <br>
	 * @param in	The input stream from the remote equipment.
	 * @param out	The output stream to the remote equipment.
	 */
	public AssociationIO(InputStream in, OutputStream out) {
		this.in = in;
		
		this.out = out;
		
		this.pduReader = new PduReader(in);
		
		this.dimseReader = new PdvReader(pduReader);
		
		this.pduWriter = new PduWriter(out);
		
		this.dimseWriter = new DimseChunkWriter(out);
		
		return;
	}

	/**
	 * Read the next message. Returned is either a Pdu or a Dimse (command set + optional Dicom Object)
	 * 
	 * @return	A Pdu or Dimse message.
	 */
	public ULServiceMessage read() throws IOException, PduException, AbortException, DicomException {
		
		// The data set of the last Dimse is read off the PDUs (and kept in it) before the next PDU.
		if(this.lastDimse != null) {
			
			this.lastDimse.getDataSet();
			
			this.lastDimse = null;
		}
		
		PduMessage pdu = this.pduReader.readPdu();
		
		if(pdu.getType() == PduItemTypes.TYPE_ASSOCIATE_RQ) {
			
			// Remembered from the peer's request. write() uses it while maxpdusize is still -1.
			this.maxpdusize_received = ((Request)pdu).getMaxPduSize();
		}
		
		else if(pdu.getType() == PduItemTypes.TYPE_ASSOCIATE_AC) {
	
			this.maxpdusize_received = ((Acknowledge)pdu).getMaxPduSize();
	  		
	  		// Stored so that incoming and outgoing Dimses can be checked against the negotiated
	  		// contexts.
	  		this.acknowledge = ((Acknowledge)pdu);
		}
		
		// Every PDU other than P-DATA-TF goes back to the caller unchanged. Only data PDUs are
		// assembled into a Dimse.
		if(pdu.getType() != PduItemTypes.TYPE_P_DATA) {
			
			return (ULServiceMessage) pdu;
		}
		
        ULServiceMessage ulServiceMessage = this.dimseReader.readDimse((PDataTfPdu) pdu);
        
        // 1004: Dimse message
        if(ulServiceMessage.getMessageType() != 1004) {
        	
        	throw new PduException("unexpected pdu received: " + ulServiceMessage);
        }
        
        Dimse dimse = (Dimse) ulServiceMessage;
        
        // A Dimse is checked against the last acknowledge this object read or wrote.
        PresentationContext pc = this.acknowledge.findPresentationContext(dimse.getPresentationContextId());
        
        if(pc == null) {
        	
        	throw new PduException("received Dimse refers to unknown presentation context ID: " + dimse.getPresentationContextId());
        }
        
        if(pc.getResult() != Acknowledge.ACCEPTANCE) {
        	
        	throw new PduException("received Dimse refers to presentation context ID with different status than ACCEPTED");
        }
        
        // The Dimse is given the transfer syntax accepted for its context, so its data set can be
        // decoded.
        dimse.setDatasetTransferSyntax(pc.getAcceptedTS().getConstant());

        this.lastDimse = dimse;

        return dimse;
	}
	
	/**
	 * Write a message. If the message is a Acknowledge, then the accepted presentation context
	 * id's and their Result fields are stored so that it can be checked in later calls to the write-
	 * method when a Dimse is written.
	 * 
	 * @param ulServiceMessage	Message to send.
	 */
	public void write(ULServiceMessage ulServiceMessage) throws IOException, PduException, DicomException {
		
		// 1002: associate acknowledge
		if(ulServiceMessage.getMessageType() == 1002) {
			
			// Recorded before the PDU is written, so that later Dimses sent on this association
			// are checked against the contexts this side accepted.
			this.acknowledge = (Acknowledge) ulServiceMessage;
		}
	        
        // 1004: Dimse message
        if(ulServiceMessage.getMessageType() != 1004) {
        	
        	this.pduWriter.write((PduMessage) ulServiceMessage);
        	
        	return;
        }
        
        Dimse dimse = (Dimse) ulServiceMessage;
        
        PresentationContext pc = this.acknowledge.findPresentationContext(dimse.getPresentationContextId());
        
        if(pc == null) {
        	
        	throw new PduException("no presentation context found in Acknowledge with pc id: " + dimse.getPresentationContextId());
        }
        
        if(pc.getResult() != Acknowledge.ACCEPTANCE) {
        	
        	throw new PduException("presentation context specified in Dimse does not have status ACCEPTED");
        }

        int mp;
                
        // Example: if setMaxPduLength() was never called and the peer announced 32768, PDUs go out
        // at up to 32768. After setMaxPduLength(8192), the limit is 8192 whatever the peer sent.
        if(this.maxpdusize == -1) {
        	
        	mp = this.maxpdusize_received;
        }
        
        else {
        	
        	mp = this.maxpdusize;
        }
        
        // A zero from either source, meaning no limit, becomes 16384.
        if(mp == 0) mp = 16384;
        
        this.dimseWriter.write((Dimse) ulServiceMessage, mp, this.sequndeflen, this.separateDataPDU, pc.getAcceptedTS().getConstant(), this.groupLengths);

        return;
	}
	
	/**
	 * Tests whether the command and dataset Dicom Object are written
	 * each in their own PDU's.
	 * The default is <code>true</code>.
	 * 
	 * @return <code>true</code> if the command and dataset Dicom Object are
	 * written in two different PDU's.
	 */
	public boolean isSeparateDataPDU() {
		return this.separateDataPDU;
	}
	
	/**
	 * Sets whether the Dicom Object containing the command and the Dicom Object
     * containing the dataset to be written should each in their own PDU's.
     * The default value is <code>true</code>.
	 * 
	 * @param separateDataPDU	Flag indicating whether command set and dataset
	 * must be written in two seperate PDU's. 
	 */
	public void setSeparateDataPDU(boolean separateDataPDU) {
		this.separateDataPDU = separateDataPDU;
		
		return;
	}
	
	/**
     * Tests whether sequence attributes are sent with undefined
     * length.
     * <br>
     * The default is <code>true</code>.
     * 
     * @return <code>true</code> if sequence attributes are sent with undefined
     * length.
     * 
     * @see #setWriteSeqUndefLength
    */
	public boolean isWriteSeqUndefLength() {
		return this.sequndeflen;
	}
	
	/**
	 * Sets whether sequence attributes should be sent with undefined
	 * length.
     * <br>
	 * The default is <code>true</code>.
	 * 
	 * @param sequndeflen	Flag indicating whether sequence attributes must be written
	 * with undefined length. 
	 */
	public void setWriteSeqUndefLength(boolean sequndeflen) {
		this.sequndeflen = sequndeflen;
		
		return;
	}
	
    /**
     * Return the maximum PDU length set for writing.
     * If setMaxPduLength() was not used, -1 is returned and
     * the maximum PDU length received from the peer is used when writing.
     * 
     * @return the maximum PDU length set for writing, or -1.
     * 
     * @see #setMaxPduLength(int)
     */
    public int getMaxPduLength() {
    	
    	return this.maxpdusize;
    }
	
    /**
     * Sets the used maximum PDU length when writing.
     * 
     * <p>By default, the maximum PDU length received from the peer is used.
     * This value may be overwritten by this method.
     * 
     * @param length	The new maximum PDU length to use.
     * 
     * @see #getMaxPduLength()
     */
    public void setMaxPduLength(int length) {
    	
       // Zero is accepted here and maps to 16384 when writing. Only negative values are refused.
       if(length < 0) {
    	   
    	   throw new IllegalArgumentException("length must be > 0");
       }
       
       this.maxpdusize = length;
    }
    
    /**
     * Adds a listener to which will be notified while writing(send) a DIMSE
     * with a DICOM dataset. See {@link AssociationIOProgressListener} for more info.
     * 
     * @param progressListener	The listener which will be notified while 
     * writing a DIMSE with DICOM dataset.
     */
    public void addProgressListener(AssociationIOProgressListener progressListener) {
    	this.dimseWriter.addProgressListener(progressListener);
    	
    	return;
    }
    
    /**
     * Removes the listener which will be notified while writing(send)
     * a DIMSE with a DICOM dataset. See {@link AssociationIOProgressListener} for more info.
     * 
     * @param progressListener	The listener which will be notified while 
     * writing a DIMSE with DICOM dataset.
     */
    public void removeProgressListener(AssociationIOProgressListener progressListener) {
    	this.dimseWriter.removeProgressListener(progressListener);
    	return;
    }
    
    /**
	 * Sets whether groups lengths should be written when writing DIMSEs.
	 * The default value is <code>true</code>.<br>
	 * 
	 * @see #isWriteGroupLengths()
	 * 
	 * @param groupLengths	whether group lengths should be written.
	 */
	public void setWriteGroupLengths(boolean groupLengths) {
		this.groupLengths = groupLengths;
		return;
	}
	
	/**
	 * Test whether groups lengths should be written when writing DIMSEs.
	 * The default value is <code>true</code>.<br>
	 * 
	 * @see #setWriteGroupLengths(boolean)
	 * 
     * @return	<code>true</code> if group lengths should be written.
     */
    public boolean isWriteGroupLengths() {
    	return this.groupLengths;
    }
}
