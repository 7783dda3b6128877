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
            UID uid = UID.getUIDEntry(dicomobject1.getS(31));
            i = uid.getConstant();
        } catch (Exception exception) {
            i = 8193;
        }
        DicomValueWriter dicomDataStream = new DicomValueWriter(outputstream);
        dicomDataStream.setUndefinedLengthSequences(Jdt.isWriteDefaultUndefLenSequences());
        dicomDataStream.setTransferSyntax(i);
        log.debug(new StringBuffer().append("DicomObject.writeTags. transfer syntax: ").append(i).toString());
        writeTags(dicomobject, dicomDataStream, Jdt.isWriteDefaultGroupLengths());
    }

    public void write(DicomObject dicomobject, OutputStream outputstream, boolean flag, int i, boolean flag1) throws DicomException, java.io.IOException {
        write(dicomobject, outputstream, flag, i, flag1, true);
    }

    /**
     * The data set is written with syntax i even when existing file meta information names
     * another; that header is written unchanged.
     */
    public void write(DicomObject dicomobject, OutputStream outputstream, boolean flag, int i, boolean flag1, boolean flag2) throws DicomException, java.io.IOException {
        DicomObject dicomobject1 = dicomobject.getFileMetaInformation();
        if (flag) {
            if (dicomobject1 == null)
                dicomobject.changeDICOMFileMetaInformation(i);
            writeHeader(dicomobject, outputstream);
        }
        DicomValueWriter dicomDataStream = new DicomValueWriter(outputstream);
        dicomDataStream.setUndefinedLengthSequences(flag1);
        dicomDataStream.setTransferSyntax(i);
        log.debug(new StringBuffer().append("DicomObject.writeTags. transfer syntax: ").append(i).toString());
        writeTags(dicomobject, dicomDataStream, flag2);
    }

    /**
     * File meta information must be set. The zero preamble and the ASCII bytes 68, 73, 67, 77
     * ("DICM") are what DicomReader checks for; group 2 uses syntax 8194 and flag true.
     */
    void writeHeader(DicomObject dicomobject, OutputStream outputstream) throws java.io.IOException, DicomException {
        log.debug("DicomObject.writeHeader.");
        byte abyte0[] = new byte[128];
        DicomValueWriter dicomDataStream = new DicomValueWriter(outputstream);
        dicomDataStream.setTransferSyntax(8194);
        for (int i = 0; i < abyte0.length; i++)
            abyte0[i] = 0;

        dicomDataStream.write(abyte0);
        dicomDataStream.write(68);
        dicomDataStream.write(73);
        dicomDataStream.write(67);
        dicomDataStream.write(77);
        writeTags(dicomobject.getFileMetaInformation(), dicomDataStream, true);
    }

    void writeTags(DicomObject dicomobject, DicomValueWriter dicomDataStream, boolean flag) throws java.io.IOException, DicomException {
        for (Enumeration enumeration = dicomobject.enumerateVRs(flag, dicomDataStream.getTransferSyntax(), dicomDataStream.isUndefinedLengthSequences()); enumeration.hasMoreElements();) {
            DataElement dataelement = (DataElement) enumeration.nextElement();
            // Each element's fragments are written before its data.
            dataelement.writeFragments(dicomDataStream);
            dataelement.writeData(dicomDataStream, flag);
        }

    }

}
