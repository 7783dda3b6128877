/*
 * Reads and writes one DICOM data element (tag, type code, length and value) on primitive streams,
 * including nested sequences and fragmented pixel data. On reading, readVR parses the header and
 * lets the DicomReader listener choose to read, skip or drop the value. readVRData then hands off
 * to the sequence, undefined-length or plain-value readers, and readVR returns a PUSH/SKIP plus
 * CONTINUE/STOP code to the caller. Sequences recurse: readSequence calls readSequenceItem, which
 * builds a VR per nested element and calls readVR again, with a shared ReadState carrying a stop
 * request outward. On writing, writeVRHeader must run before writeVRData for each element, and the
 * header's choice of defined or undefined length must match what the data writer emits.
 */
package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class represents a DICOM data element including tag, vr type and value
 * field. A VR can have normal primitive values but also a SQ type value
 * containing a list of nested DicomObjects (values field is a
 * List<DicomObject>). Therefore the value field is of generic type Object type
 * but in most cases it will be a specific type list. A VR can also be
 * compressed pixeldata if it is of type OB or OW. In this case the values field
 * is a List<ByteArray> (containing fragments) of length 1 when it is a single
 * fragment, in case of a single valued frame, or length >=2 when it is a
 * multi-valued frame.
 */

public class VR extends DataElement {

    /**
     * Item, item-delimiter and sequence-delimiter tags all share group 0xFFFE and differ only by
     * element, so readers compare both parts.
     */
    public static final int ITEM_TAG_GROUP = 0xFFFE;

    public static final int ITEM_TAG_ELEMENT = 0xE000;

    public static final int SEQDELIM_TAG_GROUP = 0xFFFE;

    public static final int SEQDELIM_TAG_ELEMENT = 0xE0DD;

    public static final int ITEMDELIM_TAG_GROUP = 0xFFFE;

    public static final int ITEMDELIM_TAG_ELEMENT = 0xE00D;

    private static final long serialVersionUID = 1L;

    /**
     * Records how a sequence was last read; SEQ_NEW means it was never read from a stream.
     * mustWriteUndefLenSeq uses it to keep the original length style.
     */
    static final int SEQ_NEW = 0x01;

    static final int SEQ_UNDEFLEN = 0x02;

    static final int SEQ_DEFLEN = 0x03;

    /*
     * these are the return values of read... methods which tell the
     * calling code what to do next
     */

    static final int PUSH_AND_CONTINUE = 1;

    /**
     * A PUSH code means the caller adds the element to its containing DicomObject and a SKIP code
     * means it drops it. STOP means the caller must stop reading further elements, CONTINUE that
     * it may go on.
     */
    static final int SKIP_AND_CONTINUE = 2;

    static final int PUSH_AND_STOP = 3;

    static final int SKIP_AND_STOP = 4;

    /**
     * Header size in bytes as set by readVRHeader: 8 for implicit syntax or short explicit
     * lengths, 12 when 2 reserved bytes and a 32-bit length follow the type code. readSequenceItem
     * sums headerLen plus dataLen to get item lengths.
     */
    protected int headerLen = 0;

    /**
     * Set by readSequence to SEQ_DEFLEN or SEQ_UNDEFLEN, and passed on to
     * LengthUtils.sequenceItemLength when writing.
     */
    protected int seqLenState = SEQ_NEW; // 1==new or 2==undefined length

    // 3==defined length

    protected boolean readEncapsulated = false;

    protected transient JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(VR.class);

    /**
     * Creates an empty element to be filled by readVR; all tag, type and length fields start at
     * zero and the value list is empty.
     */
    protected VR(DicomObject dcm) {

        this.dcm = dcm;
        group = 0;
        element = 0;
        val = new ArrayList();
        dcm_type = 0;
        dataLen = 0;
        headerLen = 0;
    }

    /**
     * Leaves val, dataLen and headerLen as the superclass and field initializers set them; only
     * the tag and type are assigned.
     */
    protected VR(DicomObject dcm, int g, int e, int dcm_t) {

        this.dcm = dcm;
        group = g;
        element = e;
        dcm_type = dcm_t;

    }

    /**
     * Wraps exactly one value object, so the value list has size 1 and dataLen is taken from the
     * caller without checking it against the data.
     */
    protected VR(DicomObject dcm, int g, int e, int dcm_t, Object data, int data_l) {

        this.dcm = dcm;
        group = g;
        element = e;
        val = new ArrayList();
        dcm_type = dcm_t;
        val.add(data);
        dataLen = data_l;
        // 8 bytes is a 4-byte tag plus a 32-bit length, with no type code.
        headerLen = 8; // this is the header lenght when an implicit TS is

        // assumed
    }

    /*
     * restores the transient logger after deserialization
     */
    private Object readResolve() throws ObjectStreamException {

        log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
        return this;
    }

    /**
     * get vr type as defined by the DicomDictionary
     */

    protected int getDDType() {

        return DDict.lookupDDict(group, element);
    }

    protected void writeVRHeader(PrimitiveOutputStream os, int seqLengthOpt) throws IOException, DicomException {

        printDebugMessage("VR.writeVRHeader", group, element);

        int transSyn = os.getTransferSyntax();
        // dlen is written as a signed 32-bit value, so -1 below becomes the undefined length
        // 0xFFFFFFFF on the stream.
        int dlen = 0; // 32 bit data length of this vr field

        byte[] reserved = { 0x00, 0x00 }; // 16 bit space for special VRs

        os.writeInt16(group);
        os.writeInt16(element);

        // File meta elements are always written with ExplicitVRLittleEndian.
        if (group == 0x0002) {

            transSyn = TransferSyntax.ExplicitVRLittleEndian;
        }

        // compute dlen like specified by transfersyntax and seqLengthOpt

        dlen = (int) dataLen;

        // Type 10 is the sequence type written by writeSequence; whether it gets undefined length
        // depends on seqLengthOpt and how the sequence was read.
        if (dcm_type == 10 && mustWriteUndefLenSeq(seqLengthOpt)) {

            dlen = -1;

        } else {

            // Element types 8, 22 and 24 holding more than one value are fragment lists, which
            // writeMultiValuedOBOW writes as items closed by a sequence delimiter, so the header
            // needs undefined length.
            if ((dcm_type == 24 || dcm_type == 8 || dcm_type == 22)
                    && val.size() > 1) {

                dlen = -1;

            } else {

                // An element with no values gets length 0 even if dataLen still holds an older
                // value.
                if (size() == 0) {

                    dlen = 0;
                }
            }
        }

        // Implicit syntaxes write the tag followed directly by a 32-bit length, with no type code.
        if (transSyn == TransferSyntax.ImplicitVRLittleEndian
                || transSyn == TransferSyntax.GEPrivate) {

            os.writeInt32(dlen);

        } else {

            // Type 22 is fixed to OB or OW here and stays changed on this element after the call.
            if (dcm_type == 22) {

                dcm_type = selectOBOW(dcm, group, element, transSyn);
            }

            // Only logs a warning when top-level pixel data is OW under an encapsulated syntax;
            // the type is not changed.
            checkOBOW(dcm, group, element, transSyn);

            String typeDesc = DDict.getTypeName(dcm_type);
            // The explicit type code is the first two characters of the type name from the
            // dictionary.
            os.writeString(typeDesc.substring(0, 2));

            // These types take 2 reserved zero bytes and a 32-bit length (a 12-byte header); all
            // other types take a 16-bit length, so a dlen above 0xFFFF would not fit.
            switch (dcm_type) {

            case 0:
            case 8:
            case 10:
            case 22:
            case 24:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:

                os.write(reserved);
                os.writeInt32(dlen);
                break;

            default:
                os.writeInt16(dlen);
            }
        }
    }

    private void writeSequenceItem(MultiVROutputStream os, DicomObject seq_item, int seqLengthOpt, int groupLengthOpt)
            throws IOException, DicomException {

        // enumerateVRs receives the stream syntax and both length options, and each nested element
        // then writes its header before its data, recursing for nested sequences.
        Enumeration e = seq_item.enumerateVRs(os.getTransferSyntax(), seqLengthOpt, groupLengthOpt);

        while (e.hasMoreElements()) {

            VR vr = (VR) e.nextElement();
            vr.writeVRHeader(os, seqLengthOpt);
            vr.writeVRData(os, seqLengthOpt, groupLengthOpt);

        }
    }

    private boolean mustWriteUndefLenSeq(int seqLengthOpt) {

        // Option 8200 always writes undefined length and 8201 never does. 8208 uses undefined
        // length unless the sequence was read with defined length, so SEQ_NEW gives undefined.
        // 8209 uses it only if the sequence was read with undefined length, so SEQ_NEW gives
        // defined. Any other value throws IllegalArgumentException.
        if (seqLengthOpt == 8200) {

            return true;

        } else if (seqLengthOpt == 8201) {

            return false;

        } else if (seqLengthOpt == 8208) {

            return !(seqLenState == SEQ_DEFLEN);

        } else if (seqLengthOpt == 8209) {

            return (seqLenState == SEQ_UNDEFLEN);

        } else {

            throw new IllegalArgumentException("unknown seqLengthOpt");

        }
    }

    protected boolean isEncapsulatedPixelData() {

        // Pixel data with a single value is a plain value, not encapsulated; an empty list also
        // returns false.
        if (group == 0x7FE0 && element == 0x0010) {

            // if containing multiple fragments -> encapsulated

            return val.size() > 1;

        }

        return false;

    }

    private void writeSequence(MultiVROutputStream os, int seqLengthOpt, int grouplengthOpt) throws DicomException,
            IOException {

        // Undefined length wraps each item in an item tag with length 0xFFFFFFFF and an item
        // delimiter, then closes the sequence with a sequence delimiter. Defined length writes
        // only item tags with computed lengths and no delimiters.
        if (mustWriteUndefLenSeq(seqLengthOpt)) {

            for (int i = 0; i < val.size(); i++) {

                // for every DicomObject write item delim

                DicomObject si = (DicomObject) val.get(i);

                os.writeInt16(ITEM_TAG_GROUP);
                os.writeInt16(ITEM_TAG_ELEMENT);
                os.writeInt32(-1);

                writeSequenceItem(os, si, seqLengthOpt, grouplengthOpt);

                os.writeInt16(ITEMDELIM_TAG_GROUP);
                os.writeInt16(ITEMDELIM_TAG_ELEMENT);
                // Delimiter tags always carry a zero 32-bit length.
                os.writeInt32(0);

            }

            os.writeInt16(SEQDELIM_TAG_GROUP);
            os.writeInt16(SEQDELIM_TAG_ELEMENT);
            os.writeInt32(0);

        } else {

            for (int i = 0; i < val.size(); i++) {

                // for every DicomObject write an item of defined length

                DicomObject si = (DicomObject) val.get(i);

                os.writeInt16(ITEM_TAG_GROUP);
                os.writeInt16(ITEM_TAG_ELEMENT);
                // The length written is sequenceItemLength minus 8, the size of the item tag and
                // this length field; it must match the bytes writeSequenceItem then writes, or
                // readers lose their position.
                os.writeInt32((int) (LengthUtils.sequenceItemLength(si, seqLenState, os.getTransferSyntax(), seqLengthOpt,
                        grouplengthOpt) - 8));

                writeSequenceItem(os, si, seqLengthOpt, grouplengthOpt);

            }
        }
    }

    private void writeMultiValuedOBOW(MultiVROutputStream os) throws IOException, DicomException {

        // fragments: every fragment is written as an item of even length

        for (int i = 0; i < val.size(); i++) {

            ByteArray frame = (ByteArray) val.get(i);

            os.writeInt16(ITEM_TAG_GROUP);
            os.writeInt16(ITEM_TAG_ELEMENT);

            // Fragments are padded to even length; for example, a 5-byte fragment is written with
            // length 6 and one trailing zero byte.
            long length = frame.length() % 2 > 0 ? frame.length() + 1 : frame.length();

            os.writeInt32((int) length);

            // A zero-length fragment writes only its item tag and a zero length.
            if (frame.length() != 0) {

                os.write(frame);

                if (frame.length() % 2 > 0)
                    os.write(0); // add padding byte
            }
        }

        // close with SQDelim

        os.writeInt16(SEQDELIM_TAG_GROUP);
        // The fragment list ends with a sequence-delimiter tag and zero length, matching the
        // undefined length written by writeVRHeader.
        os.writeInt16(SEQDELIM_TAG_ELEMENT);
        os.writeInt32(0);

    }

    protected void writeVRData(MultiVROutputStream os, int seqLengthOpt, int groupLengthOpt) throws IOException,
            DicomException {

        // Types 8, 22, 24 and 30 are treated as byte data: several values are written as
        // fragments, one value directly, and an empty list writes nothing.
        switch (dcm_type) {

        case 8:
        case 22:
        case 24:
        case 30:

            if (val.size() > 1) {

                printDebugMessage("VR.writeVRData <multi valued OW or OB>", group, element);
                writeMultiValuedOBOW(os);
                break;

            } else {

                if (val.size() == 1) {

                    printDebugMessage("VR.writeVRData <single valued OW or OB>", group, element);

                    // The original syntax is saved so it can be restored after the temporary
                    // big-endian switch below.
                    int ts = os.getTransferSyntax();

                    // Pixel data in GEPrivate is written as big endian OW through a temporary
                    // switch to ExplicitVRBigEndian; the element keeps type 24 afterwards.
                    if (group == 0x7FE0 && element == 0x0010 && ts == TransferSyntax.GEPrivate) {

                        // GE private little endian stores pixel data as big
                        // endian OW
                        printDebugMessage("GEPrivate syntax: setting pixeldata to OW and temporarely switching to ExplicitVRBigEndian to read big endian OW pixel data",
                                group, element);
                        // Type 24 makes writeVRValues encode the pixel data as 16-bit words in
                        // big-endian order while the stream is switched.
                        dcm_type = 24;
                        os.setTransferSyntax(TransferSyntax.ExplicitVRBigEndian);

                    }

                    os.writeVRValues(val, dcm_type);

                    if (group == 0x7FE0 && element == 0x0010 && ts == TransferSyntax.GEPrivate) {

                        printDebugMessage("switching back to GEPrivate", group, element);
                        os.setTransferSyntax(TransferSyntax.GEPrivate);

                    }

                    break;
                }

                // With no values nothing is written, matching the zero length written by
                // writeVRHeader.
                break; // val.size==0 --> nothing to write
            }

        case 10:

            printDebugMessage("VR.writeVRData <sequence>", group, element);
            writeSequence(os, seqLengthOpt, groupLengthOpt);
            break;

        default:
            // Either a zero dataLen or an empty value list writes no value bytes.
            if (dataLen == 0 || size() == 0) {

                printDebugMessage("VR.writeVRData <empty>", group, element);
                break;
            }

            printDebugMessage("VR.writeVRData <normal>", group, element);
            os.writeVRValues(val, dcm_type);
            break;
        }

    }

    protected int readVR(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is) throws IOException,
            DicomException {

        // The offset before the header is passed to the listener so it can find where this element
        // starts.
        long offset = is.getOffset();

        readVRHeader(is);

        // 0xFFFFFFFF is the undefined-length marker and is allowed past the size limit; any other
        // length above Jdt.getMaxDataElementLength() aborts reading.
        if (dataLen > Jdt.getMaxDataElementLength() && dataLen != 0xffffffffL) {

            String s = String.format("value length of tag %s exceeds specified limit of %s, file probably corrupt",
                    DumpUtils.tagDescriptionString(group, element), Jdt.getMaxDataElementLength());

            log.fatal(s);

            throw new DicomException(s);
        }

        // consume & ignore
        if (group == ITEMDELIM_TAG_GROUP && element == ITEMDELIM_TAG_ELEMENT) {

            // The item delimiter's tag and length are already consumed by readVRHeader, so it has
            // no value to read and is never added.
            return SKIP_AND_CONTINUE;
        }

        // The listener's TagReadEvent sets the data read status: null or 0 reads the value, 1
        // skips the bytes but keeps the element, 2 skips the bytes and drops it, and 3 or other
        // values drop it without touching the stream here.
        TagReadEvent tre = dicomReader.fireAfterReadHeader(this, is, offset);

        // readVRData fills val and may change dataLen and dcm_type; the listener then sees the
        // read data through fireAfterReadData.
        if (tre == null || (tre != null && tre.getDataReadStatus() == 0)) {

            ReadState readState = new ReadState();

            readVRData(dcm, dicomReader, is, readState);

            if (tre != null) {
                tre = dicomReader.fireAfterReadData(tre);
            }

            if (readState.isStopped()) {
                return PUSH_AND_STOP;
            } else {
                // Elements with element number 0 are never added after a normal read; a stop
                // request from a nested item still forces PUSH_AND_STOP.
                if (element != 0) {
                    return (tre != null && tre.isStopReading() ? PUSH_AND_STOP : PUSH_AND_CONTINUE);
                } else {
                    return (tre != null && tre.isStopReading() ? SKIP_AND_STOP : SKIP_AND_CONTINUE);
                }
            }
        } else if (tre.getDataReadStatus() == 1) {

            // skip the data!

            // In case of a sequence or multivalued pixeldata, length is
            // undefined, so we must completely read the seq.

            if (dataLen == 0xffffffffL) {

                // skip undefined length stuff
                skipUndefinedLengthTag(dcm, dicomReader, is);

            } else {

                // For a skipped element of defined length, exactly dataLen bytes are passed over.
                is.skipBytes(dataLen);

            }

            // The element is kept with length 0 so enclosing item lengths do not count the skipped
            // bytes.
            dataLen = 0;

            if (element != 0) {

                return (tre.isStopReading() ? PUSH_AND_STOP : PUSH_AND_CONTINUE);

            } else {

                return (tre.isStopReading() ? SKIP_AND_STOP : SKIP_AND_CONTINUE);
            }

        } else if (tre.getDataReadStatus() == 2) {

            // When the listener asks to stop, the value bytes are left unread.
            if (tre.isStopReading()) {

                return SKIP_AND_STOP;

            } else {

                if (dataLen == 0xffffffffL) {

                    // skip undefined length stuff
                    skipUndefinedLengthTag(dcm, dicomReader, is);

                } else {

                    is.skipBytes(dataLen);

                }

                return SKIP_AND_CONTINUE;
            }

        } else if (tre.getDataReadStatus() == 3) {

            // Status 3 drops the element and leaves the stream as the listener left it.
            return tre.isStopReading() ? SKIP_AND_STOP : SKIP_AND_CONTINUE;

        } else {

            // unknown status: skip the tag

            return tre.isStopReading() ? SKIP_AND_STOP : SKIP_AND_CONTINUE;

        }
    }

    private void skipUndefinedLengthTag(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is)
            throws DicomException, IOException {

        // The lists these readers return are discarded, so only the stream position and dataLen
        // change; readSequence gets its own ReadState, so stops inside the skipped sequence do not
        // reach the caller.
        switch (dcm_type) {

        case 0:

            readUNVRUndefinedLength(dcm, dicomReader, is);
            break;

        case 8:
        case 22:
        case 24:

            // becomes fragments list
            readCompressedPixelData(is);
            break;

        case 10:

            readSequence(dcm, dicomReader, is, new ReadState());
            break;

        default:

            throw new DicomException("encountered illegal undefined length for VR: " + DDict.getTypeCodeName(dcm_type));

        }
    }

    private boolean readVRHeader(PrimitiveInputStream is) throws IOException, DicomException {

        // The offset is taken before the tag is read and is used only in the debug message.
        long offset = is.getOffset();

        int ts = is.getTransferSyntax();
        group = is.readUInt16();
        element = is.readUInt16();
        String tc = null;

        // File meta elements (group 0x0002) are always read with ExplicitVRLittleEndian, whatever
        // the stream's syntax.
        if (group == 0x0002) {

            ts = TransferSyntax.ExplicitVRLittleEndian;
        }

        // Element 0 always gets type 1, whatever the dictionary says.
        if (element == 0) {

            dcm_type = 1; // DicomDictionary says UL

        } else if (DDictBase.isPrivateTag(group, element)) {

            String creator = null;

            // in case of exception when getting private creator
            // we do a normal typecode lookup
            try {

                // element >> 8 gives the creator slot of a private tag; for example, element
                // 0x1010 gives 0x10, whose string value selects the private dictionary entry.
                creator = dcm.getString_ge(group, element >> 8, 0);
                dcm_type = DDict.getTypeCode(group, element, creator);

            } catch (Throwable ex) {

                log.warn("Exception while getting private creator for private data element: " + ex);
                creator = null;
                dcm_type = DDict.getTypeCode(group, element);
            }

        } else if (DDictBase.isPrivateCreatorTag(group, element)) {

            // Private creator elements always get type 6.
            dcm_type = 6; // LO

        } else {

            dcm_type = DDict.getTypeCode(group, element);

        }

        // The label lets the implicit file-meta fallback below leave the explicit branch early,
        // skipping the length switch and the dictionary re-lookup.
        header: if (ts == TransferSyntax.ImplicitVRLittleEndian || ts == TransferSyntax.GEPrivate) {

            dataLen = is.readUInt32AsLong();
            headerLen = 8;
            adjustTypes();

        } else {

            // In explicit syntaxes the two characters after the tag are the type code; outside
            // item delimiters it replaces the dictionary type.
            tc = is.readString(2); // read type code

            // item delimiters carry no type code of their own
            if (group != ITEMDELIM_TAG_GROUP || element != ITEMDELIM_TAG_ELEMENT) {

                try {

                    dcm_type = DDict.getTypeCode(tc);

                } catch (DicomException ex) {

                    // An unknown type code in group 0x0002 can be read as implicit when
                    // Jdt.isReadFileMetaImplicit() is set: the two bytes are pushed back and read
                    // as part of a 32-bit length.
                    if (group == 0x0002 && Jdt.isReadFileMetaImplicit()) {

                        /*
                         * this is implicit, unread the 2 chars of the type code
                         * and go get the word that's next
                         */
                        is.unread(tc.getBytes());
                        dataLen = is.readUInt32AsLong();
                        headerLen = 8;
                        break header;

                    } else {

                        throw ex;
                    }
                }
            }

            // some VRs -> skip 2 bytes -> read uint32 datalen
            // else read uint16 datalen

            switch (dcm_type) {

            // These types have 2 reserved bytes before a 32-bit length, mirroring the layout
            // writeVRHeader uses.
            case 0:
            case 8:
            case 10:
            case 24:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:

                // 2 reserved bytes
                is.skipBytes(2);
                dataLen = is.readUInt32AsLong();

                headerLen = 12;

                break;

            default: // all other VRs have a 16 bit dataLen

                // A 16-bit length limits the value to at most 0xFFFF bytes.
                dataLen = is.readUInt16();
                headerLen = 8;
            }

            // When Jdt.isLookupDDict() is set, a type code of 0 is replaced by the dictionary type
            // for the tag.
            if (Jdt.isLookupDDict() && dcm_type == 0) {

                dcm_type = DDict.getTypeCode(group, element);
            }

        }

        // VERBOSE LOG INFO
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("VR.readVRHeader (ts: ").append(
                    UID.getUIDEntry(is.getTransferSyntax()).getValue()).append(") offset: ");
            sb.append(offset).append(" length: ").append(dataLen);

            if (tc != null) {
                sb.append(" VR: ").append(tc);
            }

            printDebugMessage(sb.toString(), group, element);

        } catch (IllegalValueException ex) {
            // just print when our UIDs are ok
        }

        // Undefined-length pixel data sets readEncapsulated, which is never reset on this element.
        if (group == 0x7FE0 && element == 0x0010 && dataLen == 0xFFFFFFFFl) {

            readEncapsulated = true;

        }

        return true;
    }

    private void adjustTypes() {

        // with implicit VR the type code is taken from the data dictionary;
        // pixel data, waveform data and palette LUT data are read as OW

        if (dcm_type == 22) {

            // lookupDDict is compared here with full 32-bit tag values, and with -1 in
            // checkCorruptDAs.
            int tag = DDict.lookupDDict(group, element);

            if (tag == 0x7FE00010 || tag == 0x54001010 || tag == 0x00281201 || tag == 0x00281202
                    || tag == 0x00281203 || tag == 0x00281221 || tag == 0x00281222
                    || tag == 0x00281223) {

                dcm_type = 24;
            }
        }
    }

    DicomObject readOrphanedSequenceItem(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream multiVRin)
            throws java.io.IOException, DicomException {

        // The caller must already have consumed the item tag, since readSequenceItem starts by
        // reading the item's 32-bit length.
        ReadState readState = new ReadState();
        return readSequenceItem(dcm, dicomReader, multiVRin, readState);
    }

    private DicomObject readSequenceItem(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is,
            ReadState readState) throws IOException, DicomException {

        DicomObject item = new DicomObject(dcm);
        // 4 is subtracted because the item tag was read just before this method was called.
        item.offset = is.getOffset() - 4;

        long len = is.readUInt32AsLong();

        if (len == 0xFFFFFFFFL) {

            item.setSeqItemLenState(SEQ_UNDEFLEN);

            boolean item_end = false;
            // item.length sums headerLen plus dataLen of every element read, including skipped
            // ones; the closing delimiter is not counted.
            item.length = 0;

            while (!item_end) {

                VR vr = new VR(item);

                int rs = vr.readVR(item, dicomReader, is);

                // Only the element is compared with the item-delimiter element; group 0xFFFE is
                // shared by ITEM_TAG_GROUP and ITEMDELIM_TAG_GROUP.
                if (vr.group == ITEM_TAG_GROUP && vr.element == ITEMDELIM_TAG_ELEMENT) {

                    // end of item

                    break;

                } else {

                    item.length += vr.headerLen;
                    item.length += vr.dataLen;

                }

                if (rs == PUSH_AND_CONTINUE) {

                    item.push(vr);

                } else if (rs == PUSH_AND_STOP) {

                    item.push(vr);
                    readState.setStopped(true);
                    return item;

                } else if (rs == SKIP_AND_CONTINUE) {

                    // do nothing

                } else if (rs == SKIP_AND_STOP) {

                    readState.setStopped(true);
                    return item;

                }
            }

        } else {

            item.setSeqItemLenState(SEQ_DEFLEN);

            item.length = 0;

            // A defined-length item ends once the stream offset reaches the item start plus len;
            // an element that runs past end also ends the loop.
            long end = is.getOffset() + len;

            while (is.getOffset() < end) {

                VR vr = new VR(item);

                int rs = vr.readVR(item, dicomReader, is);

                item.length += vr.headerLen;
                item.length += vr.dataLen;

                if (rs == PUSH_AND_CONTINUE) {

                    item.push(vr);

                } else if (rs == PUSH_AND_STOP) {

                    item.push(vr);
                    readState.setStopped(true);
                    return item;

                } else if (rs == SKIP_AND_CONTINUE) {

                    // do nothing

                } else if (rs == SKIP_AND_STOP) {

                    readState.setStopped(true);
                    return item;

                }
            }
        }

        // 16 bytes are added to every finished item in both branches; for example, one element
        // with an 8-byte header and 4 data bytes gives 28. Items that stop early return before
        // this line.
        item.length += 16; // first tag and delim tag

        // The listener is notified only for items read to their end, not for items cut short by a
        // stop.
        dicomReader.fireAfterReadSequenceItem(this, item, is);

        return item;
    }

    private List readSequence(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is, ReadState readState)
            throws DicomException, IOException {

        // keeps reading sequence items till the end of the sequence
        // (defined length or sequence delimiter)

        List seq = new ArrayList();

        // dataLen is rebuilt from the item lengths while reading, replacing the value from the
        // header.
        if (dataLen != 0xFFFFFFFFl) {

            seqLenState = SEQ_DEFLEN;

            long end = is.getOffset() + dataLen;
            dataLen = 0;

            while (is.getOffset() < end) {

                // Tags other than item tags are consumed 4 bytes at a time and ignored in a
                // defined-length sequence.
                int tagg = is.readUInt16();
                int tage = is.readUInt16();

                if (tagg == ITEM_TAG_GROUP && tage == ITEM_TAG_ELEMENT) {

                    DicomObject seq_item = readSequenceItem(dcm, dicomReader, is, readState);

                    if (seq_item != null) {

                        dataLen += seq_item.length;
                        seq.add(seq_item);

                        if (readState.isStopped()) {

                            break;
                        }

                    }
                }
            }

        } else {

            seqLenState = SEQ_UNDEFLEN;

            boolean seq_end = false;
            dataLen = 0;

            while (!seq_end) {

                int tagg = is.readUInt16();
                int tage = is.readUInt16();

                if (tagg == ITEM_TAG_GROUP && tage == ITEM_TAG_ELEMENT) {

                    DicomObject seq_item = readSequenceItem(dcm, dicomReader, is, readState);

                    if (seq_item != null) {

                        dataLen += seq_item.length;
                        seq.add(seq_item);

                        if (readState.isStopped()) {

                            break;

                        }
                    }

                } else if (tagg == SEQDELIM_TAG_GROUP && tage == SEQDELIM_TAG_ELEMENT) {

                    // Skips the 4-byte zero length that follows the sequence-delimiter tag.
                    is.skipBytes(4);
                    seq_end = true;

                } else {

                    if (Jdt.isNoSeqDelim()) {

                        log
                                .warn("unexpected tag read in private sequence of undefined length and seqdelim=true: unreading 4bytes and treating this as end of sequence");
                        // The element is pushed back before the group so the group is read first
                        // again; the enclosing reader then sees the whole tag.
                        is.unreadUInt16(tage);
                        is.unreadUInt16(tagg);
                        seq_end = true;

                    } else {

                        log
                                .error("unexpected tag read in private sequence of undefined length and seqdelim=false: throwing exception");
                        // Without Jdt.isNoSeqDelim(), any tag other than an item or sequence
                        // delimiter aborts the read.
                        throw new DicomException("Unexpected tag read: (" + tagg + "," + tage + ") at offset "
                                + is.getOffset());

                    }
                }
            }
        }

        // dataLen in data part of seq: all items + len/delim items
        dataLen += 8; // don't forget delim item

        return seq;
    }

    /**
     * Reads a data element of unknown VR and undefined length as a sequence
     * encoded in implicit VR little endian.
     */
    private List readUNVRUndefinedLength(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is)
            throws DicomException, IOException {

        // Reading an element of unknown type as items only works if its content is a sequence of
        // items.
        List seq = new ArrayList();

        int orgts = is.getTransferSyntax();
        // Item contents are parsed with ImplicitVRLittleEndian. The stream's own syntax is
        // restored only after the sequence delimiter.
        is.setTransferSyntax(TransferSyntax.ImplicitVRLittleEndian);

        boolean firstTime = true;
        boolean seq_end = false;
        dataLen = 0;

        while (!seq_end) {

            int tagg = is.readUInt16();
            int tage = is.readUInt16();

            if (tagg == ITEM_TAG_GROUP && tage == ITEM_TAG_ELEMENT) {

                // Seeing a first item changes the element to type 10, so later code such as
                // writeVRData treats it as a sequence.
                if (firstTime) {

                    dcm_type = 10;
                    firstTime = false;
                }

                // Each item gets a fresh ReadState, so a stop requested inside these items does
                // not end this loop or the outer read.
                DicomObject seq_item = readSequenceItem(dcm, dicomReader, is, new ReadState());

                if (seq_item != null) {

                    dataLen += seq_item.length;
                    seq.add(seq_item);

                }

            } else if (tagg == SEQDELIM_TAG_GROUP && tage == SEQDELIM_TAG_ELEMENT) {

                is.skipBytes(4);
                seq_end = true;

            } else {

                if (Jdt.isNoSeqDelim()) {

                    log
                            .warn("unexpected tag read in private sequence of undefined length and seqdelim=true: unreading 4bytes and treating this as end of sequence");
                    is.unreadUInt16(tage);
                    is.unreadUInt16(tagg);
                    seq_end = true;

                } else {

                    log
                            .error("unexpected tag read in private sequence of undefined length and seqdelim=false: throwing exception");
                    throw new DicomException("Unexpected tag read: (" + tagg + "," + tage + ") at offset "
                            + is.getOffset());

                }
            }
        }

        // dataLen in data part of seq: all items + len/delimiters
        dataLen += 8; // don't forget delim item

        // The syntax is restored only on the normal path; a thrown DicomException leaves the
        // stream in implicit little endian.
        is.setTransferSyntax(orgts);

        return seq;
    }

    private List readVRUndefinedLengthHelper(MultiVRInputStream is) throws DicomException, IOException {

        List<byte[]> obar = new ArrayList<byte[]>();

        // Collects raw 16-bit words until a sequence-delimiter tag, encoding them again in the
        // stream's syntax.
        dataLen = 0;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrimitiveOutputStream primout = new PrimitiveOutputStream(bout);
        primout.setTransferSyntax(is.getTransferSyntax());

        // collect all 16 bit words up to the sequence delimiter,
        // looking one word ahead

        int tagg = is.readUInt16();
        // dataLen counts the bytes collected. For example, words W1, W2 then the delimiter give 2,
        // 4, 6, and then minus 2 on the delimiter, giving 4, the size of the two words kept.
        dataLen += 2;

        while (true) {

            int tage = is.readUInt16();

            // The delimiter is detected by pairing each word with the next one, so a group word is
            // only written once the following word proves it is not the delimiter.
            if (tagg == SEQDELIM_TAG_GROUP && tage == SEQDELIM_TAG_ELEMENT) {

                is.skipBytes(4);
                dataLen -= 2;
                break;

            } else {

                primout.writeInt16(tagg);
                dataLen += 2;

                tagg = tage;
            }
        }

        // The result is a one-element list holding all collected bytes.
        obar.add(bout.toByteArray());

        return obar;
    }

    /**
     * The compressed PixelData with value OB or OW is now kept as a list of
     * fragments (List containing ByteArray objects).
     */
    private List readCompressedPixelData(MultiVRInputStream is) throws DicomException, IOException {

        // The fragment list replaces the value list, so val holds ByteArray fragments rather than
        // decoded values.
        List<ByteArray> fragments = is.readFragments();

        // correct dataLen
        dataLen = 0;
        for (ByteArray byteArray : fragments) {

            // Each fragment counts its bytes plus an 8-byte item header, and the final 8 covers
            // the sequence delimiter; for example, fragments of 100 and 50 bytes give 108 + 58 + 8
            // = 174.
            dataLen += byteArray.length() + 8;
        }

        dataLen += 8;
        return fragments;
    }

    // resets the length of a DA element of length 8 when its value
    // looks like the next tag instead of a date
    private void checkCorruptDAs(MultiVRInputStream is) throws IOException {

        // Only type 11 (DA per the comment above) with exactly 8 bytes is checked.
        if (dcm_type == 11 && dataLen == 8) {

            printDebugMessage("Checking DA corruption for:", getGroup(), getElement());

            // With no bytes left in the stream, the 8-byte value is treated as absent.
            if (is.available() == 0) {

                log.debug("0 bytes available in stream: -> resetting tag length to 0");
                dataLen = 0;
                return;
            }

            // if next bytes can be interpreted as a known tag
            is.mark(8);

            // The same 8 bytes are checked twice from the mark: once as the start of a tag and
            // once as date digits, with reset between and after.
            boolean knownTag = false;

            int nextGroup = is.readUInt16();
            int nextElem = is.readUInt16();

            if (DDict.lookupDDict(nextGroup, nextElem) != -1) {

                printDebugMessage("\t8 next bytes can be interpreted as a known tag", nextGroup, nextElem);
                knownTag = true;

            } else {

                printDebugMessage("\t8 next bytes can NOT be interpreted as a known tag", nextGroup, nextElem);

            }

            is.reset();

            // if 8 next bytes are all numeric
            boolean illegalChar = false;
            byte[] buf = new byte[8];
            // The return value of read is ignored, so a short read leaves the rest of buf as
            // zeros, which count as non-digits.
            is.read(buf);

            for (int i = 0; i < buf.length; i++) {

                if (buf[i] < '0' || buf[i] > '9') {

                    printDebugMessage("\tfound non-numerical char for", getGroup(), getElement());
                    illegalChar = true;
                    break;

                }

            }

            if (!illegalChar) {

                printDebugMessage("\tall chars numerical for", getGroup(), getElement());

            }

            is.reset();

            // The length drops to 0 only when both tests point to a following tag; all-digit bytes
            // or an unknown tag keep the value.
            if (knownTag && illegalChar) {

                log.debug("\t-> RESETTING length to 0");
                dataLen = 0;

            } else {

                log.debug("\t-> keeping tag as is");

            }

            return;
        }

    }

    private void readVRData(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is, ReadState readState)
            throws IOException, DicomException {

        // The DA check runs before the empty test because it may set dataLen to 0, making the
        // element empty.
        if (Jdt.isFixDA()) {

            checkCorruptDAs(is);
        }

        // A zero length always yields an empty value list, whatever the type.
        if (dataLen == 0) {

            printDebugMessage("VR.readVRData <empty>", group, element);

            // don't put any value's in List

            val = new ArrayList();

        } else {

            // Sequences are read both with defined and with undefined length.
            if (dcm_type == 10) {

                printDebugMessage("VR.readVRData <sequence>", group, element);
                val = readSequence(dcm, dicomReader, is, readState);

            } else {

                // Undefined length is accepted only for unknown type 0 and the byte types 8, 22
                // and 24; every other type throws.
                if (dataLen == 0xffffffffl) {

                    // This is undefined length pixeldata or unknown
                    // tag

                    if (dcm_type == 0) {

                        printDebugMessage("VR.readVRData <type unknown and undefined length>", group, element);
                        val = readUNVRUndefinedLength(dcm, dicomReader, is);

                    } else if (dcm_type == 8 || dcm_type == 24 || dcm_type == 22) {

                        printDebugMessage("VR.readVRData <type OB or OW and undefined length>", group, element);
                        val = readCompressedPixelData(is);

                    } else {

                        throw new DicomException("illegal type with undefined length: " + DDict.getTypeCodeName(dcm_type));

                    }

                } else {

                    printDebugMessage("VR.readVRData <normal>", group, element);

                    int ts = is.getTransferSyntax();

                    // In GEPrivate syntax pixel data is retyped to 24 for good, while the
                    // big-endian switch lasts only for this read.
                    if (group == 0x7FE0 && element == 0x0010 && ts == TransferSyntax.GEPrivate) {

                        // GE private little endian stores pixel data as big
                        // endian OW
                        printDebugMessage("GEPrivate syntax: setting pixeldata to OW and temporarely switching to ExplicitVRBigEndian to read big endian OW pixel data",
                                group, element);
                        dcm_type = 24;
                        is.setTransferSyntax(TransferSyntax.ExplicitVRBigEndian);

                    }
                    try {
                        // The object's character sets are passed so string values are decoded with
                        // them.
                        val = is.readVRValues(dcm_type, dataLen, dcm.dicomCharsets());
                    } catch (EOFException ex) {
                        String s = "Encountered EOFException while reading data part of data element ";
                        s += DumpUtils.tagString(group, element) + " with specified length: " + dataLen;
                        s += ". Data Element will be added or not depending on value of Jdt property 'readincompletetag'";
                        log.error(s);
                        // The exception is rethrown after logging, and the GEPrivate syntax switch
                        // above is not undone on this path.
                        throw ex;
                    }
                    if (group == 0x7FE0 && element == 0x0010 && ts == TransferSyntax.GEPrivate) {

                        printDebugMessage("switching back to GEPrivate", group, element);
                        is.setTransferSyntax(TransferSyntax.GEPrivate);
                    }

                }
            }
        }
    }

    /**
     * Chooses OB (8) or OW (24) for an element of type 22. Top-level pixel data in any syntax
     * other than ImplicitVRLittleEndian, ExplicitVRLittleEndian or ExplicitVRBigEndian is OB. Other
     * pixel data is OB only with several fragments, and every other tag is OW.
     */
    private int selectOBOW(DicomObject dcm, int group, int element, int ts) {

        int tag = DDict.lookupDDict(group, element);

        // An element is top-level when its DicomObject has no parent.
        boolean topLevel = dcm.getParent() == null;
        boolean encapTS = ts != TransferSyntax.ExplicitVRLittleEndian
                && ts != TransferSyntax.ImplicitVRLittleEndian && ts != TransferSyntax.ExplicitVRBigEndian;

        switch (tag) {

        case 0x7FE00010:

            if (topLevel && encapTS) {

                return 8;

            } else {

                // OB for multiple fragments, OW for a single value

                if (val.size() > 1) {

                    return 8;

                } else {

                    return 24;
                }
            }

        default:

            return 24;
        }
    }

    private void checkOBOW(DicomObject dcm, int group, int element, int ts) {

        int tag = DDict.lookupDDict(group, element);

        boolean topLevel = dcm.getParent() == null;
        boolean encapTS = ts != TransferSyntax.ExplicitVRLittleEndian
                && ts != TransferSyntax.ImplicitVRLittleEndian && ts != TransferSyntax.ExplicitVRBigEndian;

        // Only type 24 is flagged; pixel data typed 8 or nested pixel data gives no warning.
        if (tag == 0x7FE00010 && topLevel && encapTS && dcm_type == 24) {

            log.warn("Pixeldata in top-level Data Set must have VR OB when transfer syntax is encapsulated");
        }
    }

    /**
     * The tag description is built only when debug logging is on.
     */
    private void printDebugMessage(String msg, int g, int e) {

        if (log.isDebugEnabled()) {

            log.debug(msg + " " + DumpUtils.tagDescriptionString(g, e));
        }
    }

    /**
     * A mutable flag shared by one chain of nested reads: once an item sets it, readSequence and
     * readVR stop, and readVR returns PUSH_AND_STOP.
     */
    class ReadState {

        boolean stopped = false;

        public void setStopped(boolean value) {

            stopped = value;
        }

        public boolean isStopped() {

            return stopped;
        }

    }

}
