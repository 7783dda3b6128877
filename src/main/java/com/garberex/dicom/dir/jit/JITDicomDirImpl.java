package com.garberex.dicom.dir.jit;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.dir.impl.DicomDirImpl;
import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Just in time implementation of the DicomDir interface
 */
public class JITDicomDirImpl extends DicomDirImpl {

  private File file; // DICOMDIR
  
  /**
   * True when the directory record sequence of the original file
   * has undefined length (and thus ends with a sequence delimitation item).
   */
  private boolean dirRecordSequenceHasUndefLength = false;

  /**
   * File position of the 4-byte length of a defined-length directory record sequence, and that
   * length; commit adds the appended bytes to it.
   */
  private long dirRecordSequenceLengthPosition;
  private long dirRecordSequenceLength;

  /**
   * File positions of the (0004,0000) Group Length header (0 if there is none) and of the (0004,1202)
   * Offset of the Last Directory Record of the Root Directory Entity header.
   */
  private long groupLengthPosition;
  private long lastRootPosition;
  
  /**
   * Transfer syntax constant of the DICOMDIR.
   */
  private int transferSyntax;
  
  /**
   * Bytes of appended records; nothing reaches the file until commit, which then empties it.
   */
  private ByteArrayOutputStream bout;
  /**
   * OffsetUpdate entries, applied in insertion order at commit.
   */
  private ArrayList scheduledOffsetUpdates;
  
  
  /**
   * Logical file end: the byte offset where newly appended
   * records are written.
   */
  private long logicalFileEnd;
  
  protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(JITDicomDirImpl.class); 

  ////////////////// methods ///////////////////
  
  /**
   * Constructor
   * @param logicalFileEnd the logical file end of the original
   * file. Is used for determing the offset of bytes to be appended.
   */
  public JITDicomDirImpl(long logicalFileEnd) {
    bout = new ByteArrayOutputStream();
    scheduledOffsetUpdates = new ArrayList();
    this.logicalFileEnd = logicalFileEnd;
  }
  
  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }
  
  /**
   * Sets whether the directory record sequence has undefined length.
   */
  public void setDirRecordSequenceUndefLength(boolean undefLength){
    this.dirRecordSequenceHasUndefLength = undefLength;
  }
  
  public void setDirRecordSequenceLength(long position, long length) {
    this.dirRecordSequenceLengthPosition = position;
    this.dirRecordSequenceLength = length;
  }

  public void setHeaderPositions(long groupLengthPosition, long lastRootPosition) {
    this.groupLengthPosition = groupLengthPosition;
    this.lastRootPosition = lastRootPosition;
  }

  public long getLastRootPosition() {
    return lastRootPosition;
  }

  public boolean isDirRecordSequenceUndefLength() {
    return dirRecordSequenceHasUndefLength;
  }
  
  public void setTransferSyntax(int syntax){
    this.transferSyntax = syntax;
  }
  
  public int getTransferSyntax(){
    return transferSyntax;
  }
  
  /**
   * Returns a temporary outputstream where new item data
   * must be written to.
   */
  public OutputStream getAppendOutputStream() {
    return bout;
  }

  /**
   * see note logicalFileEnd.
   */
  public long newRecordOffset(){
    // with undefined length the sequence delimitation item (8 bytes) gets overwritten
    if (isDirRecordSequenceUndefLength()) {      
      // The old delimitation item starts 8 bytes before the end and is reused. Example:
      // logicalFileEnd 1000 with 50 bytes buffered gives 1000 - 8 + 50 = 1042.
      return (logicalFileEnd - 8 + (long)bout.size()); 
    } else {
      return (logicalFileEnd + (long)bout.size());
    }
  }  

  /**
   * Encodes value as a 4-byte UL in the file's byte order, big endian for ExplicitVRBigEndian.
   * offset is the element header start, so the value lands 8 bytes later, e.g. 500 becomes 508.
   */
  public void scheduleUpdateUL(long offset, long value) throws IOException{
    byte[] temp32 = new byte[4]; 
    if (transferSyntax == TransferSyntax.ExplicitVRBigEndian) {
      temp32[3] = (byte) value; 
      temp32[2] = (byte) (value >>> 8);
      temp32[1] = (byte) (value >>> 16);
      temp32[0] = (byte) (value >>> 24);      
    } else {
      temp32[0] = (byte) value; 
      temp32[1] = (byte) (value >>> 8);
      temp32[2] = (byte) (value >>> 16);
      temp32[3] = (byte) (value >>> 24);
    }
    offset += 8; // group, element, vr and length(ul) 
    scheduledOffsetUpdates.add(new OffsetUpdate(offset, temp32));
  }

  /**
   * Writes the scheduled offset updates and the appended data
   * to the file and returns the new logical file end.
   */
  public long commit() throws IOException{
    // close dir record sequence
    if (isDirRecordSequenceUndefLength()) {
      if (getTransferSyntax() == TransferSyntax.ExplicitVRBigEndian) {
        // [FFFE,E0DD] sequence delimitation item, big endian
        bout.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xE0, (byte) 0xDD, 0, 0, 0, 0});
      } else {
        // [FFFE,E0DD] sequence delimitation item, little endian
        bout.write(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xDD, (byte) 0xE0, 0, 0, 0, 0});
      }
    } 

    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    try {

    // Taken after the delimitation item is added, so the buffer ends with it.
    byte[] appendBuffer = bout.toByteArray();

    // A defined-length sequence grows by the appended records, which follow it at the file end.
    if (!isDirRecordSequenceUndefLength() && appendBuffer.length > 0) {
      dirRecordSequenceLength += appendBuffer.length;
      scheduleUpdateUL(dirRecordSequenceLengthPosition - 8, dirRecordSequenceLength);
    }
    
    // start position of the appended data in the file
    long appendStart = isDirRecordSequenceUndefLength() ? 
                       logicalFileEnd - 8 :  // overwrite the sequence delimitation item
                       logicalFileEnd;

    // group 0004 ends with the directory record sequence, so at the end of the appended data; 12 is
    // the (0004,0000) element itself
    if (groupLengthPosition > 0) {
      scheduleUpdateUL(groupLengthPosition, appendStart + appendBuffer.length - groupLengthPosition - 12);
    }
   
    // update changes in the original file or in the append buffer
    for (Iterator iter = scheduledOffsetUpdates.iterator(); iter.hasNext();){
      JITDicomDirImpl.OffsetUpdate offsetUpdate = (JITDicomDirImpl.OffsetUpdate)iter.next(); 
      // Targets in the appended range are patched inside the buffer at offset - appendStart, e.g.
      // 1010 - 992 = 18; other targets are written straight into the existing file.
      if( offsetUpdate.offset > ( logicalFileEnd-4 ) ){ // target lies in the appended data
        System.arraycopy(offsetUpdate.buf, 0, appendBuffer, (int)(offsetUpdate.offset-appendStart), offsetUpdate.buf.length);        
      } else {
        raf.seek(offsetUpdate.offset);
        raf.write(offsetUpdate.buf);
      }
    }

    // Written after the patches, so the buffer already holds its own updated offsets.
    raf.seek(appendStart);
    raf.write(appendBuffer);

    // change state
    raf.close();
    // The new end becomes the base for the next appends and for newRecordOffset.
    logicalFileEnd = appendStart + appendBuffer.length;
    bout.reset();
    
    return logicalFileEnd;
    } finally {
      raf.close();
    }
  }

  /**
   * Same as commit(): the appended records were laid out from the logical file end this dir was
   * read with (or the last commit gave), so they are written there.
   */
  public long commit(long logicalFileEnd) throws IOException {
    return commit();
  }

  /**
   * Internal helper class (Value Object) for updating
   * positions.
   */
  class OffsetUpdate {
    long offset;
    byte[] buf;

    public OffsetUpdate(long offset, byte[] buf) {
      this.offset = offset;
      this.buf = buf;
    }    
  }

}
