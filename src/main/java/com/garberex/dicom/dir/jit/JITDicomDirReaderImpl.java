/*
 * Opens a DICOMDIR for just-in-time access. A first DicomReader pass reads only up to the
 * directory record sequence (0004,1220), and its listeners store in this reader's fields that
 * sequence's length, the position of its length field and the positions of the (0004,0000) and
 * (0004,1202) headers. read then seeks the same stream to the first root record, parses only that
 * item, and passes the fields, the transfer syntax and the record positions to a JITDicomDirImpl,
 * whose root record loads the other records on demand. Each read overwrites these fields.
 */
package com.garberex.dicom.dir.jit;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.DumpUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.MultiVRInputStream;
import com.garberex.dicom.TagReadEvent;
import com.garberex.dicom.TagReadListener;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.charset.DicomCharset;
import com.garberex.dicom.dir.DicomDir;
import com.garberex.dicom.dir.DicomDirReader;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.impl.DirectoryRecordImpl;
import com.garberex.dicom.dir.impl.FilesetIdentificationImpl;
import com.garberex.log.JdtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class JITDicomDirReaderImpl implements DicomDirReader {
  
  private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(JITDicomDirReaderImpl.class);
  
  /**
   * Set by the (0004,1220) listener; true when that sequence's length is the undefined marker -1.
   */
  private boolean sequenceUndefinedLength = false;

  /** File position of the length field of the directory record sequence, and that length. */
  private long sequenceLengthPosition;
  private long sequenceLength;

  /** File positions of the (0004,0000) header (0 if there is none) and of the (0004,1202) header. */
  private long groupLengthPosition;
  private long lastRootPosition;
  
  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DicomDirReader#read(java.io.File)
   */
  public DicomDir read(File file) throws IOException, DicomException {
    // Uses the physical file length as the logical end, so appended records follow the last byte.
    return read(file,file.length());
  }

  public DicomDir read(File file, long logicalFileEnd) throws IOException, DicomException {
    FileInputStream fin = new FileInputStream(file);
    try {
      DicomReader dcmReader = createDicomReader();
      DicomObject dicomObject = dcmReader.read(fin);
      
      // JITDicomDirImpl lays out appended records from this end, and with undefined length it
      // starts 8 bytes earlier, over the delimitation item.
      JITDicomDirImpl jitDicomDir = new JITDicomDirImpl(logicalFileEnd);
      jitDicomDir.setFileMetaInformation(dicomObject.getFileMetaInformation());
      jitDicomDir.setFilesetIdentification(parseFilesetIdentification(dicomObject));        
      // (0004,1212) File-set Consistency Flag
      jitDicomDir.setFilesetConsistent(dicomObject.getI(0x00041212)==0);
      jitDicomDir.setFile(file);

      // (0004,1200) offset of the first directory record of the root directory entity
      Long firstRootOffset = dicomObject.getLong(0x00041200, 0);

      // (0002,0010) Transfer Syntax UID
      int ts = UID.getUIDEntry(dicomObject.getFileMetaInformation().getString(0x00020010,0)).getConstant();
      jitDicomDir.setTransferSyntax(ts);

      // Setting the channel position also moves fin, so the item reader starts exactly at the
      // first root record whatever the header pass consumed.
      FileChannel fc = fin.getChannel();
      fc.position(firstRootOffset.longValue());

      DicomReader itemReader = new DicomReader();
      // jol records where the (0004,1400) and (0004,1420) headers sit, counted from where the item
      // reader starts; adding firstRootOffset gives file positions, e.g. 400 + 20 = 420.
      JITOffsetListener jol = new JITOffsetListener();
      itemReader.addTagReadListener(jol);
      DicomObject rootItem = itemReader.readSequenceItem(fin, ts);
      // These values come from the listeners that ran during dcmReader.read, so they are only
      // valid after that call.
      jitDicomDir.setDirRecordSequenceUndefLength(sequenceUndefinedLength);
      jitDicomDir.setDirRecordSequenceLength(sequenceLengthPosition, sequenceLength);
      jitDicomDir.setHeaderPositions(groupLengthPosition, lastRootPosition);
      
      JITDirectoryRecordImpl rootRecord = new JITDirectoryRecordImpl(
          jitDicomDir,
          rootItem,
          firstRootOffset.longValue() + jol.getPositionNextDirRecordOffset(),
          firstRootOffset.longValue() + jol.getPositionLowerDirRecordOffset() );
      // A root record passes this flag to its siblings through getNext, and appending a sibling to
      // it also updates (0004,1202).
      rootRecord.setRoot(true);
      jitDicomDir.setRootDirectoryRecord(rootRecord);
      
      return jitDicomDir;
    } catch (UnknownUIDException ex) {
      // Wraps an UnknownUIDException in a DicomException that carries only its string form.
      throw new DicomException(ex+"");      
    } finally {
      fin.close();
    }
  }  
  
  /**
   * Only a File works, because records are later re-read by seeking in the file and appended to
   * it.
   */
  public DicomDir read(InputStream input) throws IOException, DicomException {
    throw new UnsupportedOperationException("this method is not supported in the JITDicomDirReaderImpl");
  }
  
  public DicomDir read(DicomObject dicomObject) throws DicomException {
    throw new UnsupportedOperationException("this method is not supported in the JITDicomDirReaderImpl");
  }

  ////////////////////////// Tools and Helper methods /////////////////////////////
  
  /**
   * Create a DICOM reader. 
   * Strategy:
   *  Only read until (0x0004, 0x1220) directory record sequence
   *  and remember whether that sequence has undefined length.
   * @return DicomReader
   */
  private DicomReader createDicomReader() {
    DicomReader dicomReader = new DicomReader();
    // 0 means there is no (0004,0000) header, so the value is reset before each pass.
    groupLengthPosition = 0;
 
    dicomReader.addTagReadListener(new TagReadListener() {
      public void afterHeader(TagReadEvent e) {
        //only read the file until the root directory record sequence
        log.debug("stopped at tag :  " + DumpUtils.tagString(e.getGroup(), e.getElement()));
        // Skipping the sequence and stopping leaves the record items unparsed; they are read one
        // at a time later.
        e.setDataReadStatus(TagReadEvent.SKIP_TAG);
        e.setStopReading(true);
        sequenceUndefinedLength = e.getLength() == -1;
        // the 4-byte length follows the tag (implicit VR) or the tag, VR and 2 reserved bytes
        int ts = ((MultiVRInputStream) e.getInputStream()).getCurrentTransferSyntax();
        // For a header at 300 this gives 304 with implicit VR and 308 with explicit VR.
        // JITDicomDirImpl subtracts 8 before scheduleUpdateUL, which adds 8 again, so the patch
        // lands on this length field.
        sequenceLengthPosition = e.getOffset() + (ts == TransferSyntax.ImplicitVRLittleEndian ? 4 : 8);
        sequenceLength = e.getLengthAsLong();
      }
    }, 0x00041220);

    // Of the two tags registered, element 0 can only be (0004,0000), and any other element is
    // (0004,1202); both offsets are header starts, which scheduleUpdateUL expects.
    TagReadListener positions = new TagReadListener() {
      public void afterHeader(TagReadEvent e) {
        if (e.getElement() == 0)
          groupLengthPosition = e.getOffset();
        else
          lastRootPosition = e.getOffset();
      }
    };
    dicomReader.addTagReadListener(positions, 0x00040000);
    dicomReader.addTagReadListener(positions, 0x00041202);
  
    return dicomReader;
  }

  private FilesetIdentificationImpl parseFilesetIdentification(DicomObject dicomObject) throws DicomException{
    String filesetId = dicomObject.getS(0x00041130);    
    String filesetDescriptorFileId = dicomObject.getS(0x00041141);
    DicomCharset dicomCharset = null;
    // When the charset string is null, dicomCharset stays null; otherwise DicomCharset.lookup
    // resolves it.
    String charset = dicomObject.getS(0x00041142);
    if(charset != null)
      dicomCharset = DicomCharset.lookup(charset);
    
    return new FilesetIdentificationImpl(filesetId, filesetDescriptorFileId, dicomCharset);
  }
  
  /**
   * Read all directory records into a datastructure. 
   */
  private DirectoryRecord parseDirectoryRecords(DicomObject dicomObject) throws DicomException{
    // Builds the whole record tree in memory. The first pass maps each item's file offset to a
    // DirectoryRecordImpl, and the second links next (0004,1400) and child (0004,1420) through
    // that map, so a link holds only if the offset value equals an item's offset.
    int numberOfSeqItems = dicomObject.getSize(0x00041220);
    // No items, or a negative size, gives null with a warning.
    if(numberOfSeqItems <= 0){
      log.warn("empty directoryrecord sequence found");
      return null;
    }
    
    Map directoryRecords = new HashMap(numberOfSeqItems); // key = offset, value = DirectoryRecord
    
    for(int i=0; i < numberOfSeqItems; i++){
      DicomObject directoryRecordSeqItem = (DicomObject)dicomObject.get(0x00041220, i);
      DirectoryRecord directoryRecord = new DirectoryRecordImpl(directoryRecordSeqItem);
      Long offset = new Long(dicomObject.getOffset(0x00041220, i));
      directoryRecords.put(offset, directoryRecord);
    }

    for(int i=0; i < numberOfSeqItems; i++){
      Long offset = new Long(dicomObject.getOffset(0x00041220, i));
      DirectoryRecord directoryRecord = (DirectoryRecord)directoryRecords.get(offset);
      Long next = (Long)directoryRecord.getDicomObject().get(0x00041400);
      Long child = (Long)directoryRecord.getDicomObject().get(0x00041420);
      // An offset with no matching item links null.
      if(next != null)
        directoryRecord.setNext((DirectoryRecord)directoryRecords.get(next));
      if(child != null)
        directoryRecord.setChild((DirectoryRecord)directoryRecords.get(child));
    }

    // The root is the item whose offset equals (0004,1200); with no match the method returns null.
    Long offset = dicomObject.getLong(0x00041200, 0);   
    DirectoryRecord directoryRecord = (DirectoryRecord)directoryRecords.get(offset);
    return directoryRecord;
  }  
  
}
