package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TransferSyntax;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits one DIMSE message into P-DATA PDUs held in a reusable buffer. Bytes 0-5 hold the PDU
 * header, and each PDV gets 6 header bytes reserved ahead of its data.
 */
class DimseChunkWriter {

    /**
     * Output stream.
     */
    private OutputStream out;

    public DimseChunkWriter(OutputStream outputStream) {
        super();
        out = outputStream;
    }

    /**
     * The dimse message that is being processed.
     */
    private Dimse dimse;

    /**
     * true if the data written to the OutputStream is command data, false if
     * the data is data set data.
     */
    private boolean isCommand;

    /**
     * Chunk buffer.
     */
    private byte[] buffer;

    /**
     * next position to write a byte of data
     */
    private int bufferPosition;

    /**
     * position of last written pdv header
     */

    private int headerPosition;

    /**
     * Whether the data set is written with group lengths; the command always is.
     */
    private boolean groupLengths = true;

    /**
     * Data set bytes in the buffer, reported to the listeners when the PDU is flushed.
     */
    private int dataBytesInPdu;

    private List<AssociationIOProgressListener> progressListeners = new ArrayList<AssociationIOProgressListener>();

    void addProgressListener(AssociationIOProgressListener listener) {
        progressListeners.add(listener);
    }

    void removeProgressListener(AssociationIOProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * As write2, with or without group lengths in the data set.
     */
    void write(Dimse message, int maxPduSize, boolean seqUndefLength, boolean separateDataPdu,
            int dataSetTransferSyntax, boolean groupLengths) throws IOException, DicomException {
        this.groupLengths = groupLengths;
        write2(message, maxPduSize, seqUndefLength, separateDataPdu, dataSetTransferSyntax);
    }

    /**
     * Writes the command and, if present, the data set of message. The command is always encoded
     * in implicit little endian; the data set uses dataSetTransferSyntax.
     */
    void write2(Dimse message, int maxPduSize, boolean seqUndefLength,
            boolean separateDataPdu, int dataSetTransferSyntax) throws IOException, DicomException {
        dimse = message;

        // The buffer is kept between messages and only ever grown, never shrunk.
        if (buffer == null || buffer.length < maxPduSize)
            buffer = new byte[maxPduSize];
        // 6 bytes PDU header followed by 6 bytes PDV header
        bufferPosition = 12;
        // Byte 1 of the buffer is never written, so the reserved PDU byte stays 0.
        headerPosition = 6;

        DicomObject command = message.getCommand();
        PduChunkStream stream = new PduChunkStream();

        //command
        isCommand = true;
        // isCommand must already be true here, because any flush during this write takes the
        // command bit from it.
        command.write(stream, false, TransferSyntax.ImplicitVRLittleEndian,
                seqUndefLength);
        if (message.getDataSet() != null) {
            // With separateDataPdu the command goes in a PDU of its own. Otherwise the command PDV is
            // closed and the data set PDV follows it in the same PDU.
            if (separateDataPdu)
                flushPdu(true);
            else
                writePdvHeader(true);

            DicomObject dataset = message.getDataSet();

            isCommand = false;
            dataset.write(stream, false, dataSetTransferSyntax, seqUndefLength, groupLengths);
        }

        // close() flushes the final PDU with the last-fragment bit set.
        stream.close();
    }

    private void writePdvHeader(boolean isLast) {
        // The PDV length counts the context ID and control byte but not its own 4-byte length
        // field: data from 12 up to 112 gives 102.
        int length = bufferPosition - headerPosition - 4;

        buffer[headerPosition] = (byte) (length >> 24);
        buffer[headerPosition + 1] = (byte) (length >> 16);
        buffer[headerPosition + 2] = (byte) (length >> 8);
        buffer[headerPosition + 3] = (byte) length;

        // presentationContextId;;
        buffer[headerPosition + 4] = (byte) dimse.getPresentationContextId();

        // control header
        buffer[headerPosition + 5] = 0;
        // Control byte: bit 0 marks command data, bit 1 marks the last fragment.
        if (isCommand)
            buffer[headerPosition + 5] |= 1;
        else
            buffer[headerPosition + 5] &= ~1;

        if (isLast)
            buffer[headerPosition + 5] |= 2;
        else
            buffer[headerPosition + 5] &= ~2;

        // headerPosition moves to where the closed PDV ends, and bufferPosition skips 6 bytes to
        // leave room for the next PDV header.
        headerPosition += length + 4;
        bufferPosition += 6;
    }

    private void flushPdu(boolean isLast) throws IOException {

        // The PDU length excludes the 6-byte PDU header; with bufferPosition 112 it is 106.
        int length = bufferPosition - 6;

        buffer[0] = (byte) 0x04; // pdu_type
        buffer[2] = (byte) (length >> 24);
        buffer[3] = (byte) (length >> 16);
        buffer[4] = (byte) (length >> 8);
        buffer[5] = (byte) (length);

        length = bufferPosition - headerPosition - 4;

        buffer[headerPosition] = (byte) (length >> 24);
        buffer[headerPosition + 1] = (byte) (length >> 16);
        buffer[headerPosition + 2] = (byte) (length >> 8);
        buffer[headerPosition + 3] = (byte) (length);

        buffer[headerPosition + 4] = (byte) dimse.getPresentationContextId();

        // control header
        buffer[headerPosition + 5] = 0;
        if (isCommand)
            buffer[headerPosition + 5] |= 1;
        else
            buffer[headerPosition + 5] &= ~1;

        if (isLast)
            buffer[headerPosition + 5] |= 2;
        else
            buffer[headerPosition + 5] &= ~2;

        out.write(buffer, 0, bufferPosition);
        if (dataBytesInPdu > 0) {
            for (AssociationIOProgressListener listener : progressListeners)
                listener.dataBytesSent(dataBytesInPdu);
            dataBytesInPdu = 0;
        }
        // Resets to an empty PDU with one PDV header slot reserved.
        bufferPosition = 12;
        headerPosition = 6;
    }

    /**
     * OutputStream used to transfrom PDv values to PDU's.
     */
    class PduChunkStream extends OutputStream {

        /**
         * Feeds encoded bytes straight into the enclosing writer's buffer and positions, so it has
         * no state of its own beyond this scratch array.
         */
        private byte[] singleByte = new byte[1]; // for write();

        public void write(int b) throws IOException {
            singleByte[0] = (byte) b;
            write(singleByte, 0, 1);
        }

        /**
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int offset, int length) throws IOException {
            if (b == null)
                throw new NullPointerException();
            if ((offset < 0) || (length < 0) || (offset + length > b.length))
                throw new IndexOutOfBoundsException();

            int remaining = length;
            while (remaining > 0) {
                // Copies at most what still fits before the end of the buffer.
                int len = Math.min(remaining, buffer.length - bufferPosition);
                System.arraycopy(b, offset, buffer, bufferPosition, len);
                bufferPosition += len;
                if (!isCommand)
                    dataBytesInPdu += len;
                offset += len;
                remaining -= len;

                if (len < remaining) {
                    flushPdu(false);
                }
            }
        }

        public void close() throws IOException {
            flushPdu(true);
        }
    }

}
