package com.garberex.dicom.dir.jit;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.DicomWriter;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.dir.DirectoryRecord;
import com.garberex.dicom.dir.DirectoryRecordType;
import com.garberex.dicom.dir.JITDicomDirException;
import com.garberex.dicom.dir.ReferencedFileId;
import com.garberex.dicom.dir.impl.ReferencedFileIdImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Just in time implementation of DirectoryRecord. 
 */
public class JITDirectoryRecordImpl implements DirectoryRecord {

  private DicomObject dicomObject;
  private DirectoryRecord child;
  private DirectoryRecord next;
  private boolean inUse;
  private DirectoryRecordType directoryRecordType;
  private ReferencedFileId referencedFileId;
  /**
   * Null for new records until append sets it.
   */
  private JITDicomDirImpl jitDicomDir;
  /**
   * Absolute file positions of the Offset of Next and Offset of Lower-Level element headers. They
   * are the targets of scheduleUpdateUL when a record is appended.
   */
  private long positionNext;
  private long positionLower;  
  /**
   * True for records of the root directory entity; appendNext on one moves (0004,1202) to the new
   * record.
   */
  private boolean root;
  
  /**
   * Constructor
   * 
   * Use this constructor for new (patient/study/..) records
   */
  public JITDirectoryRecordImpl(DirectoryRecordType directoryRecordType, boolean inUse) {
    dicomObject = new DicomObject();
    this.directoryRecordType = directoryRecordType;
    this.inUse = inUse;
  }

  /**
   * Constructor.
   *  
   * Use this constructor for existing records.
   */
  public JITDirectoryRecordImpl(JITDicomDirImpl jitDicomDir, DicomObject dicomObject, long positionNext, long positionLower) throws DicomException {    
    this.jitDicomDir = jitDicomDir;
    this.dicomObject = dicomObject;
    // (0004,1410) Record In-use Flag
    inUse = dicomObject.getI(0x00041410) != 0;
    // (0004,1430) Directory Record Type
    directoryRecordType = DirectoryRecordType.get(dicomObject.getS(0x00041430));
    // A record without Referenced File ID keeps referencedFileId null.
    try {
      referencedFileId = new ReferencedFileIdImpl(dicomObject);            
    } catch (DicomException ignore){}

    this.positionNext = positionNext;
    this.positionLower = positionLower;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#isInUse()
   */
  public boolean isInUse() {
    return inUse;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#getReferencedFileId()
   */
  public ReferencedFileId getReferencedFileId() {
    return referencedFileId;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#getDirectoryRecordType()
   */
  public DirectoryRecordType getDirectoryRecordType() {
    return directoryRecordType;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#getChild()
   */
  public DirectoryRecord getChild() {
    // Each call reopens the file and parses the child item again, so repeated calls return
    // distinct objects. An absent or 0 offset means no child. The offset must point at bytes
    // already in the file; appended records reach it only at commit.
    FileInputStream fin = null;
    try {
      // (0004,1420) offset of referenced lower-level directory entity
      Long offset = dicomObject.getLong(0x00041420, 0);
      if (offset == null) {
        return null; 
      }
      
      if(offset.longValue() == 0){
        return null;
      }

      fin = new FileInputStream(jitDicomDir.getFile());
      // The reader reads through fin, so it starts at this channel position.
      fin.getChannel().position(offset.longValue());

      DicomReader itemReader = new DicomReader();
      JITOffsetListener jol = new JITOffsetListener();
      itemReader.addTagReadListener(jol);
      DicomObject childItem = itemReader.readSequenceItem(fin, jitDicomDir.getTransferSyntax());

      JITDirectoryRecordImpl childRecord = new JITDirectoryRecordImpl(jitDicomDir, childItem, 
          offset.longValue() + jol.getPositionNextDirRecordOffset(),
          offset.longValue() + jol.getPositionLowerDirRecordOffset());
      
      return childRecord;
    } catch (DicomException ex) {
      // I/O and parse errors are rethrown unchecked as JITDicomDirException.
      throw new JITDicomDirException(ex);
    } catch (IOException ex) {
      throw new JITDicomDirException(ex);
    } finally {
      try {
        if (fin != null)
          fin.close();
      } catch (IOException ioex) {
        throw new JITDicomDirException(ioex);
      }
    }
  }

  /**
   * Set JITDicomDirImpl parent of <b>this</b> record
   */
  public void setJITDicomDir(JITDicomDirImpl jitDicomDir){
    this.jitDicomDir = jitDicomDir;
  }
  
  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#setChild(com.garberex.dicom.dir.DirectoryRecord)
   */
  public void setChild(DirectoryRecord child) {
    this.child = child;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#getNext()
   */
  public DirectoryRecord getNext() {
    // Same reading scheme as getChild, following Offset of Next instead.
    FileInputStream fin = null;
    try {
      // (0004,1400) offset of the next directory record
      Long offset = dicomObject.getLong(0x00041400, 0);
      if (offset == null) {
        return null; 
      }
      
      if(offset.longValue() == 0){
        return null;
      }

      fin = new FileInputStream(jitDicomDir.getFile());
      fin.getChannel().position(offset.longValue());

      DicomReader itemReader = new DicomReader();
      JITOffsetListener jol = new JITOffsetListener();
      itemReader.addTagReadListener(jol);
      DicomObject item = itemReader.readSequenceItem(fin, jitDicomDir.getTransferSyntax());

      JITDirectoryRecordImpl nextRecord = new JITDirectoryRecordImpl(jitDicomDir, item, 
          offset.longValue() + jol.getPositionNextDirRecordOffset(),
          offset.longValue() + jol.getPositionLowerDirRecordOffset());
      nextRecord.setRoot(root);

      return nextRecord;
    } catch (DicomException ex) {
      throw new JITDicomDirException(ex);
    } catch (IOException ex) {
      throw new JITDicomDirException(ex);
    } finally {
      try {
        if (fin != null)
          fin.close();
      } catch (IOException ioex) {
        throw new JITDicomDirException(ioex);
      }
    }
  }

  /**
   * Appends the given record as lower-level record of <b>this</b> record.
   * The record is written to the append stream of the dicomdir and the
   * lower-level offset field of <b>this</b> record is scheduled for update.
   */
  public void appendChild(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt) throws IOException, DicomException {
    // A record takes one direct lower-level record; further children are chained with appendNext
    // on that child. The new offset is set here at once, but the file field at positionLower is
    // only patched at commit.
    if(dicomObject.getLong(0x00041420,0).longValue() != 0){
      throw new DicomException("unable to append child. Record already references other sibling record");
    }

    long childOffset = append(directoryRecord, seqLengthOpt, groupLengthOpt, positionLower);  
    dicomObject.setLong(0x00041420, new Long(childOffset), 0);
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#appendNext(com.garberex.dicom.dir.DirectoryRecord)
   */
  public void appendNext(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt) throws IOException, DicomException {
    // The new sibling goes at the end of the chain only when this record has no next yet; its file
    // field at positionNext is patched at commit.
    if(dicomObject.getLong(0x00041400,0).longValue() != 0){
      throw new DicomException("unable to append sibling. Record already references other sibling record");
    }

    long newOffset = append(directoryRecord, seqLengthOpt, groupLengthOpt, positionNext);  
    dicomObject.setLong(0x00041400, new Long(newOffset), 0);
    if (root) {
      ((JITDirectoryRecordImpl) directoryRecord).setRoot(true);
      jitDicomDir.scheduleUpdateUL(jitDicomDir.getLastRootPosition(), newOffset);
    }
  }

  /**
   * Set the file position of the next record offset element of this record.
   */
  void setPositionNext(long positionNext) {
    this.positionNext = positionNext;
  }

  /**
   * Set the file position of the lower-level record offset element of this record.
   */
  void setPositionLower(long positionLower) {
    this.positionLower = positionLower;
  }

  void setRoot(boolean root) {
    this.root = root;
  }
  
  /////////////////////////// Implementation of directory record /////////////////////////////

  /**
   * Performs the actual append operation.
   * 
   * @param updatePosition position of the offset field to be updated 
   *                       with the offset of the appended record. 
   * @return the offset of the appended record.  
   */
  private long append(DirectoryRecord directoryRecord, int seqLengthOpt, int groupLengthOpt, long updatePosition) throws  IOException, DicomException {
    // Only JITDirectoryRecordImpl records can be appended; others fail the cast.
    JITDirectoryRecordImpl jitRecord = (JITDirectoryRecordImpl) directoryRecord; 
    jitRecord.setJITDicomDir(jitDicomDir);

    // get new offset
    long newRecordOffset = jitDicomDir.newRecordOffset();

    OutputStream appendStream = jitDicomDir.getAppendOutputStream();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    // item tag (FFFE,E000) with undefined length
    if (jitDicomDir.getTransferSyntax() == TransferSyntax.ExplicitVRBigEndian) {
      // The length FFFFFFFF is undefined, so the item size need not be known before writing; the
      // delimitation item below closes it.
      appendStream.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xE0, (byte) 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
    } else {
      appendStream.write(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0, (byte) 0xE0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
    }

    DicomObject dcm = jitRecord.getDicomObject();    
    // Link offsets start at 0 (none), so later appendNext and appendChild calls on the new record
    // pass their checks.
    dcm.setLong(0x00041420, new Long(0), 0); 
    dcm.setLong(0x00041400, new Long(0), 0);
    dcm.setInteger(0x00041410, new Integer(jitRecord.isInUse() ? 0xFFFF : 0), 0);
    // (0004,1430) Directory Record Type and (0004,1500) Referenced File ID come from the record
    dcm.setString(0x00041430, jitRecord.getDirectoryRecordType().getName(), 0);
    String[] fileIdComponents = jitRecord.getReferencedFileId() != null ? jitRecord.getReferencedFileId().getComponents() : null;
    for (int i = 0; fileIdComponents != null && i < fileIdComponents.length; i++) {
      dcm.setString(0x00041500, fileIdComponents[i], i);
    }
    DicomWriter dcmWriter = new DicomWriter();
    // Written to a separate buffer first so the bytes can be parsed again for element positions.
    dcmWriter.writeDataSet(dcm, bout, jitDicomDir.getTransferSyntax(), seqLengthOpt, groupLengthOpt);
    byte[] appendBytes = bout.toByteArray();
    appendStream.write(appendBytes);

    // (re)parse to get the positions of the offset elements of the new record
    DicomReader dcmReader = new DicomReader();
    JITOffsetListener offsetListener = new JITOffsetListener();
    dcmReader.addTagReadListener(offsetListener);
    dcmReader.read(new ByteArrayInputStream(appendBytes), jitDicomDir.getTransferSyntax());
    // Listener offsets are relative to the data set; 8 adds the item tag. Example: record at 2000
    // with the next-offset header at 30 gives 2038.
    jitRecord.setPositionNext(newRecordOffset + 8 + offsetListener.getPositionNextDirRecordOffset());
    jitRecord.setPositionLower(newRecordOffset + 8 + offsetListener.getPositionLowerDirRecordOffset());

    // item delimitation tag (FFFE,E00D)
    if (jitDicomDir.getTransferSyntax() == TransferSyntax.ExplicitVRBigEndian) {
      appendStream.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xE0, (byte) 0xD, 0, 0, 0, 0 });
    } else {
      appendStream.write(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xD, (byte) 0xE0, 0, 0, 0, 0 });
    }
    
    // schedule the update the new offset field
    jitDicomDir.scheduleUpdateUL(updatePosition, newRecordOffset);
    
    // The same value was stored by the caller in this record's own offset field.
    return newRecordOffset;
  }  
  
  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#setNext(com.garberex.dicom.dir.DirectoryRecord)
   */
  public void setNext(DirectoryRecord next) {
    this.next = next;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#getDicomObject()
   */
  public DicomObject getDicomObject() {
    return dicomObject;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#setDicomObject(com.garberex.dicom.DicomObject)
   */
  public void setDicomObject(DicomObject dicomObject) {
    // Null is refused because the getters and append read this object directly.
    if (dicomObject == null)
      throw new IllegalArgumentException("DicomObject cannot be null"); 
    this.dicomObject = dicomObject;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#setInUse(boolean)
   */
  public void setInUse(boolean inUse) {
    this.inUse = inUse;
  }

  /* (non-Javadoc)
   * @see com.garberex.dicom.dir.DirectoryRecord#setDirectoryRecordType(com.garberex.dicom.dir.DirectoryRecordType)
   */
  public void setDirectoryRecordType(DirectoryRecordType directoryRecordType) {
    this.directoryRecordType = directoryRecordType;
  }
  
  /**
   * Only the field is set; append writes it into the dicom object.
   */
  public void setReferencedFileId(String[] referencedFileIdComponent){
    this.referencedFileId = new ReferencedFileIdImpl(referencedFileIdComponent);
  }
  
   public String toString(){
      return directoryRecordType.toString()+" Record";
  }  

}
