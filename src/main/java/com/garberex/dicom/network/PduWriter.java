/*
 * Writes messages to one output stream: the codec for the message type fills a reused PduBuffer,
 * and the buffer then writes exactly its declared PDU length.
 */
package com.garberex.dicom.network;

import java.io.IOException;
import java.io.OutputStream;

class PduWriter {

    private OutputStream out;
    private PduBuffer buffer = new PduBuffer();
    
    public PduWriter(OutputStream out) {
        this.out = out;
    }
    
    public void write(PduMessage message) throws IOException, PduException {
        PduFactory.getCodec(message.getType()).encode(message, buffer);
        buffer.write(out);
    }

}
