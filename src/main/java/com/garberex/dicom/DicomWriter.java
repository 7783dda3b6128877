package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Writes a DicomObject, optionally preceded by preamble and file meta information in the layout
 * DicomReader reads back.
 */
public class DicomWriter {

    /** groupLengthOpt: each group is written with its group length element (gggg,0000). */
    public static final int GROUP_LENGTHS = 8202;

    /** groupLengthOpt: no group length elements are written. */
    public static final int NO_GROUP_LENGTHS = 8203;

    protected JdtLogger log = Jdt.getJdtLoggerFactory()
            .getJdtLogger(DicomWriter.class);

    public DicomWriter() {
    }

    /**
     * With writeFileMeta set, file meta information is created with syntax ImplicitVRLittleEndian
     * when the object has none, and written before the data set.
     */
    public void write(DicomObject dicomobject, OutputStream outputstream, boolean writeFileMeta) throws DicomException, java.io.IOException {
        DicomObject fileMeta = dicomobject.getFileMetaInformation();
        if (writeFileMeta) {
            if (fileMeta == null)
                dicomobject.changeDICOMFileMetaInformation(TransferSyntax.ImplicitVRLittleEndian);
            writeHeader(dicomobject, outputstream);
        }
        int transferSyntax;
        // fileMeta was taken before any meta information was created, so when it was missing
        // getS throws and the catch picks ImplicitVRLittleEndian, the syntax the new header was
        // made with. An unknown UID also falls back to it.
        try {
            transferSyntax = UID.getUIDEntry(fileMeta.getS(0x00020010)).getConstant();
        } catch (Exception exception) {
            transferSyntax = TransferSyntax.ImplicitVRLittleEndian;
        }
        MultiVROutputStream dicomDataStream = new MultiVROutputStream(outputstream);
        dicomDataStream.setTransferSyntax(transferSyntax);
        log.debug(new StringBuffer().append("DicomObject.writeTags. transfer syntax: ").append(transferSyntax).toString());
        writeTags(dicomobject, dicomDataStream, Jdt.isWriteDefaultUndefLenSequences() ? 8200 : 8201,
                Jdt.isWriteDefaultGroupLengths() ? GROUP_LENGTHS : NO_GROUP_LENGTHS);
    }

    public void write(DicomObject dicomobject, OutputStream outputstream, boolean writeFileMeta, int transferSyntax, boolean undefinedLengthSequences) throws DicomException, java.io.IOException {
        write(dicomobject, outputstream, writeFileMeta, transferSyntax, undefinedLengthSequences, true);
    }

    /**
     * Writes the data set with syntax transferSyntax, sequences of undefined length when
     * undefinedLengthSequences is set and group lengths when groupLengths is set. With
     * writeFileMeta set the file meta information is written first, its transfer syntax set to
     * transferSyntax (it is made when the object has none).
     */
    public void write(DicomObject dicomobject, OutputStream outputstream, boolean writeFileMeta, int transferSyntax, boolean undefinedLengthSequences, boolean groupLengths) throws DicomException, java.io.IOException {
        if (writeFileMeta) {
            dicomobject.changeDICOMFileMetaInformation(transferSyntax);
            writeHeader(dicomobject, outputstream);
        }
        log.debug(new StringBuffer().append("DicomObject.writeTags. transfer syntax: ").append(transferSyntax).toString());
        writeDataSet(dicomobject, outputstream, transferSyntax, undefinedLengthSequences ? 8200 : 8201, groupLengths ? GROUP_LENGTHS : NO_GROUP_LENGTHS);
    }

    /**
     * Writes the data set alone in transfer syntax ts. seqLengthOpt: 8200 sequences of undefined
     * length, 8201 of defined length, 8208 defined only where read so, 8209 undefined only where
     * read so. groupLengthOpt: GROUP_LENGTHS or NO_GROUP_LENGTHS.
     */
    public void writeDataSet(DicomObject dicomobject, OutputStream outputstream, int ts, int seqLengthOpt, int groupLengthOpt) throws DicomException, java.io.IOException {
        MultiVROutputStream dicomDataStream = new MultiVROutputStream(outputstream);
        dicomDataStream.setTransferSyntax(ts);
        writeTags(dicomobject, dicomDataStream, seqLengthOpt, groupLengthOpt);
    }

    /**
     * File meta information must be set. The zero preamble and the ASCII bytes 68, 73, 67, 77
     * ("DICM") are what DicomReader checks for; group 2 uses ExplicitVRLittleEndian with group lengths.
     */
    void writeHeader(DicomObject dicomobject, OutputStream outputstream) throws java.io.IOException, DicomException {
        log.debug("DicomObject.writeHeader.");
        byte preamble[] = new byte[128];
        MultiVROutputStream dicomDataStream = new MultiVROutputStream(outputstream);
        dicomDataStream.setTransferSyntax(TransferSyntax.ExplicitVRLittleEndian);
        for (int i = 0; i < preamble.length; i++)
            preamble[i] = 0;

        dicomDataStream.write(preamble);
        dicomDataStream.write(68);
        dicomDataStream.write(73);
        dicomDataStream.write(67);
        dicomDataStream.write(77);
        writeTags(dicomobject.getFileMetaInformation(), dicomDataStream, 8200, GROUP_LENGTHS);
    }

    void writeTags(DicomObject dicomobject, MultiVROutputStream dicomDataStream, int seqLengthOpt, int groupLengthOpt) throws java.io.IOException, DicomException {
        for (Enumeration enumeration = dicomobject.enumerateVRs(dicomDataStream.getTransferSyntax(), seqLengthOpt, groupLengthOpt); enumeration.hasMoreElements();) {
            VR vr = (VR) enumeration.nextElement();
            // Each element's header is written before its data.
            vr.writeVRHeader(dicomDataStream, seqLengthOpt);
            vr.writeVRData(dicomDataStream, seqLengthOpt, groupLengthOpt);
        }

    }

}
