package com.garberex.dicom.network;

/**
 * Codecs are capable of encoding and decoding a particular type
 * of PDU message instances.
 */
interface PduCodec {

    /**
     * Write the given message into the given PDU buffer. This will
     * cause the buffer to be replaced by a new buffer that contains a
     * byte array which represents the given PDU message.
     * @param message   the PDU message to write
     * @param buffer    the buffer containing the byte array that will
     *                  represent the given PDU message
     * @throws PduException if the given message cannot be encoded
     */
    public abstract void encode(PduMessage message, PduBuffer buffer) throws PduException;

    /**
     * Read the message in the given PDU buffer and return a PDU message
     * instance that represents the bytes. This method will not change
     * the PDU buffer.
     * @param buffer    the buffer that contains the bytes that make up
     *                  the PDU message
     * @return the PDU message
     * @throws PduException if the bytes in the given PDU buffer cannot
     *                          be decoded to a PDU message.
     */
    public abstract PduMessage decode(PduBuffer buffer) throws PduException;

}
