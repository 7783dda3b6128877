package com.garberex.dicom.network;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This stream wraps an output stream and formats the bytes written to
 * it into PData-tf PDUs.
 */
class PDataTFOutputStream extends FilterOutputStream {
    
    public static final byte COMMAND_FLAG = 0x01;
    
    public static final byte DATA_FLAG = 0x00;
    
    private int pduSize;
    
    private DataOutputStream dataOut;
    
    private byte[] chunk;
    
    private int chunkLength;
    
    private byte messageControlHeader;
    
    private int contextId;
    
    public PDataTFOutputStream(OutputStream out, int pduSize, int contextId, byte messageControlHeader) {
        super(out);
        
        // A DataOutputStream instance may be used for all plain as
        // well as complex write operations.
        dataOut = new DataOutputStream(out);
        
        if (pduSize == 0) {
            pduSize = 100000;
        }
        else {
            this.pduSize = pduSize;
        }
        this.messageControlHeader = messageControlHeader;
        this.contextId = contextId;
        chunk = new byte[pduSize -6];
    }
    
    public synchronized void write(int b) throws IOException {
        if (chunkLength >= chunk.length) {
            flushChunk();
        }
        chunk[chunkLength++] = (byte)b;
    }
    
    public synchronized void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (chunkLength >= chunk.length) {
            flushChunk();
        }
        
        if (len <= chunk.length - chunkLength) {
            System.arraycopy(b, off, chunk, chunkLength, len);
            chunkLength += len;
        }
        else {
            // aanvullen met een deel van b
            System.arraycopy(b, off, chunk, chunkLength, chunk.length - chunkLength);
            off += chunk.length - chunkLength;
            len -= chunk.length - chunkLength;
            // flushen
            chunkLength += chunk.length - chunkLength;
            flushChunk();
            // vullen met de rest van b in stukken van chunk.length lang
            int noOfChunks = len / chunk.length;
            for (int i = 0; i < noOfChunks; i++) {
                System.arraycopy(b, off, chunk, 0, chunk.length);
                off += chunk.length;
                len -= chunk.length;
                chunkLength += chunk.length;
                flushChunk();
            }
            if (len > 0) {
                System.arraycopy(b, off, chunk, 0, len);
                chunkLength += len;
            }
        }
    }
    
    private void flushChunk() throws IOException {
        dataOut.writeByte(4); // PDU-type
        dataOut.writeByte(0); // reserved
        dataOut.writeInt(chunkLength + 6); // PDU-length
        dataOut.writeInt(chunkLength + 2); // PDV length
        dataOut.writeByte(contextId); // Presentation Context id
        dataOut.writeByte(messageControlHeader); // message control header
        out.write(chunk, 0, chunkLength); // message fragment
        
        chunkLength = 0;
    }
    
    public void close() throws IOException {
        if (chunkLength > 0) {
            dataOut.writeByte(4);
            dataOut.writeByte(0);
            dataOut.writeInt(chunkLength + 6);
            dataOut.writeInt(chunkLength + 2);
            dataOut.writeByte(contextId);
            dataOut.writeByte(messageControlHeader + 2);
            out.write(chunk, 0, chunkLength);
        }
        else {
            // If the stream is closed but no data have been written,
            // we still have to write an empty last PDV.
            dataOut.writeByte(4); // PDU-type
            dataOut.writeByte(0); // reserved
            dataOut.writeInt(6); // PDU-length
            dataOut.writeInt(2); // PDV length
            dataOut.writeByte(contextId); // Presentation Context id
            dataOut.writeByte(messageControlHeader + 2); // message control header
        }
    }
    
}
