package com.garberex.dicom.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads PDUs from an input stream and decodes them.
 */
class PduReader
    {
    private InputStream input;
    /**
     * One buffer is reused for every PDU. Data decoded from it is valid only until the next
     * readPdu.
     */
    private PduBuffer buffer;

    public PduReader(InputStream is)
        {
        super();
        buffer = new PduBuffer();
        input = is;
        }

    public PduMessage readPdu() throws IOException, PduException
        {
        // read universal part of Pdu
        buffer.read(input);

        // get the right codec
        PduCodec codec = PduFactory.getCodec(buffer.getType());

        // decode may refer to this buffer, so the buffer must not be refilled while the returned
        // message is in use.
        return codec.decode(buffer);
        }
    public PduBuffer getBuffer()
        {
        return buffer;
        }
    }
