package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class DataElement extends TagValue {

    static final int STATUS_CONTINUE = 1;

    static final int STATUS_END = 2;

    static final int STATUS_STOP = 3;

    static final int STATUS_SKIP = 4;

    class StopFlag {

        boolean stop = false;

        public void setStop(boolean value) {
            stop = value;
        }

        public boolean isStop() {
            return stop;
        }
    }

    /**
     * Holds the value length of this data element.
     */
    protected int valueLength = 0;

    /**
     * Holds the header length of this data element.
     */
    protected int headerLength = 0;

    /**
     * Holds the vr type of this data element.
     */
    protected int vrType = 0;

    /**
     * Flags to indicate whether or not this DataElement is empty, i.e. doesn't
     * have any data.
     */
    protected boolean isEmpty = false;

    protected JdtLogger logger = Jdt.getJdtLoggerFactory().getJdtLogger(
            DataElement.class);

    protected DataElement() {
        super();
        this.group = 0;
        this.element = 0;
        val = new Vector();
        vrType = 0;
        valueLength = 0;
        headerLength = 0;
        isEmpty = true;
    }

    /**
     * Constructor. Creates a new data element.
     */
    protected DataElement(int group, int element, int type) {
        super();
        this.group = group;
        this.element = element;
        this.vrType = type;
        this.isEmpty = true;
    }

    /**
     * Constructor. Creates a new data element.
     */
    protected DataElement(int group, int element, int type, Object value,
            int length) {
        super();
        this.group = group;
        this.element = element;
        this.val = new Vector();
        this.vrType = type;
        this.val.addElement(value);
        this.valueLength = length;
        this.isEmpty = false;
        this.headerLength = 8;
    }

    protected int lookupDictionaryEntry() {
        return DDict.lookupDDict(this.group, this.element);
    }

    /**
     * Write the header of this data element to the specified stream.
     */
    protected void writeHeader(ByteOrderOutputStream out) throws IOException, DicomException {
        logTag("VR.writeVRHeader", group, element);

        int tSyntax = out.getByteOrder();
        boolean prefVR = out.useUndefinedLength();
        int length = 0;

        byte zeroPad[] = {0, 0};

        out.writeShort(group); // write the group
        out.writeShort(element); // write the element

        // correct the transfer syntax in case of meta info group 0x0002,
        // which is always written explicit VR little endian
        if (group == 0x0002) {
            tSyntax = 8194;
        }

        // set the length of the element; sequences may be written with
        // undefined length
        length = valueLength;
        if (isEmpty) {
            length = 0;
        } else {
            if (vrType == 10 && prefVR) {
                length = -1;
            }
        }

        // multiple values of these types are written as fragments with
        // undefined length
        if (((vrType == 0x18) || (vrType == 0x8) || (vrType == 0x16))
                && val.size() > 1) {
            vrType = 8;
            length = 0xFFFFFFFF;
        }

        if (tSyntax == 8193 || tSyntax == 8227) {
            // Write an implicit VR. The length is a 4-byte signed (!) value
            out.writeInt(length);
        } else { // explicit VR
            if (vrType == 0x16) {
                vrType = lookupTypeOverride(group, element, tSyntax);
            }
            out.writeString(DDict.getTypeName(vrType).substring(0, 2)); // the
            // element type is an ascii string
            // The length format depends on the VR type
            switch (vrType) {
            case 0:
            case 8:
            case 10:
            case 22:
            case 24:
            case 27:
            case 29:
                out.write(zeroPad); // pad the header with 00
                out.writeInt(length); // length is a 4-byte integer
                break;
            default: // short format
                out.writeShort(length);
                break;
            }
        }
    }

    /**
     * Write the items of the sequence
     */
    private void writeItems(DicomValueWriter writer, DicomObject dcmobject,
            boolean inSequence) throws IOException, DicomException {
        // put every data element to the output stream
        Enumeration enumeration = dcmobject.enumerateVRs(inSequence, writer
                .getByteOrder(), writer.useUndefinedLength());

        while (enumeration.hasMoreElements()) {
            DataElement element = (DataElement) enumeration.nextElement();
            element.writeHeader(writer);
            element.writeData(writer, inSequence);
        }
    }

    /**
     * Write the sequence items to a stream.
     */
    private void writeSequenceItems(DicomValueWriter writer, boolean inSequence)
            throws DicomException, IOException {
        // put every sequence item to the stream
        DicomObject dcmobject;

        if (writer.useUndefinedLength()) {
            for (int i = 0; i < val.size(); i++) {
                dcmobject = (DicomObject) val.elementAt(i);
                writer.writeShort(0xFFFE);
                writer.writeShort(0xE000);
                writer.writeInt(-1); // don't know the item length
                writeItems(writer, dcmobject, inSequence);
                writer.writeShort(0xFFFE); // write the item delimitation item
                writer.writeShort(0xE00D);
                writer.writeInt(0);
            }
            writer.writeShort(0xFFFE); // write the sequence delimitation item
            writer.writeShort(0xE0DD);
            writer.writeInt(0);
        } else { // write items with an explicit length
            for (int i = 0; i < val.size(); i++) {
                dcmobject = (DicomObject) val.elementAt(i);
                writer.writeShort(0xFFFE);
                writer.writeShort(0xE000);
                writer.writeInt(LengthCalculator.objectLength(dcmobject, writer
                        .getByteOrder(), writer.useUndefinedLength(), inSequence) - 8);
                writeItems(writer, dcmobject, inSequence);
            }
        }
    }

    private void writeFragments(DicomValueWriter writer) throws IOException,
            DicomException {
        for (int i = 0; i < val.size(); i++) {
            byte[] fragment = (byte[]) val.elementAt(i);
            writer.writeShort(0xFFFE);
            writer.writeShort(0xE000);
            writer.writeInt(fragment.length);
            if (fragment.length != 0)
                writer.write(fragment); // write the fragment
        }
        // write the sequence delimiter item
        writer.writeShort(0xFFFE);
        writer.writeShort(0xE0DD);
        writer.writeInt(0);
    }

    /**
     * Write the data of this data element to a stream.
     */
    protected void writeData(DicomValueWriter writer, boolean inSequence)
            throws IOException, DicomException {
        if ((valueLength == 0) || isEmpty) { // Data element of length zero,
            // write just the header
            logTag("VR.writeVRData <empty>", group, element);
            return;
        }
        if (vrType == 10) { // put the data of the sequence items to the
            // stream
            logTag("VR.writeVRData <sequence>", group, element);
            writeSequenceItems(writer, inSequence);
        } else if (((vrType == 0x18) || (vrType == 0x8) || (vrType == 0x16))
                && val.size() > 1) { // Data element with undefined value
            // length, the data has to be encoded in fragments of byte arrays
            logTag("VR.writeVRData <undefined length>", group, element);
            writeFragments(writer); // write the fragments of the byte array
        } else { // put the data element to the stream
            logTag("VR.writeVRData <normal>", group, element);
            int savedByteOrder = writer.getByteOrder();
            /**
             * GE private syntax: the pixel data is written as OW while
             * temporarily switching to explicit VR big endian.
             */
            if (DataElement.this.group == 0x7FE0
                    && DataElement.this.element == 0x0010
                    && writer.getByteOrder() == 8227) {
                logTag("GEPrivate syntax: setting pixeldata to OW and "
                        + "temporarely switching to ExplicitVRBigEndian "
                        + "to read big endian OW pixel data",
                        DataElement.this.group, DataElement.this.element);
                this.vrType = 24; // change vrType
                writer.setByteOrder(8195);
            }
            writer.writeValue(val, vrType);

            // switch back to the GE private syntax
            if (DataElement.this.group == 0x7FE0
                    && DataElement.this.element == 0x0010
                    && savedByteOrder == 8227) {
                logTag("switching back to GEPrivate", DataElement.this.group,
                        DataElement.this.element);
                writer.setByteOrder(8227);
            }
        }
    }

    /**
     * Read a data element from the input stream, after asking the reader
     * whether the data is to be read, skipped or not parsed at all.
     * 
     * @param object
     *                future parent of the data elements
     * @param dicomReader
     *                the calling reader
     * @param decoder
     *                The stream to read the data element from.
     * @param decSQ
     *                boolean, whether pixel data will be read
     * @return one of the STATUS_ constants
     * @throws java.io.IOException
     */
    protected int readElement(DicomObject object, DicomReader dicomReader,
            DicomValueReader decoder, boolean decSQ) throws IOException,
            DicomException {

        int readMore = DataElement.STATUS_END;
        // read header (tag, type and length)
        if (readHeader(decoder) == false) { // Skip element with invalid length
            // skip data bytes (tag and vr already read...)
            decoder.skipBytes(valueLength);
            return readMore;
        }
        if (decSQ == false && group == 0x7FE0 && element == 0x0010) {
            /**
             * Special handling of pixeldata: the data is skipped and the
             * reader is not called.
             */
            if (valueLength >= 0) {
                decoder.skipBytes(valueLength);
            } else {
                readFragmentList(decoder);
            }
            return readMore;
        } else if (group == 0xFFFE && element == 0xE00D) {
            return readMore;
        }
        // Check with the dicomReader whether values are
        // needed or expected by the creator of the dicomobject.
        TagReadEvent event = dicomReader.fireAfterReadHeader(object, group,
                element, vrType, valueLength, decoder);

        if (event != null && event.getDataReadStatus() != 0) {
            if (event.getDataReadStatus() == 1) {
                if (valueLength == -1) { // undefined length
                    readUndefinedLength(object, dicomReader, decoder);
                } else {
                    decoder.skipBytes(valueLength);
                }
                isEmpty = true;
                valueLength = 0;
                if (element != 0) {
                    return event.isStopReading() ? STATUS_STOP
                            : STATUS_CONTINUE;
                }
                // group length tag
                return event.isStopReading() ? STATUS_SKIP : STATUS_END;

            } else if (event.getDataReadStatus() == 2) {
                if (valueLength == -1) { // undefined length
                    readUndefinedLength(object, dicomReader, decoder);
                } else {
                    decoder.skipBytes(valueLength);
                }
                return event.isStopReading() ? STATUS_SKIP : STATUS_END;
            } else if (event.getDataReadStatus() == 3) {
                return event.isStopReading() ? STATUS_SKIP : STATUS_END;
            } else {
                return event.isStopReading() ? STATUS_SKIP : STATUS_END;
            }
        }
        // If length == -1, the end will depend on the embedded sequence
        // or fragmented pixeldata read
        StopFlag stopFlag = new StopFlag();
        readData(object, dicomReader, decoder, stopFlag);
        if (stopFlag.isStop())
            return STATUS_STOP;
        if (element != 0) {
            return (event != null && event.isStopReading()) ? STATUS_STOP
                    : STATUS_CONTINUE;
        }
        return (event != null && event.isStopReading()) ? STATUS_SKIP
                : STATUS_END;
    }

    private void readUndefinedLength(DicomObject object,
            DicomReader dicomReader, DicomValueReader inputStream)
            throws DicomException, IOException {
        switch (vrType) {
        case 0:
            readUndefinedSequence(object, dicomReader, inputStream);
            break;
        case 8:
        case 22:
        case 24:
            readFragmentList(inputStream);
            break;
        case 10:
            StopFlag stopFlag = new StopFlag();
            readSequence(object, dicomReader, inputStream, stopFlag);
            break;
        default:
            throw new DicomException(
                    "encountered illegal undefined length for VR: "
                            + DDict.getTypeCodeName(vrType));
        }
    }

    /**
     * Read the header of a data element.
     * 
     * @return false if the length does not fit the type of the element
     * @throws DicomException
     * @exception IOException
     */
    private boolean readHeader(ByteOrderInputStream decoder)
            throws IOException, DicomException {
        int tSyntax = decoder.getByteOrder();

        // read in the element tag
        group = decoder.readUnsignedShort();
        element = decoder.readUnsignedShort();
        try {
            logTag("VR.readVRHeader (ts: "
                    + UID.getUIDEntry(decoder.getByteOrder()).toString() + ")",
                    group, element);
        } catch (IllegalValueException ille) {
        } // unknown transfer syntax: the log line is left out

        // correct the transfer syntax in case of meta info group 0x0002
        if (group == 0x0002)
            tSyntax = 8194;

        if (element == 0x0000)
            vrType = 1; // group length
        else
            vrType = DDict.getTypeCode(group, element);

        // read the vr only for items which are explicit vr encoded
        if (tSyntax == 8193 || tSyntax == 8227) {
            // Implicit VR .. get the tag length (4 bytes signed integer)
            valueLength = decoder.readInt();
            headerLength = 8;
        } else {
            explicitVR: {
                // get the tag vr from stream
                String sVR = decoder.readString(2);

                // the item delimitation item carries no VR
                if (group != 0xFFFE || element != 0xE00D) {
                    try {
                        vrType = DDict.getTypeCode(sVR);
                    } catch (DicomException de) {
                        // Group 0x0002 may be encoded implicit VR: push back
                        // the supposed VR and read it as a 4-byte length
                        if (group == 0x0002 && Jdt.isReadFileMetaImplicit()) {
                            decoder.unread(sVR.getBytes());
                            valueLength = decoder.readInt();
                            headerLength = 8;
                            break explicitVR;
                        } else {
                            throw de;
                        }
                    }
                }

                // define number of bytes holding the length of this tag
                switch (vrType) {
                case 0:
                case 8:
                case 10:
                case 24:
                case 27:
                case 29:
                    // padding, 4 bytes signed integer
                    decoder.skipBytes(2);
                    valueLength = decoder.readInt();
                    headerLength = 12;
                    break;
                default:
                    // case 2 bytes
                    valueLength = decoder.readUnsignedShort();
                    headerLength = 8;
                }

                // an unknown explicit VR is replaced by the dictionary type
                if (Jdt.isLookupDDict() && vrType == 0) {
                    vrType = DDict.getTypeCode(group, element);
                }
            }
        }

        // check element length multiple of type length
        int len = DDict.getTypeFixed(vrType);
        if (len != 0) { // type has a fixed size
            if (valueLength % len != 0) {
                System.err.println("Data element: (" + group + "," + element
                        + "): " + DDict.getDescription(DDict.lookupDDict(group, element))
                        + " has an invalid length (" + valueLength
                        + ")\n    Skipping...");
                return false;
            }
        }

        return true;
    }

    /** Reads a single item from inside a sequence */
    private DicomObject readItem(DicomObject tagObj, DicomReader dicomReader,
            DicomValueReader decoder, StopFlag stopFlag) throws IOException,
            DicomException {
        DicomObject dcmobject = new DicomObject(tagObj);
        DataElement element;

        dcmobject.offset = decoder.getCount() - 4; // correct the offset
        long length = decoder.readInt();
        if (length == -1) { // unspecified length, read until item
            // delimitation item
            boolean end = false;
            // read all the elements of this item
            dcmobject.length = 0;

            while (!end) {
                element = new DataElement(); // create new data element
                int status = element.readElement(dcmobject, dicomReader,
                        decoder, true);

                if (element.group == 0xFFFE && element.element == 0xE00D) {
                    end = true;
                } else {
                    dcmobject.length += element.headerLength;
                    dcmobject.length += element.valueLength;
                    if (status == STATUS_CONTINUE) {
                        dcmobject.push(element); // put it to the dicom object
                    } else if (status == STATUS_STOP) {
                        dcmobject.push(element); // put it to the dicom object
                        stopFlag.setStop(true);
                        return dcmobject;
                    } else if (status == STATUS_END) {
                        // nothing
                    } else if (status == STATUS_SKIP) {
                        stopFlag.setStop(true);
                        return dcmobject;
                    }
                }
            }
        } else { // specified length
            // read all the elements of this item
            dcmobject.length = 0;
            long end = decoder.getCount() + length;
            while (decoder.getCount() != end) {
                element = new DataElement(); // create new data element
                int status = element.readElement(dcmobject, dicomReader,
                        decoder, true);
                dcmobject.length += element.headerLength;
                dcmobject.length += element.valueLength;
                if (status == STATUS_CONTINUE) {
                    dcmobject.push(element); // put it to the dicom object
                } else if (status == STATUS_STOP) {
                    dcmobject.push(element); // put it to the dicom object
                    stopFlag.setStop(true);
                    return dcmobject;
                } else if (status == STATUS_END) {
                } else if (status == STATUS_SKIP) {
                    stopFlag.setStop(true);
                    return dcmobject;
                }

            }
        }

        dcmobject.length += 16;
        return dcmobject; // return dcmobject
    }

    /**
     * Read a sequence from the stream.
     */
    private Vector readSequence(DicomObject tagObj, DicomReader dicomReader,
            DicomValueReader decoder, StopFlag stopFlag) throws DicomException,
            IOException {
        long end;
        int group, element;
        boolean stop;

        Vector theObjects = new Vector();

        // read known length
        if (valueLength != -1) {
            end = decoder.getCount() + valueLength;
            // initialize this tag length
            valueLength = 0;
            // read items until end-of-sequence is reached
            while (decoder.getCount() != end) {
                // read the element group and element number
                group = decoder.readUnsignedShort();
                element = decoder.readUnsignedShort();
                if ((group == 0xFFFE) && (element == 0xE000)) {
                    // read the items from the stream
                    DicomObject dcmobject = readItem(tagObj, dicomReader,
                            decoder, stopFlag);
                    if (dcmobject != null) {
                        // increase this tag length
                        valueLength += dcmobject.length;
                        // add the item to the sequence
                        theObjects.addElement(dcmobject);
                        if (stopFlag.isStop())
                            break;
                    }
                }
            }
        } else { // undefined length
            stop = false;
            valueLength = 0;

            while (!stop) {
                // read the element group and element number
                group = decoder.readUnsignedShort();
                element = decoder.readUnsignedShort();

                if ((group == 0xFFFE) && (element == 0xE000)) {
                    // read the items from the stream
                    DicomObject dcmobject = readItem(tagObj, dicomReader,
                            decoder, stopFlag);
                    if (dcmobject != null) {
                        // increase this tag length
                        valueLength += dcmobject.length;
                        // add the item to the sequence
                        theObjects.addElement(dcmobject);
                        if (stopFlag.isStop())
                            break;
                    }
                } else if ((group == 0xFFFE) && (element == 0xE0DD)) {
                    stop = true; // end of sequence
                    // read the 4 dummy bytes
                    decoder.skipBytes(4);
                } else { // unexpected tag
                    if (Jdt.isNoSeqDelim()) {
                        decoder.unreadShort(element); // write back
                        decoder.unreadShort(group); // write back
                        stop = true;
                    } else {
                        throw new DicomException("Unexpected tag read: ("
                                + group + "," + element + ") at offset "
                                + decoder.getCount());
                    }
                }
            }
        }
        // increase the length with header
        valueLength += 8;
        return theObjects;
    }

    /**
     * Reads a sequence from the file using undefined encoding, this means a
     * sequence is read until a sequence delimiter is encountered. This method
     * uses {@link #readItem(DicomObject, DicomReader, DicomValueReader, StopFlag) readItem}
     * to read elements inside the item. If the data does not start with an
     * item, it is read as fragments instead.
     */
    private Vector readUndefinedSequence(DicomObject tagObj,
            DicomReader dicomReader, DicomValueReader decoder)
            throws DicomException, IOException {
        int group, element;
        boolean assume_list = true;
        boolean stop = false;

        Vector theObjects = new Vector();
        // reset the length
        valueLength = 0;
        int savedByteOrder = decoder.getByteOrder();
        decoder.setByteOrder(8193);

        while (!stop) {
            // read the element group and element number
            group = decoder.readUnsignedShort();
            element = decoder.readUnsignedShort();
            if ((group == 0xFFFE) && (element == 0xE000)) {
                // the first item found marks this element as a sequence
                if (assume_list) {
                    vrType = 10;
                    assume_list = false;
                }
                DicomObject dcmobject = readItem(tagObj, dicomReader, decoder,
                        new StopFlag());
                if (dcmobject != null) {
                    valueLength += dcmobject.length;
                    theObjects.addElement(dcmobject);
                }
            } else if (((group == 0xFFFE) && (element == 0xE0DD))) {
                stop = true; // end of sequence
                // read the 4 dummy bytes
                decoder.skipBytes(4);
            } else {
                // not an item: push the tag back and read the data as
                // fragments
                if (assume_list) {
                    decoder.unreadShort(element); // write back
                    decoder.unreadShort(group); // write back
                    Vector theFragments = readFragments(decoder);
                    decoder.setByteOrder(savedByteOrder);
                    return theFragments;
                } else {
                    throw new DicomException("Unexpected tag read: (" + group
                            + "," + element + ") at offset " + decoder.getCount());
                }
            }
        }
        // increase the length with header
        valueLength += 8;
        decoder.setByteOrder(savedByteOrder);
        return theObjects;
    }

    private Vector readFragments(DicomValueReader decoder)
            throws DicomException, IOException {
        Vector theObjects = new Vector();
        boolean stop = false;
        // reset the length
        valueLength = 0;
        // byte array holder
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ByteOrderOutputStream bout = new ByteOrderOutputStream(ba);
        bout.setByteOrder(decoder.getByteOrder());

        // copy words until the sequence delimitation tag is found
        int group = decoder.readUnsignedShort();
        valueLength += 2;
        while (!stop) {
            int element = decoder.readUnsignedShort();
            if ((group == 0xFFFE) && (element == 0xE0DD)) {
                stop = true; // end of sequence
                decoder.skipBytes(4); // read the 4 dummy bytes
                valueLength -= 2;
                theObjects.addElement(ba.toByteArray());
            } else {
                bout.writeShort(group);
                valueLength += 2;
                group = element;
            }
        }
        return theObjects;
    }

    /**
     * Reads the fragmentlist of a undefined length element
     */
    private Vector readFragmentList(DicomValueReader decoder)
            throws DicomException, IOException {
        Vector theObjects = new Vector();
        int group, element;
        while (true) {
            group = decoder.readUnsignedShort();
            element = decoder.readUnsignedShort();
            valueLength += 4;
            // check for sequence delimiter
            if ((group == 0xFFFE) && (element == 0xE0DD)) {
                // end of sequence
                decoder.skipBytes(4); // read the 4 dummy bytes
                valueLength += 4;
                break;
            }
            if ((group == 0xFFFE) && (element == 0xE000)) {
                // read the item or fragment
                int fLength = decoder.readInt();
                valueLength += 4;
                if (fLength < 0) {
                    throw new DicomException("Invalid fragment length: "
                            + fLength + " at offset " + decoder.getCount());
                }
                byte[] theFragment = readFragmentBytes(decoder, fLength);
                valueLength += fLength;
                theObjects.addElement(theFragment); // add the fragment to the
                // list
            } else {
                throw new DicomException(
                        "Unexpected tag encountered: (" + group + "," + element + ").");
            }
        }
        return theObjects;
    }

    /**
     * Reads a fragment of the given length, growing the buffer only as the
     * data actually arrives from the stream.
     */
    private static byte[] readFragmentBytes(DicomValueReader decoder,
            int length) throws IOException {
        final int chunkSize = 65536;
        if (length <= chunkSize) {
            byte[] data = new byte[length];
            decoder.readFully(data);
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        int remaining = length;
        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, chunkSize)];
            decoder.readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    /**
     * When a DA tag has length 8, check whether the next bytes look like a
     * known tag rather than a date; if so, the length is reset to zero.
     */
    private void fixDateCorruption(DicomValueReader decoder) throws IOException {
        if (vrType == 0x0B && valueLength == 8) {
            logTag("Checking DA corruption for:", getGroup(), getElement());
            // don't do anything if this is the last tag (i.e. 0 bytes further
            // to read)
            int nbAvailable = decoder.available();
            if (nbAvailable == 0) {
                logger.debug("0 bytes available in stream: -> resetting tag length to 0");
                valueLength = 0;
                return;
            }

            // do we hit bytes that can be interpreted as a valid tag?
            decoder.mark(8);
            int testGroup = decoder.readUnsignedShort();
            int testElem = decoder.readUnsignedShort();
            boolean couldBeTagBasedOnDDict = (DDict.lookupDDict(testGroup,
                    testElem) != 1189);
            if (couldBeTagBasedOnDDict) {
                logTag("\t8 next bytes can be interpreted as a known tag",
                        testGroup, testElem);
            } else {
                logTag("\t8 next bytes can NOT be interpreted as a known tag",
                        testGroup, testElem);
            }
            decoder.reset();
            boolean couldBeTagBasedOnFormat = false;
            byte[] supposedDAFormat = new byte[8];
            decoder.read(supposedDAFormat);
            for (int i = 0; i < supposedDAFormat.length; i++) {
                // a date consists of numerical chars only
                if (supposedDAFormat[i] < 0x30 || supposedDAFormat[i] > 0x39) {
                    logTag("\tfound non-numerical char for", getGroup(),
                            getElement());
                    couldBeTagBasedOnFormat = true;
                    break;
                }
            }
            if (!couldBeTagBasedOnFormat) {
                logTag("\tall chars numerical for", getGroup(), getElement());
            }
            decoder.reset();
            if (couldBeTagBasedOnDDict && couldBeTagBasedOnFormat) {
                logger.debug("\t-> RESETTING length to 0");
                valueLength = 0;
            } else {
                logger.debug("\t-> keeping tag as is");
            }
        }
    }

    /**
     * Read data of this DataElement from the decoder.
     */
    private void readData(DicomObject dcmobject, DicomReader dicomReader,
            DicomValueReader decoder, StopFlag stopFlag) throws IOException,
            DicomException {
        if (Jdt.isFixDA()) {
            fixDateCorruption(decoder);
        }
        // Data element of length zero, just initialise the Type
        if (valueLength == 0) {
            logTag("VR.readVRData <empty>", group, element);
            isEmpty = true;
            val = new Vector();
        } else {
            isEmpty = false;
            if (vrType == 10) { // put the data of the sequence items to
                // the object
                logTag("VR.readVRData <sequence>", group, element);
                Vector v = readSequence(dcmobject, dicomReader, decoder,
                        stopFlag);
                val = v;
            } else if (valueLength == -1) { // Data element with undefined value
                // length, need to handle this for data fragments
                if (vrType == 0) {
                    logTag(
                            "VR.readVRData <type unknown and undefined length>",
                            group, element);
                    val = readUndefinedSequence(dcmobject, dicomReader, decoder);
                } else if (vrType == 8 || vrType == 24) {
                    logTag("VR.readVRData <type OB or OW and undefined length>",
                            group, element);
                    val = readFragmentList(decoder);
                } else {
                    throw new DicomException(
                            "illegal type with undefined length: "
                                    + DDict.getTypeCode(vrType));
                }
            } else { // put the data element to the object
                int savedByteOrder = decoder.getByteOrder();
                try {
                    logTag("VR.readVRData <normal>", group, element);

                    /**
                     * GE private syntax: the pixel data is read as OW while
                     * temporarily switching to explicit VR big endian.
                     */
                    if (DataElement.this.group == 0x7FE0
                            && DataElement.this.element == 0x0010
                            && savedByteOrder == 8227) {
                        logTag("GEPrivate syntax: setting pixeldata to OW and "
                                + "temporarely switching to ExplicitVRBigEndian "
                                + "to read big endian OW pixel data",
                                DataElement.this.group,
                                DataElement.this.element);
                        this.vrType = 24; // change vrType
                        decoder.setByteOrder(8195);
                    }

                    val = decoder.readValues(vrType, valueLength);
                    // switch back to the GE private syntax
                    if (DataElement.this.group == 0x7FE0
                            && DataElement.this.element == 0x0010
                            && savedByteOrder == 8227) {
                        logTag("switching back to GEPrivate",
                                DataElement.this.group, DataElement.this.element);
                        decoder.setByteOrder(8227);
                    }
                } catch (Exception e) {
                    logger.warn("Encoding error in data of ("
                            + DumpUtils.toHexString(group, 4) + "," + DumpUtils.toHexString(element, 4)
                            + "), " + "tag excluded from dataset");
                    e.printStackTrace();
                    decoder.setByteOrder(savedByteOrder);
                    isEmpty = true;
                    valueLength = 0;
                    val = new Vector();
                    return;
                }
            }
        }
    }

    /**
     * Lookup possible type override to allow dialect handling; currently
     * always OW.
     */
    private int lookupTypeOverride(int group, int element, int tSyntax) {
        int chkGroup = DDict.lookupDDict(group, element);
        switch (chkGroup) {
        case 1184:
            return 24;
        case 1189:
            return 24;
        }
        return 24;
    }

    /**
     * Convenience method to log a tag description, using DumpUtils.
     */
    private void logTag(String msg, int group, int element) {
        logger.debug(msg + " " + DumpUtils.tagDescriptionString(group, element));
    }
}
