/*
 * Reassembles one DIMSE message from the P-DATA-TF PDUs supplied by a PduReader. read starts at a
 * given PDataTF and walks its PDVs through a shared cursor (curbuf, curoffset, curavail, curpdv,
 * it), pulling further PDUs when the PDVs run out. An inner InputStream reads through that cursor:
 * first over command PDVs to parse the Command, then, if a data set is announced, over data PDVs
 * handed unread to the Dimse. Both streams share the cursor, so the data stream has to be consumed
 * before the next read call resets it.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

class DimseReader
{
	public DimseReader(PduReader pduReader)
	{
		this.pduReader = pduReader;
	}

	public ULServiceMessage read(PDataTF pDataTF)
		throws IOException, PduException, DicomException
	{
		// Reset so the first command PDV fixes the presentation context id that every later PDV of
		// this message must match.
		curpcid = -1;

		if (pDataTF.getLength() == 6) { // empty PDataTF, skip to the next one
			nextPDataTF();
		} else {
			initFromPDataTF(pDataTF);
		}
		
		// The message must open with a command PDV; nextPDV(true) returns false when the first PDV
		// carries data.
		if (!nextPDV(true)) {
			throw new PduException("PDV not of command type");
		}

		PDataTFInputStream pDataTFin = new PDataTFInputStream(true);
		Command cmd = new Command();
		cmd.read(pDataTFin, 8193, true); // commands use the implicit VR little endian transfer syntax

		if (cmd.hasData()) {
			// The data stream continues from where the command stream stopped and is returned
			// unread, so parsing is left to Dimse.
			pDataTFin = new PDataTFInputStream(false);
		} else {
			pDataTFin = null;
		}

		return new Dimse(curpcid, cmd, pDataTFin);
	}

	private void initFromPDataTF(PDataTF pDataTF)
	{
		it = pDataTF.getPDVs().iterator();
		curbuf = pduReader.getPduBuffer().getBytes();
		curavail = 0;
		curoffset = 0;
		curpdv = null;
	}

	private void nextPDataTF()
		throws IOException, AbortException, PduException
	{
		// Loops past empty PDataTFs; a type 7 PDU is raised as an abort and any other non-PDataTF
		// type as a protocol error.
		for (;;) {
			Pdu pdu = pduReader.read();

			if (pdu.getType() == 4) {
				if (pduReader.getPduBuffer().getLength() != 6) {
					initFromPDataTF((PDataTF) pdu); 
					return;
				} else {
					continue;
				}
			}

			if (pdu.getType() == 7) {
				throw new AbortException("Association aborted: " + pdu, (Abort) pdu);
			}

			throw new PduException("Unexpected pdu received: " + pdu);
		}
	}

	private boolean nextPDV(boolean cmd) throws IOException, PduException
	{
		// Ends the current part once its last-flagged PDV is spent. A PDV of the other kind also
		// yields false, but only after the cursor has moved onto it, which is how the data stream
		// starts on the PDV that follows the command.
		if (curpdv != null && curpdv.command == cmd && curpdv.last) {
			return false;
		}

		if (it.hasNext()) {
			curpdv = (PDataTF.PDV) it.next();
			// Payload starts six bytes past the item offset and is two bytes shorter than its
			// length, e.g. offset 6 and length 102 give 100 bytes starting at 12.
			curoffset = curpdv.offset + 6;
			curavail = curpdv.length - 2;

			if (curpdv.command != cmd) {
				return false;
			}
			
			if (curpcid == -1) {
				curpcid = curpdv.pcid;
			} else if (curpcid != curpdv.pcid) {
				throw new PduException("presentation context id inconsistent: " +
					curpdv.pcid + " (read), " + curpcid + " (previous)");
			}
			
			return true;
		}

		nextPDataTF();

		return nextPDV(cmd);
	}	

	private PduReader pduReader;
	private PDataTF.PDV curpdv;
	private Iterator it;
	private byte[] curbuf;
	private int curoffset;
	private int curavail;
	private int curpcid = -1;

	private class PDataTFInputStream extends InputStream
	{
		PDataTFInputStream(boolean cmd)
		{
			this.cmd = cmd;
		}
		
		public int read() throws IOException 
		{
			// Masked so the byte comes back as 0..255, keeping -1 free for end of stream.
			int n = read(tempbuf, 0, 1);
			if (n == -1) {
				return -1;
			}
			return tempbuf[0] & 0xff;
		}
		
		public int read(byte[] buf, int offset, int len) throws IOException, PduException 
		{
			if (buf == null) {
				throw new NullPointerException();
			}
			if (offset < 0 || len < 0 || offset + len > buf.length) {
				throw new IndexOutOfBoundsException();
			}
			if (len == 0) {
				return 0;
			}
			
			int n = Math.min(curavail, len);
			if (n > 0) {
				System.arraycopy(curbuf, curoffset, buf, offset, n);
				curoffset += n;
				curavail -= n;
				return n;
			}
			
			// Loops because a PDV may carry zero payload bytes; -1 is returned once nextPDV
			// reports the end of this stream's kind.
			while (curavail == 0) {
				if (!nextPDV(cmd)) {
					return -1;
				}
			}
			
			n = Math.min(curavail, len);
			if (n > 0) {
				System.arraycopy(curbuf, curoffset, buf, offset, n);
				curoffset += n;
				curavail -= n;
				return n;
			}
			
			throw new IOException("Internal exception when reading from PDV");
		}
		
		private boolean cmd;
		private byte[] tempbuf = new byte[1];
	}
}
