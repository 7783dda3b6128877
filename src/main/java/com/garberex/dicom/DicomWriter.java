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
     * With flag set, file meta information is created with syntax 8193 when the object has none,
     * and written before the data set.
     */
    public void write(DicomObject dicomobject, OutputStream outputstream, boolean flag) throws DicomException, java.io.IOException {
        DicomObject dicomobject1 = dicomobject.getFileMetaInformation();
        if (flag) {
            if (dicomobject1 == null)
                dicomobject.changeDICOMFileMetaInformation(8193);
            writeHeader(dicomobject, outputstream);
        }
        int i;
        // dicomobject1 was taken before any meta information was created, so when it was missing
        // getS throws and the catch picks 8193, the syntax the new header was made with. An
        // unknown UID also falls back to 8193.
        try {
            UIDEntry uid = UID.getUIDEntry(dicomobject1.getS(0x00020010));
            i = uid.getConstant();
        } catch (Exception exception) {
            i = 8193;
        }
        MultiVROutputStream dicomDataStream = new MultiVROutputStream(outputstream);
        dicomDataStream.setTransferSyntax(i);
        log.debug(new StringBuffer().append("DicomObject.writeTags. transfer syntax: ").append(i).toString());
        writeTags(dicomobject, dicomDataStream, Jdt.isWriteDefaultUndefLenSequences() ? 8200 : 8201,
                Jdt.isWriteDefaultGroupLengths() ? GROUP_LENGTHS : NO_GROUP_LENGTHS);
    }

    public void write(DicomObject dicomobject, OutputStream outputstream, boolean flag, int i, boolean flag1) throws DicomException, java.io.IOException {
        write(dicomobject, outputstream, flag, i, flag1, true);
    }

    /**
     * Writes the data set with syntax i, sequences of undefined length when flag1 is set and group
     * lengths when flag2 is set. With flag set the file meta information is written first, its
     * transfer syntax set to i (it is made when the object has none).
     */
    public void write(DicomObject dicomobject, OutputStream outputstream, boolean flag, int i, boolean flag1, boolean flag2) throws DicomException, java.io.IOException {
        if (flag) {
            dicomobject.changeDICOMFileMetaInformation(i);
            writeHeader(dicomobject, outputstream);
        }
        log.debug(new StringBuffer().append("DicomObject.writeTags. transfer syntax: ").append(i).toString());
        writeDataSet(dicomobject, outputstream, i, flag1 ? 8200 : 8201, flag2 ? GROUP_LENGTHS : NO_GROUP_LENGTHS);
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
     * ("DICM") are what DicomReader checks for; group 2 uses syntax 8194 and flag true.
     */
    void writeHeader(DicomObject dicomobject, OutputStream outputstream) throws java.io.IOException, DicomException {
        log.debug("DicomObject.writeHeader.");
        byte abyte0[] = new byte[128];
        MultiVROutputStream dicomDataStream = new MultiVROutputStream(outputstream);
        dicomDataStream.setTransferSyntax(8194);
        for (int i = 0; i < abyte0.length; i++)
            abyte0[i] = 0;

        dicomDataStream.write(abyte0);
        dicomDataStream.write(68);
        dicomDataStream.write(73);
        dicomDataStream.write(67);
        dicomDataStream.write(77);
        writeTags(dicomobject.getFileMetaInformation(), dicomDataStream, 8200, GROUP_LENGTHS);
    }

    void writeTags(DicomObject dicomobject, MultiVROutputStream dicomDataStream, int seqLengthOpt, int groupLengthOpt) throws java.io.IOException, DicomException {
        for (Enumeration enumeration = dicomobject.enumerateVRs(dicomDataStream.getTransferSyntax(), seqLengthOpt, groupLengthOpt); enumeration.hasMoreElements();) {
            VR dataelement = (VR) enumeration.nextElement();
            // Each element's header is written before its data.
            dataelement.writeVRHeader(dicomDataStream, seqLengthOpt);
            dataelement.writeVRData(dicomDataStream, seqLengthOpt, groupLengthOpt);
        }

    }

}
