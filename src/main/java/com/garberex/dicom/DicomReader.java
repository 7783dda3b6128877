package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads a DICOM stream into a DicomObject, with or without the 128-byte preamble, the "DICM"
 * marker and the group 2 file meta information, and notifies TagReadListeners registered per group
 * and element.
 */
public class DicomReader {

    protected JdtLogger log = Jdt.getJdtLoggerFactory()
            .getJdtLogger(DicomReader.class);

    private HashMap tagListeners = new HashMap();

    /** listeners for every tag */
    private Vector allTagListeners = new Vector();

    /**
     * Adds a listener that is told of every tag read, whatever its group and element.
     */
    public synchronized void addTagReadListener(TagReadListener listener) {
        allTagListeners.add(listener);
    }

    public void addTagReadListener(TagReadListener listener, int tag) {
        addTagReadListener(listener, DDict.getGroup(tag), DDict.getElement(tag));
    }

    /**
     * Listeners are keyed by group * 65535 + element, e.g. group 8, element 16 gives 524296;
     * fireAfterReadHeader builds the key the same way, so both must change together. Adding the
     * same listener twice registers it twice.
     */
    public synchronized void addTagReadListener(TagReadListener listener, int group, int element) {
        Integer integer = new Integer(group * 65535 + element);
        Vector vector = (Vector) tagListeners.get(integer);
        if (vector == null) {
            vector = new Vector();
            tagListeners.put(integer, vector);
        }
        vector.add(listener);
    }

    public synchronized void removeTagReadListener(TagReadListener listener, int tag) {
        removeTagReadListener(listener, DDict.getGroup(tag), DDict.getElement(tag));
    }

    public synchronized void removeTagReadListener(TagReadListener listener, int group, int element) {
        Integer integer = new Integer(group * 65535 + element);
        Vector vector = (Vector) tagListeners.get(integer);
        if (vector == null)
            return;
        // Vector.remove drops only the first registration, so a listener added twice stays
        // registered once.
        vector.remove(listener);
    }

    public DicomReader() {
    }

    public DicomObject read(InputStream inputstream) throws java.io.IOException, DicomException {
        return read(inputstream, true);
    }

    /**
     * transferSyntax is the syntax used when the object has no file meta information; no preamble
     * check is made here.
     */
    public DicomObject read(InputStream inputstream, int transferSyntax, boolean strict) throws java.io.IOException, DicomException {
        DicomObject dicomobject = new DicomObject();
        readDICOMStream(dicomobject, new MultiVRInputStream(inputstream), transferSyntax, strict);
        return dicomobject;
    }

    /**
     * Reads a data set without preamble and file meta information, encoded in transferSyntax.
     */
    public DicomObject read(InputStream inputstream, int transferSyntax) throws java.io.IOException, DicomException {
        return read(inputstream, transferSyntax, true);
    }

    /**
     * Reads one sequence item, item tag first, encoded in transfer syntax ts. Offsets reported to
     * the listeners count from the item tag.
     */
    public DicomObject readSequenceItem(InputStream inputstream, int ts) throws java.io.IOException, DicomException {
        MultiVRInputStream is = new MultiVRInputStream(inputstream);
        is.setTransferSyntax(ts);
        int group = is.readUInt16();
        int element = is.readUInt16();
        if (group != VR.ITEM_TAG_GROUP || element != VR.ITEM_TAG_ELEMENT)
            throw new DicomException(group, element, "no sequence item tag");
        return new VR(null).readOrphanedSequenceItem(null, this, is);
    }

    public DicomObject read(InputStream is, boolean strict) throws java.io.IOException, DicomException {
        DicomObject object = new DicomObject();
        read(object, is, strict);
        return object;
    }

    /**
     * Returns null without building an event when no listener is registered for the tag; otherwise
     * all listeners get the same event, in the order they were added.
     */
    TagReadEvent fireAfterReadHeader(VR vr, MultiVRInputStream inputstream, long offset) {
        Vector vector = listeners(vr.group, vr.element);
        if (vector.size() == 0)
            return null;
        TagReadEvent event = new TagReadEvent(vr, inputstream, offset);
        for (int i = 0; i < vector.size(); i++)
            ((TagReadListener) vector.get(i)).afterHeader(event);
        return event;
    }

    /**
     * Tells the TagRead2Listeners of the tag that its data has been read.
     */
    TagReadEvent fireAfterReadData(TagReadEvent event) {
        Vector vector = listeners(event.getGroup(), event.getElement());
        for (int i = 0; i < vector.size(); i++)
            if (vector.get(i) instanceof TagRead2Listener)
                ((TagRead2Listener) vector.get(i)).afterData(event);
        return event;
    }

    /**
     * Tells the listeners of the sequence tag that are also SequenceItemReadListeners that an item
     * has been read.
     */
    void fireAfterReadSequenceItem(VR vr, DicomObject item, MultiVRInputStream inputstream) {
        Vector vector = listeners(vr.group, vr.element);
        for (int i = 0; i < vector.size(); i++)
            if (vector.get(i) instanceof SequenceItemReadListener)
                ((SequenceItemReadListener) vector.get(i)).afterSequenceItem(
                        new SequenceItemReadEvent(vr, item, inputstream));
    }

    /** The listeners of group and element followed by those of every tag. */
    private synchronized Vector listeners(int group, int element) {
        Vector forTag = (Vector) tagListeners.get(new Integer(group * 65535 + element));
        // called for every element read: no copy unless both kinds of listener are there
        if (allTagListeners.isEmpty())
            return forTag != null ? forTag : allTagListeners;
        Vector vector = new Vector(allTagListeners);
        if (forTag != null)
            vector.addAll(forTag);
        return vector;
    }

    void read(DicomObject object, InputStream is, boolean strict) throws java.io.IOException, DicomException {
        InputStream buffstream;
        if (is.markSupported())
            buffstream = is;
        else
            buffstream = new BufferedInputStream(is);
        // The mark limit must stay at least the 132 bytes checkIfDicomFile reads, or reset is no
        // longer guaranteed to work.
        buffstream.mark(256);
        boolean hasPreamble = false;
        // Any failure while probing counts as "no preamble" instead of ending the read.
        try {
            hasPreamble = checkIfDicomFile(buffstream);
        } catch (Exception exception) {
            hasPreamble = false;
        }
        // Both branches start again at the first byte: readHeader re-reads the preamble itself,
        // and a stream without one is read from its start.
        buffstream.reset();
        MultiVRInputStream dicomDataStream = new MultiVRInputStream(buffstream);
        if (hasPreamble) {
            // -1 means a status stopped reading inside the file meta information, and the data set
            // is not read.
            if (readHeader(object, dicomDataStream) == -1L)
                return;
            readDICOMStream(object, dicomDataStream, TransferSyntax.ImplicitVRLittleEndian, strict);
        } else {
            readDICOMStream(object, dicomDataStream, TransferSyntax.ImplicitVRLittleEndian, strict);
        }
    }

    /**
     * True only when bytes 128 to 131 hold "DICM"; a stream shorter than 132 bytes is logged and
     * gives false.
     */
    public boolean checkIfDicomFile(InputStream stream) throws java.io.IOException, DicomException {
        byte preamble[] = new byte[128];
        byte marker[] = new byte[4];
        DataInputStream dist = new DataInputStream(stream);
        try {
            dist.readFully(preamble);
            dist.readFully(marker);
        } catch (EOFException eofexception) {
            log.warn("EOFException before reading 132 bytes: not a DICOM file");
            return false;
        }
        if (new String(marker).equals("DICM"))
            return true;
        else
            return false;
    }

    void readDICOMStream(DicomObject dicomobject, MultiVRInputStream dicomDataStream, int transferSyntax, boolean strict) throws java.io.IOException, DicomException {
        log.debug("DicomObject.readDICOMStream.");
        // The syntax named in the file meta information overrides transferSyntax; a UID unknown
        // to the UID table gives PrivateTransferSyntax.
        DicomObject headerObject = dicomobject.getFileMetaInformation();
        if (headerObject != null)
            try {
                transferSyntax = UID.getUIDEntry(headerObject.getS(0x00020010).trim()).getConstant();
            } catch (UnknownUIDException e) {
                transferSyntax = TransferSyntax.PrivateTransferSyntax;
            }
        dicomDataStream.setTransferSyntax(transferSyntax);
        readTags(dicomobject, dicomDataStream, strict);
        if (transferSyntax == TransferSyntax.ImplicitVRLittleEndian || transferSyntax == TransferSyntax.GEPrivate)
            resolveDataTypes(dicomobject);
    }

    /**
     * Returns the stream position of the first tag after group 2, or -1 when a status stops
     * reading; throws when the marker is missing.
     */
    long readHeader(DicomObject dicomobject, MultiVRInputStream dicomDataStream) throws java.io.IOException, DicomException {
        log.debug("DicomObject.readHeader.");
        byte preamble[] = new byte[128];
        byte marker[] = new byte[4];
        int transferSyntax = TransferSyntax.PrivateTransferSyntax;
        // Group 2 is always read with ExplicitVRLittleEndian, the syntax DicomWriter.writeHeader
        // writes it with.
        dicomDataStream.setTransferSyntax(TransferSyntax.ExplicitVRLittleEndian);
        // skip the 128 byte preamble
        dicomDataStream.readFully(preamble);
        dicomDataStream.readFully(marker);
        if (marker[0] == 68 && marker[1] == 73 && marker[2] == 67 && marker[3] == 77) {
            // we are still reading from header
            DicomObject headerObject = new DicomObject();
            dicomobject.setFileMetaInformation(headerObject);
            do {

                // The group is only peeked; unreading it leaves that tag for readTags.
                int group = dicomDataStream.readUInt16();
                dicomDataStream.unreadUInt16(group);

                // The first group other than 2 ends the meta information; without an element
                // (2,16), or with an unknown UID in it, the syntax stays PrivateTransferSyntax.
                if (group != 2) {
                    // we are now at the first tag after the header
                    // we re-use this inputstream to read the other tags.
                    dicomDataStream.setTransferSyntax(transferSyntax);
                    return dicomDataStream.getOffset();
                }
                // read in all headertags, add them to the header
                // and read the transfer syntax
                VR element = new VR(headerObject);
                int status = element.readVR(headerObject, this, dicomDataStream);
                if (!dispatchTagResult(headerObject, element, status))
                    return -1L;
                if (element.getGroup() == 2 && element.getElement() == 16)
                    try {
                        transferSyntax = UID.getUIDEntry(headerObject.getS(0x00020010).trim()).getConstant();
                    } catch (UnknownUIDException unknownuidexception) {
                        transferSyntax = TransferSyntax.PrivateTransferSyntax;
                    }
            } while (true);
        } else {
            throw new DicomException("Not a valid Dicom-file");
        }
    }

    /**
     * The end of the stream before an element is the normal end of the data set. A stream that
     * ends inside an element gives its EOFException.
     */
    void readTags(DicomObject dicomobject, MultiVRInputStream dicomDataStream, boolean strict) throws java.io.IOException, DicomException {
        int status;
        do {
            VR element = new VR(dicomobject);
            int next = dicomDataStream.read();
            if (next == -1)
                return;
            dicomDataStream.unread(next);
            status = element.readVR(dicomobject, this, dicomDataStream);
            if (!dispatchTagResult(dicomobject, element, status))
                return;
        } while (true);
    }

    /**
     * Status 1 keeps the element and goes on, 2 drops it and goes on, 3 keeps it and stops, 4 or
     * any other value drops it and stops.
     */
    private boolean dispatchTagResult(DicomObject dicomobject, VR element, int status) {
        switch (status) {

        case 1:
            dicomobject.push(element);
            return true;

        case 2:
            return true;

        case 3:
            dicomobject.push(element);
            return false;

        case 4:
            return false;
        default:
            return false;
        }
    }

    private boolean resolveDataTypes(DicomObject dicomobject) {
        setVRByTag(dicomobject, 0x7FE00010);
        setVRByTag(dicomobject, 0x54001010);
        setVRByTag(dicomobject, 0x00281201);
        setVRByTag(dicomobject, 0x00281202);
        setVRByTag(dicomobject, 0x00281203);
        setVRByTag(dicomobject, 0x00281221);
        setVRByTag(dicomobject, 0x00281222);
        boolean changed = setVRByTag(dicomobject, 0x00281223);
        for (int i = 0; i < 64; i++) {
            setVRIfUnknown(dicomobject, 24576 + i, 12288, 24);
            setVRIfUnknown(dicomobject, 20480 + i, 12288, 8);
            DataElement dataElement = dicomobject.getVR(20480 + i, 8194);
            // The value of element 8194 must be an Integer; 0 selects vrType 24 for element 8204
            // of the same group, anything else or a missing element selects 8.
            if (dataElement != null && dataElement.getValue(0) != null && ((Integer) dataElement.getValue(0)).intValue() == 0)
                changed = setVRIfUnknown(dicomobject, 20480 + i, 8204, 24);
            else
                changed = setVRIfUnknown(dicomobject, 20480 + i, 8204, 8);
        }

        return changed;
    }

    private boolean setVRByTag(DicomObject dicomobject, int tag) {
        return setVRIfUnknown(dicomobject, DDict.getGroup(tag), DDict.getElement(tag), 24);
    }

    /**
     * Returns true only when it changed a type; absent elements and elements not of vrType 22 are
     * left untouched.
     */
    private boolean setVRIfUnknown(DicomObject dicomobject, int group, int element, int vrType) {
        DataElement dataElement = dicomobject.getVR(group, element);
        if (dataElement != null && dataElement.dcm_type == 22) {
            dataElement.dcm_type = vrType;
            return true;
        }
        return false;
    }

}
