/*
 * Rebuilds DIMSE messages from the presentation data values carried in P-DATA-TF PDUs. readDimse
 * points a cursor at a PDU's PDVs and reads the command through one PdvInputStream. If the command
 * has data, it returns a second stream over the data fragments. Both streams share the outer
 * cursor (current PDV, offset, remaining bytes) and pull further PDUs through the PduReader when
 * the PDVs run out, so the command must be consumed before the data stream is read.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.TransferSyntax;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Unpacks presentation data values and provides them as DIMSE's.
 */
class PdvReader
    {
    private PduReader pduReader;
    private PDataTfPdu.PresentationDataValue currentPdv;
    private Iterator pdvIterator;
    private byte[] pdvData;
    /**
     * Cursor into pdvData: the next unread data byte of the current PDV, and how many of its data
     * bytes are still unread.
     */
    private int dataOffset, remainingBytes;
    /**
     * Set from the first command PDV, where -1 means none has been seen yet. Later PDVs of the
     * same kind must carry the same ID.
     */
    private int presentationContextId = -1;

    /**
     * Constructor
     */
    public PdvReader(PduReader pdurdr)
        {
        super();
        pduReader = pdurdr;
        }

    /**
     * Returns the next DIMSE in the association
     */
    public ULServiceMessage readDimse(PDataTfPdu pdu) throws IOException, PduException, DicomException
        {
        // Reset so that each message takes the context of its own first PDV.
        presentationContextId = -1;
        
        // A PDU of length 6 carries no PDVs, so the next usable P-DATA-TF PDU is read instead.
        if(pdu.getLength()==6)
        	{
	        advancePdu();
        	}
        else
	        startPdvs(pdu);
        
        // The first PDV must be a command fragment, so a data PDV here ends the call with an
        // error.
        if (!fetchPdv(true))
            throw new PduException("PDV not of command type");

        InputStream cis = new PdvInputStream(true);
        Command cmd = new Command();
        cmd.read(cis,TransferSyntax.ImplicitVRLittleEndian,true);

        // The data stream reuses the same cursor and starts wherever command reading stopped.
        InputStream dis = cmd.hasData() ? new PdvInputStream(false) : null;

        return new Dimse(presentationContextId, cmd, dis);
        }

    private void startPdvs(PDataTfPdu pdu)
        {
        pdvIterator = pdu.getPdvs().iterator();
        pdvData = pduReader.getBuffer().getBuffer();
        remainingBytes = 0;
        dataOffset = 0;
        currentPdv = null;
        }

    // reads PDUs until a P-DATA-TF PDU whose length is not 6 arrives
    private void advancePdu() throws IOException, AbortException, PduException
        {
        PduMessage nextPdu;
        while (true)
            {
            nextPdu = pduReader.readPdu();
                
            if(nextPdu.getType() == PduItemTypes.TYPE_P_DATA)
		        {
		        if(pduReader.getBuffer().getPduLength()!=6)
		            {
	            	break;
		            }
		        }
	        else
	        	{
	        	// An abort is raised as AbortException carrying the Abort message. Any other PDU
	        	// type is a protocol error.
	        	if(nextPdu.getType() == PduItemTypes.TYPE_ABORT)
			        {
			        throw new AbortException("Association aborted: " + nextPdu, (Abort) nextPdu);
			        }
		        else
			        {
			        throw new PduException("Unexpected pdu received: " + nextPdu);
			        }
	        	}
            }
        startPdvs((PDataTfPdu) nextPdu);
        }
    private boolean fetchPdv(boolean command) throws IOException, PduException
        {
        // The last fragment of this kind has already been consumed, so its stream is at its end.
        if ((currentPdv != null) && (currentPdv.command == command) && currentPdv.last)
            {
            return false;
            }

        if (pdvIterator.hasNext())
            {
            currentPdv = (PDataTfPdu.PresentationDataValue) pdvIterator.next();
            // A PDV's data starts 6 bytes past its offset and is 2 bytes shorter than its length.
            // For offset 12 and length 102, the data is the 100 bytes starting at 18.
            dataOffset = currentPdv.offset + 6;
            remainingBytes = currentPdv.length - 2;
            if (currentPdv.command == command)
                {
                if (presentationContextId == -1)
                    {
                    presentationContextId = currentPdv.contextId;
                    }
                else if (presentationContextId != currentPdv.contextId)
                    {
                    throw new PduException(
                        "presentation context id inconsistent: "
                            + currentPdv.contextId
                            + " (read), "
                            + presentationContextId
                            + " (previous)");
                    }
                return true;
                }
            else
                {
                // A PDV of the other kind ends this stream. Its cursor is already loaded, so the
                // other stream reads it at once without another fetch.
                return false;
                }
            }
        else
            {
            // When no PDVs are left, this reads the next P-DATA-TF PDU and retries. The recursion
            // ends when a PDV is found or advancePdu throws.
            advancePdu();
            return fetchPdv(command);
            }
        }

    /**
     * An InputStream that is backed by the Presentation Data Values of the given type in the contained PDVs.
     */
    private class PdvInputStream
        extends InputStream
        {
        private boolean command;
        private byte[] singleByte = new byte[1];

        PdvInputStream(boolean command)
            {
            super();
            this.command = command;
            }

        public int read() throws IOException
            {
            int n = read(singleByte, 0, 1);
            if (n == -1)
                {
                return -1;
                }
            // Masking keeps byte 0xFF as 255, so it stays distinct from the -1 end marker.
            return singleByte[0] & 0xFF;
            }

        public int read(byte[] buffer, int offset, int length)
            throws IOException, PduException
            {
            if (buffer == null)
                {
                throw new NullPointerException();
                }
            else if ((offset < 0)
                || (length < 0)
                || (offset + length > buffer.length))
                {
                throw new IndexOutOfBoundsException();
                }

            // A zero-length request returns 0 without fetching any PDV.
            if (length == 0)
                {
                return 0;
                }

            // Each call copies from one PDV only, so it can return fewer bytes than were asked
            // for.
            int nbytes = Math.min(remainingBytes, length);
            if (nbytes > 0)
                {
                System.arraycopy(pdvData, dataOffset, buffer, offset, nbytes);
                dataOffset += nbytes;
                remainingBytes -= nbytes;
                return nbytes;
                }
            while (true)
                {
                // Skips PDVs that have no data bytes, and returns -1 once the fragments of this
                // kind end.
                while (remainingBytes == 0)
                    {
                    if (!fetchPdv(command))
                        {
                        return -1;
                        }
                    }
                nbytes = Math.min(remainingBytes, length);
                if (nbytes > 0)
                    {
                    System.arraycopy(
                        pdvData,
                        dataOffset,
                        buffer,
                        offset,
                        nbytes);
                    dataOffset += nbytes;
                    remainingBytes -= nbytes;
                    return nbytes;
                    }
                // impossible
                throw new IOException(
                    "Internal exception when reading from PDV");
                }
            }
        }
    }
