package com.garberex.dicom.codec;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.codec.jpeg.Jpeg14Encoder;
import com.garberex.codec.packbits.PackBitsDecoder;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.log.JdtLogger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>
 * Description: Compression/decompression of DICOM images, including color
 * images.<br>
 */

public class Compression {
  /**
   * Decodes and encodes the frames held in element 1184 of the associated DicomObject. The
   * transfer syntax in the file meta information (element 31) is updated to match.
   */
  protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(Compression.class);
  DicomObject        dcm;

  private static final String MONOCHROME1   = "MONOCHROME1";
  private static final String MONOCHROME2   = "MONOCHROME2";
  private static final String RGB           = "RGB";
  private static final int    PLANAR_BY_PIXEL = 0;
  private static final int    PLANAR_BY_PLANE = 1;

  /**
   * Instantiates an empty <code>Compression</code> object.
   * {@link #setDicomObject(DicomObject)} must be called to specify the
   * DicomObject to be (de)compressed.
   */
  public Compression() {
    dcm = null;
  }

  /**
    * Construct a new Compression instance based on a specified
    * <code>DicomObject</code>
    *
    * @param  aDCM                 DicomObject to (de)compress
    *
    * @throws  DicomException
    */
  public Compression(DicomObject aDCM) throws DicomException {
    setDicomObject(aDCM);
  }

  /**
   * Decompresses the compressed image data of the associated {@link DicomObject}
   */
  public void decompress() throws DicomException, IOException {
    if (dcm==null) throw new DicomException("Use setDicomObject first to specify a DicomObject");
    int transferSyntax;
    try {
      DicomObject metaObj=dcm.getFileMetaInformation();
      if (metaObj==null) throw new DicomException("no file meta information");
      // Every failure here is rethrown as DicomException, including a missing meta object and an
      // unknown UID.
      transferSyntax=UID.getUIDEntry(metaObj.getS(31)).getConstant();
    } catch (UnknownUIDException ouide) {
      throw new DicomException("Decompression not possible: "+ouide.getMessage());
    } catch (Exception anye) {
      throw new DicomException("Decompression not possible: no transfersyntax found");
    }
    
    int columns=dcm.getI(467);
    int rows=dcm.getI(466);
    // The first item is removed and never decoded, so the frame count is the item count minus one.
    int nrFrames=(dcm.getSize(1184)) - 1;

    ByteArrayOutputStream bo=new ByteArrayOutputStream();
    // Each deleteItem at index 0 shifts the next item to the front, so the loop takes the frames
    // in order.
    dcm.deleteItem(1184,0);
    for (int i=0;i<nrFrames;i++) {
      byte[] frame=(byte[]) dcm.deleteItem(1184,0);
      frame=decompressFrame(transferSyntax,frame,columns,rows);
      bo.write(frame);
    }
    // All decoded frames are concatenated into a single value that replaces the items.
    dcm.set(1184,bo.toByteArray());
    try {
      // After decoding, the syntax is always set to 8194, whatever the source syntax was.
      dcm.getFileMetaInformation().set(31,UID.getUIDEntry(8194).getValue());
    } catch (IllegalValueException iae) {
    };

  }

  /**
    * Decompress a frame.
    *
    * @param  aTransferSyntax
    * @param  aFrame
    * @param  aWidth          Number of pixels in a line
    * @param  aHeight         Number of lines in the frame
    *
    * @return  raw bytes in the <code>aFrame</code>
    *
    * @throws  DicomException
    * @throws  IOException
    */
  public static byte[] decompressFrame(int aTransferSyntax, byte[] aFrame, int aWidth, int aHeight) throws DicomException, IOException {
    if (aTransferSyntax == 8197) {
      Jpeg14Decoder jpegDecoder = new Jpeg14Decoder();
      return jpegDecoder.decode(aFrame);
    } else if (aTransferSyntax == 8198) {
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(aFrame);
      PackBitsDecoder packBitsDecoder = new PackBitsDecoder();
      packBitsDecoder.setDimensions(aWidth, aHeight);
      return packBitsDecoder.decodeBytes(byteArrayInputStream);
    } else if (aTransferSyntax == 8196) {
      // The frame is decoded through the AWT toolkit. PixelGrabber returns either byte pixels or
      // int ARGB pixels.
      Image immg = Toolkit.getDefaultToolkit().createImage(aFrame);
      PixelGrabber pg = new PixelGrabber(immg, 0, 0, aWidth, aHeight, false);
      try {
        pg.grabPixels();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new IOException("interrupted while decoding frame");
      }
      try {
        return (byte[]) pg.getPixels();
      } catch (ClassCastException ex2) {
        // attempt to convert to RGB
        return toRgbBytes((int[]) pg.getPixels());
      }
    } else {
      throw new DicomException("unsupported transfer syntax for decompression");
    }
  }

  // converts[0xAARRGGBB, ...] to [0xRR, 0xGG, 0xBB, ...]
  private static byte[] toRgbBytes(int[] aArray) {
    byte[] ba = new byte[aArray.length * 3];
    for (int ix = 0; ix < aArray.length; ix++) {
      ba[ix * 3] = (byte) ((aArray[ix] & 0xFF0000) >> 16);
      ba[ix * 3 + 1] = (byte) ((aArray[ix] & 0xFF00) >> 8);
      ba[ix * 3 + 2] = (byte) (aArray[ix] & 0xFF);
    }
    return ba;
  }

  /**
    * Compresses the image data of the associated <code>DicomObject</code>.
    *
    * @param  aTransferSyntax  the transfer syntax constant to compress to
    * @throws  IOException         In case of encoding/decoding error in image data
    * @throws  DicomException      If there is a problem with the photoInterpret in <code>DicomObject</code>,
    *      the file meta information is present and it contains an unknown Transfer Syntax or
    *      if a <code>DicomObject</code> with a compressed Transfer Syntax is passed.
    */

  public void compress(int aTransferSyntax) throws IOException, DicomException {
    if (dcm == null) {
      throw new DicomException("Use setDicomObject first to specify a DicomObject");
    }
    // 8197, encoded with Jpeg14Encoder, is the only target accepted.
    if (aTransferSyntax != 8197) {
      throw new DicomException("unsupported transfer syntax for compression");
    }
    int oldTransferSyntax;
    try {
      DicomObject metaObj = dcm.getFileMetaInformation();
      if (metaObj == null) {
        // Without meta information or with an empty element 31, the data is treated as syntax
        // 8193.
        oldTransferSyntax = 8193;
      } else if (metaObj.getSize(31) > 0) {
        oldTransferSyntax = UID.getUIDEntry(metaObj.getS(31)).getConstant();
      } else {
        oldTransferSyntax = 8193;
      }
    } catch (UnknownUIDException ouide) {
      throw new DicomException("Decompression not possible: " + ouide.getMessage());
    }
    // Only 8193, 8194 and 8195 are accepted as source data.
    if (!(oldTransferSyntax == 8195 || oldTransferSyntax == 8194 || oldTransferSyntax == 8193)) {
      throw new DicomException("associated DicomObject already has a compressed transfer syntax");
    }
    int columns = dcm.getI(467);
    int rows = dcm.getI(466);
    
    int nFrames=1;
    if (dcm.getSize(464)>0)
    	nFrames=dcm.getI(464);
    
    byte[] pixeldata = (byte[]) dcm.get(1184);
    int bitsAllocated = dcm.getI(475);
    String photoInterpret = (String) dcm.get(462);
    if (photoInterpret == null) {
      throw new DicomException("photometric interpretation tag missing");
    }
    photoInterpret = photoInterpret.trim();
    if (!photoInterpret.equals(MONOCHROME1)
        && !photoInterpret.equals(MONOCHROME2)
        && !photoInterpret.equals(RGB)) {
      throw new DicomException("unsupported photometric interpretation: " + photoInterpret);
    }
    int planar = 0;
    if (photoInterpret.equals(RGB)) {
      Integer planarConfiguration = (Integer) dcm.get(463);
      if (planarConfiguration == null) {
        throw new DicomException("planar configuration tag missing for RGB image");
      }
      // The original planar value is kept for de-interleaving below. The tag itself is then
      // rewritten to PLANAR_BY_PIXEL.
      planar = planarConfiguration.intValue();
      if (planar<0 || planar>1)
      	throw new DicomException("illegal planar configuration tag: " + planar);
    }

    byte[][] encoded = new byte[Math.max(nFrames, 0)][];
    
    if (nFrames==1) {
    	// encode one fragment for each frame
    	encoded[0] = encodeFrame(photoInterpret, planar, bitsAllocated, pixeldata, columns, rows);
    } else {
   	// encode one fragment for each frame
   	int frameLength;
   	byte[] frame;
    	// Frame size in bytes, e.g. 512 x 512 at 16 bits gives 524288. pixeldata must hold nFrames
    	// such frames, or arraycopy throws IndexOutOfBoundsException.
    	if (bitsAllocated==8)
    		frameLength=photoInterpret.equals(RGB) ? columns*rows*3 : columns*rows;
    	else if (bitsAllocated==16)
    		frameLength=columns*rows*2;
    	else if (bitsAllocated==24)
    		frameLength=columns*rows*3;
    	else
    		throw new DicomException("unsupported value for Bits Allocated: "+bitsAllocated+" (should be 8,16 or 24)");
    		
    	// One buffer is reused for every frame, so each frame is copied in fully before it is
    	// encoded.
    	frame=new byte[frameLength];
    	for (int i=0;i<nFrames;i++) {
    		System.arraycopy(pixeldata,i*frame.length,frame,0,frame.length);
    	   encoded[i] = encodeFrame(photoInterpret, planar, bitsAllocated, frame, columns, rows);
    	}   	
    } 
    if (photoInterpret.equals(RGB))
      dcm.set(463,new Integer(PLANAR_BY_PIXEL));
    // The old value is replaced by an empty item at index 0, and encoded frames follow from index
    // 1. This matches the item layout that decompress skips.
    dcm.deleteItem(1184, 0);
    dcm.set(1184, new byte[] {}, 0);
    if (nFrames==1)
      dcm.set(1184, encoded[0], 1);
    else
      for (int i=0;i<nFrames;i++)
        dcm.append(1184, encoded[i]);
    DicomObject metaObj = dcm.getFileMetaInformation();
    try {
      // Without meta information the syntax is not recorded anywhere. An IllegalValueException is
      // only logged at debug.
      if (metaObj != null) {
        metaObj.set(31, UID.getUIDEntry(aTransferSyntax).getValue());
      }
    } catch (IllegalValueException iae) {
      log.debug("unexpected error: " + iae);
    };

  }

  private static byte[] encodeFrame(String aPhotoInterpret, int aPlanar, int aBitsAllocated, byte[] aBuff, int aColumns, int aRows) throws IOException, DicomException {
    Jpeg14Encoder jpegEncoder = new Jpeg14Encoder();
    
    if (aPhotoInterpret.equals(MONOCHROME1) || aPhotoInterpret.equals(MONOCHROME2)) {
      // The buffer length must match bitsAllocated exactly, or an exception is thrown even for a
      // supported bit depth.
      if (aBitsAllocated == 8 && aBuff.length == aColumns * aRows) {
        return jpegEncoder.encode8bitGrayscale(aBuff, aColumns, aRows);
      } else if (aBitsAllocated == 16 && aBuff.length == aColumns * aRows * 2) {
        return jpegEncoder.encode16bitGrayscale(aBuff, aColumns, aRows);
      } else {
        throw new DicomException("unsupported bitsAllocated value: " + aBitsAllocated);
      }
    } else if (aPhotoInterpret.equals(RGB) && aBuff.length == aColumns * aRows * 3) {
      byte[] r = new byte[aColumns * aRows];
      byte[] g = new byte[aColumns * aRows];
      byte[] b = new byte[aColumns * aRows];
      // Interleaved layout: pixel n is at bytes 3n to 3n+2.
      if (aPlanar == PLANAR_BY_PIXEL) {
        for (int ix = 0; ix < r.length; ix++) {
          r[ix] = aBuff[3 * ix];
          g[ix] = aBuff[3 * ix + 1];
          b[ix] = aBuff[3 * ix + 2];
        }
        return jpegEncoder.encode24bitColor(r, g, b, aColumns, aRows);
      } else if (aPlanar == PLANAR_BY_PLANE) {
        // Plane layout: three consecutive blocks of columns*rows bytes, in the order R, G, B.
        System.arraycopy(aBuff, 0, r, 0, r.length);
        System.arraycopy(aBuff, aColumns * aRows, g, 0, g.length);
        System.arraycopy(aBuff, 2 * aColumns * aRows, b, 0, b.length);
        return jpegEncoder.encode24bitColor(r, g, b, aColumns, aRows);
      } else {
        throw new DicomException("internal error: code should never reach this point");
      }
    } else {
      throw new DicomException("internal error: code should never reach this point");
    }
  }

  /**
    * Compresses a single frame of a <code>DicomObject</code>.
    *
    * @param  aTransferSyntax  the transfer syntax constant to compress to
    * @param  aFrame
    * @param  aColumns         Number of pixels in a line
    * @param  aRows            Number of lines in the frame
    * @return                  JPEG compressed <code>aFrame</code>
    * @throws  IOException     In case of encoding/decoding error in image data
    * @throws  DicomException  If the <code>aTransferSyntax</code> is not supported or
    *                          the length of aFrame is not equal to (columns*rows) or (columns*rows*2) or (columns*rows*3)
    * */
  public static byte[] compressFrame(int aTransferSyntax, byte[] aFrame, int aColumns, int aRows) throws IOException, DicomException {

    if (aTransferSyntax == 8197) {

      Jpeg14Encoder jpegEncoder = new Jpeg14Encoder();

      // The bit depth is inferred from the length alone. For example, at 256 x 256, 65536 bytes
      // means 8-bit and 131072 bytes means 16-bit. Three bytes per pixel is rejected.
      if (aFrame.length == aColumns * aRows) {
        return jpegEncoder.encode8bitGrayscale(aFrame, aColumns, aRows);
      } else if (aFrame.length == aColumns * aRows * 2) {
        return jpegEncoder.encode16bitGrayscale(aFrame, aColumns, aRows);
      } else if (aFrame.length == aColumns * aRows * 3) {
        throw new DicomException("24 bit color lossless jpeg compression unsupported");
      } else
        throw new DicomException("length of frame to compress is not equal to width*height or width*height*2 or width*height*3");
    } else
      throw new DicomException("unsupported transfer syntax for compression");
  }

  /**
   * Sets parameter for (de)compression.
   *  @param aDCM<code>DicomObject</code> to (de)compress
   *  @throws DicomException not thrown by this implementation
   */
  public void setDicomObject(DicomObject aDCM)  throws  DicomException {
     dcm = aDCM;
  }

  /**
   * Returns the <code>DicomObject</code> associated with this Compression instance.
   * @return the <code>DicomObject</code>
   */
  public DicomObject getDicomObject() {
    return dcm;
  }
}
