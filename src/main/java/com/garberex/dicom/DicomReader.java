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
    public synchronized void addTagReadListener(TagReadListener tagreadlistener) {
        allTagListeners.add(tagreadlistener);
    }

    public void addTagReadListener(TagReadListener tagreadlistener, int i) {
        addTagReadListener(tagreadlistener, DDict.getGroup(i), DDict.getElement(i));
    }

    /**
     * Listeners are keyed by group * 65535 + element, e.g. group 8, element 16 gives 524296;
     * fireAfterReadHeader builds the key the same way, so both must change together. Adding the
     * same listener twice registers it twice.
     */
    public synchronized void addTagReadListener(TagReadListener tagreadlistener, int i, int j) {
        Integer integer = new Integer(i * 65535 + j);
        Vector vector = (Vector) tagListeners.get(integer);
        if (vector == null) {
            vector = new Vector();
            tagListeners.put(integer, vector);
        }
        vector.add(tagreadlistener);
    }

    public synchronized void removeTagReadListener(TagReadListener tagreadlistener, int i) {
        removeTagReadListener(tagreadlistener, DDict.getGroup(i), DDict.getElement(i));
    }

    public synchronized void removeTagReadListener(TagReadListener tagreadlistener, int i, int j) {
        Integer integer = new Integer(i * 65535 + j);
        Vector vector = (Vector) tagListeners.get(integer);
        if (vector == null)
            return;
        // Vector.remove drops only the first registration, so a listener added twice stays
        // registered once.
        vector.remove(tagreadlistener);
    }

    public DicomReader() {
    }

    public DicomObject read(InputStream inputstream) throws java.io.IOException, DicomException {
        return read(inputstream, true);
    }

    /**
     * i is the syntax used when the object has no file meta information; no preamble check is made
     * here.
     */
    public DicomObject read(InputStream inputstream, int i, boolean flag) throws java.io.IOException, DicomException {
        DicomObject dicomobject = new DicomObject();
        readDICOMStream(dicomobject, new MultiVRInputStream(inputstream), i, flag);
        return dicomobject;
    }

    /**
     * Reads a data set without preamble and file meta information, encoded in transfer syntax i.
     */
    public DicomObject read(InputStream inputstream, int i) throws java.io.IOException, DicomException {
        return read(inputstream, i, true);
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
        TagReadEvent tagreadevent = new TagReadEvent(vr, inputstream, offset);
        for (int i1 = 0; i1 < vector.size(); i1++)
            ((TagReadListener) vector.get(i1)).afterHeader(tagreadevent);
        return tagreadevent;
    }

    /**
     * Tells the TagRead2Listeners of the tag that its data has been read.
     */
    TagReadEvent fireAfterReadData(TagReadEvent tagreadevent) {
        Vector vector = listeners(tagreadevent.getGroup(), tagreadevent.getElement());
        for (int i1 = 0; i1 < vector.size(); i1++)
            if (vector.get(i1) instanceof TagRead2Listener)
                ((TagRead2Listener) vector.get(i1)).afterData(tagreadevent);
        return tagreadevent;
    }

    /**
     * Tells the listeners of the sequence tag that are also SequenceItemReadListeners that an item
     * has been read.
     */
    void fireAfterReadSequenceItem(VR vr, DicomObject item, MultiVRInputStream inputstream) {
        Vector vector = listeners(vr.group, vr.element);
        for (int i1 = 0; i1 < vector.size(); i1++)
            if (vector.get(i1) instanceof SequenceItemReadListener)
                ((SequenceItemReadListener) vector.get(i1)).afterSequenceItem(
                        new SequenceItemReadEvent(vr, item, inputstream));
    }

    /** The listeners of group and element followed by those of every tag. */
    private synchronized Vector listeners(int i, int j) {
        Vector forTag = (Vector) tagListeners.get(new Integer(i * 65535 + j));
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
        boolean flag = false;
        // Any failure while probing counts as "no preamble" instead of ending the read.
        try {
            flag = checkIfDicomFile(buffstream);
        } catch (Exception exception) {
            flag = false;
        }
        // Both branches start again at the first byte: readHeader re-reads the preamble itself,
        // and a stream without one is read from its start.
        buffstream.reset();
        MultiVRInputStream dicomDataStream = new MultiVRInputStream(buffstream);
        if (flag) {
            // -1 means a status stopped reading inside the file meta information, and the data set
            // is not read.
            if (readHeader(object, dicomDataStream) == -1L)
                return;
            readDICOMStream(object, dicomDataStream, 8193, strict);
        } else {
            readDICOMStream(object, dicomDataStream, 8193, strict);
        }
    }

    /**
     * True only when bytes 128 to 131 hold "DICM"; a stream shorter than 132 bytes is logged and
     * gives false.
     */
    public boolean checkIfDicomFile(InputStream stream) throws java.io.IOException, DicomException {
        byte abyte0[] = new byte[128];
        byte abyte1[] = new byte[4];
        DataInputStream dist = new DataInputStream(stream);
        try {
            dist.readFully(abyte0);
            dist.readFully(abyte1);
        } catch (EOFException eofexception) {
            log.warn("EOFException before reading 132 bytes: not a DICOM file");
            return false;
        }
        String s = new String(abyte1);
        if (s.equals("DICM"))
            return true;
        else
            return false;
    }

    void readDICOMStream(DicomObject dicomobject, MultiVRInputStream dicomDataStream, int i, boolean flag) throws java.io.IOException, DicomException {
        log.debug("DicomObject.readDICOMStream.");
        // The syntax named in the file meta information overrides i; a UID unknown to the UID
        // table gives 8192.
        DicomObject headerObject = dicomobject.getFileMetaInformation();
        if (headerObject != null)
            try {
                UIDEntry uid = UID.getUIDEntry(headerObject.getS(0x00020010).trim());
                i = uid.getConstant();
            } catch (UnknownUIDException e) {
                i = 8192;
            }
        dicomDataStream.setTransferSyntax(i);
        readTags(dicomobject, dicomDataStream, flag);
        if (i == 8193 || i == 8227)
            resolveDataTypes(dicomobject);
    }

    /**
     * Returns the stream position of the first tag after group 2, or -1 when a status stops
     * reading; throws when the marker is missing.
     */
    long readHeader(DicomObject dicomobject, MultiVRInputStream dicomDataStream) throws java.io.IOException, DicomException {
        log.debug("DicomObject.readHeader.");
        byte abyte0[] = new byte[128];
        byte abyte1[] = new byte[4];
        int i = 8192;
        // Group 2 is always read with syntax 8194, the same one DicomWriter.writeHeader writes it
        // with.
        dicomDataStream.setTransferSyntax(8194);
        // skip the 128 byte preamble
        dicomDataStream.readFully(abyte0);
        dicomDataStream.readFully(abyte1);
        if (abyte1[0] == 68 && abyte1[1] == 73 && abyte1[2] == 67 && abyte1[3] == 77) {
            // we are still reading from header
            DicomObject headerObject = new DicomObject();
            dicomobject.setFileMetaInformation(headerObject);
            do {

                // The group is only peeked; unreading it leaves that tag for readTags.
                int j = dicomDataStream.readUInt16();
                dicomDataStream.unreadUInt16(j);

                // The first group other than 2 ends the meta information; without an element
                // (2,16), or with an unknown UID in it, the data set syntax stays 8192.
                if (j != 2) {
                    // we are now at the first tag after the header
                    // we re-use this inputstream to read the other tags.
                    dicomDataStream.setTransferSyntax(i);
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
                        UIDEntry uid = UID.getUIDEntry(headerObject.getS(0x00020010).trim());
                        i = uid.getConstant();
                    } catch (UnknownUIDException unknownuidexception) {
                        i = 8192;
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
    void readTags(DicomObject dicomobject, MultiVRInputStream dicomDataStream, boolean flag) throws java.io.IOException, DicomException {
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
    private boolean dispatchTagResult(DicomObject dicomobject, VR dataelement, int i) {
        switch (i) {

        case 1:
            dicomobject.push(dataelement);
            return true;

        case 2:
            return true;

        case 3:
            dicomobject.push(dataelement);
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
        boolean flag = setVRByTag(dicomobject, 0x00281223);
        for (int i = 0; i < 64; i++) {
            setVRIfUnknown(dicomobject, 24576 + i, 12288, 24);
            setVRIfUnknown(dicomobject, 20480 + i, 12288, 8);
            DataElement dataelement = dicomobject.getVR(20480 + i, 8194);
            // The value of element 8194 must be an Integer; 0 selects vrType 24 for element 8204
            // of the same group, anything else or a missing element selects 8.
            if (dataelement != null && dataelement.getValue(0) != null && ((Integer) dataelement.getValue(0)).intValue() == 0)
                flag = setVRIfUnknown(dicomobject, 20480 + i, 8204, 24);
            else
                flag = setVRIfUnknown(dicomobject, 20480 + i, 8204, 8);
        }

        return flag;
    }

    private boolean setVRByTag(DicomObject dicomobject, int i) {
        return setVRIfUnknown(dicomobject, DDict.getGroup(i), DDict.getElement(i), 24);
    }

    /**
     * Returns true only when it changed a type; absent elements and elements not of vrType 22 are
     * left untouched.
     */
    private boolean setVRIfUnknown(DicomObject dicomobject, int i, int j, int k) {
        DataElement dataelement = dicomobject.getVR(i, j);
        if (dataelement != null && dataelement.dcm_type == 22) {
            dataelement.dcm_type = k;
            return true;
        }
        return false;
    }

}
