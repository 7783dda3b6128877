/*
 * Carries one DIMSE message: its presentation context id, its Command and an optional data set.
 * The data set is either supplied already parsed, or held as an unread stream from DimseReader and
 * parsed on the first getDataSet call. After that call the parsed object is cached and the stream
 * is closed and dropped.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Dimse implements ULServiceMessage
{
	Dimse(int pcId, Command command, InputStream in)
	{
		this.presentationContextId = pcId;
		this.command = command;
		this.in = in;
		this.ts = ts;
	}

	public Dimse(int pcId, Command command, DicomObject dataset)
	{
		this.presentationContextId = pcId;
		this.command = command;
		this.dataset = dataset;
	}

	public int getMessageType()
	{
		return 1004;
	}
	
	public int getPresentationContextId()
	{
		return presentationContextId;
	}

	public Command getCommand()
	{
		return command;
	}

	public DicomObject getDataSet() throws IOException, DicomException
	{
		if (dataset != null) {
			return dataset;
		}

		if (in == null) {
			return null;
		}

		// Parses with the transfer syntax set through setDatasetTransferSyntax, so that setter has
		// to run before the first call on a stream-backed message.
		dataset = new DicomObject();
		dataset.read(in, ts, true);
		in.close();
		in = null;

		return dataset;
	}

	boolean hasDataSet()
	{
		return (dataset != null || in != null);
	}

	private int presentationContextId;
	private Command command;
	private DicomObject dataset;
	private InputStream in;
	private OutputStream out;
	private int ts;
	private boolean deferredWriting = false;

	// setters/getters
	
	/**
	 * A way of getting the data set without fully parsing it.
	 */
	public InputStream getDataSetInputStream()
	{
		// Returns null once getDataSet has consumed the stream, and for messages built from a
		// parsed data set.
		return in;
	}
		
	void setDatasetTransferSyntax(int ts)
	{
		this.ts = ts;
	}

	public OutputStream getDataSetOutputStream() 
	{
		return out;
	}

	void setDataSetOutputStream(OutputStream out)
	{
		this.out = out;
	}

	public boolean isDeferredWriting()
	{
		return deferredWriting;
	}
	
	public void setDeferredWriting(boolean deferredWriting)
	{
		this.deferredWriting = deferredWriting;
	}
}
