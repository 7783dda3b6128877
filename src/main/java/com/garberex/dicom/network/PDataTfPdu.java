package com.garberex.dicom.network;

/**
 * A P-DATA-TF PDU.
 * @see com.garberex.dicom.network.PduMessage#getType()
 */
class PDataTfPdu
    implements PduMessage
    {
    private java.util.List pdvs;

    public PDataTfPdu(java.util.List pdvl)
        {
        super();
        pdvs = pdvl;
        }
    public int getType()
        {
        return 0x04;
        }
    public int getLength()
        {
        // Always 0. The real PDU length is read from the PduReader buffer.
        return 0;
        }
    public java.util.List getPdvs()
        {
        return pdvs;
        }

    /**
     * Position, length and flags of one presentation data value in the PDU buffer.
     */
    static class PresentationDataValue
        {
        /**
         * offset is a position in the PDU buffer. command marks command versus data, and last
         * marks the final fragment of that kind.
         */
        int offset, length, contextId;
        boolean command, last;
        }
    }
