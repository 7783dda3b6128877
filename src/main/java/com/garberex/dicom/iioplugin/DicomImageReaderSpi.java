package com.garberex.dicom.iioplugin;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.BitTools;
import com.garberex.log.JdtLogger;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * This class is the service provider for the {@link DicomImageReader}
 * 
 */
public class DicomImageReaderSpi extends ImageReaderSpi {

  /** vendor name. */
  private static final String VENDOR = "Softlink";

  /** plugin version. */
  private static final String VERSION = Jdt.MAJOR_VERSION + "." + Jdt.MINOR_VERSION;

  /** names. */
  private static final String[] NAMES = { "DICOM" };

  /** common used DICOM suffixes. */
  private static final String[] SUFFIXES = { "dcm", "dic", "dicom", "dicm" };

  /** application/dicom mimetype. */
  private static final String[] MIMETypes = { "application/dicom" };

  /** classname of the {@link DicomImageReader}. */
  private static final String readerClassName = "com.garberex.dicom.iioplugin.DicomImageReader";

  /** input types. */
  private static final Class[] types = { ImageInputStream.class, DicomObject.class, DicomObject[].class };

  /** logging. */
  private JdtLogger log;

  /**
   * Create a new DicomImageReaderSpi.
   */
  public DicomImageReaderSpi() {
    // Only a reader is registered: the writer SPI names are null and no native or stream metadata
    // formats are declared.
    super(VENDOR, VERSION, NAMES, SUFFIXES, MIMETypes, readerClassName, types, null, // writer
      false, // native metadata
      null, null, null, null, false, // stream metadata
      null, null, null, null // writer stuff
    );
    // The logger is only used to report read errors while probing a stream.
    log = Jdt.getJdtLoggerFactory().getJdtLogger(this.getClass());
  }

  /**
   * {@inheritDoc}
   */
  public String getDescription(Locale locale) {
    return "Softlink Dicom ImageIO Plugin";
  }

  /**
   * {@inheritDoc}
   * <p>
   * Can decode objects of type:
   * <ul>
   * <li>{@link com.garberex.dicom.DicomObject}</li>
   * <li>{@link com.garberex.dicom.DicomObject}[2]</li>
   * <li>{@link javax.imageio.stream.ImageInputStream}</li>
   * </ul>
   */
  public boolean canDecodeInput(Object input) throws IOException {
    if (input == null) {
      return false;
    } else if (input instanceof DicomObject) {
      return true;
    } else if (input instanceof DicomObject[] && ((DicomObject[]) input).length == 2) {
      return true;
    } else if (input instanceof ImageInputStream) {
      // Only streams have their content checked; a DicomObject is accepted as is.
      return testDicomContents((ImageInputStream) input);
    } else {
      return false;
    }
  }

  /**
   * Tests whether the stream holds DICOM data: either the "DICM" prefix
   * follows the 128 byte preamble, or the stream starts directly with a tag
   * (group and element, little endian) that is known to the data dictionary.
   * The stream position is left unchanged.
   * 
   * @param input
   *          the {@link ImageInputStream}
   * @return true if the input is a dicom image
   */
  private boolean testDicomContents(ImageInputStream input) {
    try {
      byte[] bytes = new byte[132];

      // ImageIO offers the same stream to several providers in turn, so the bytes read here must
      // be pushed back for the next provider or for the reader.
      input.mark();
      // 132 bytes cover the 128 byte preamble plus the four prefix bytes. A stream shorter than
      // that throws EOFException, even if it starts with a valid tag; the stream is reset then too.
      try {
        input.readFully(bytes);
      } finally {
        input.reset();
      }

      // test the DICM tag
      if (bytes[128] == 'D' && bytes[129] == 'I' && bytes[130] == 'C' && bytes[131] == 'M') { return true; }

      // if no DICM tag is found: can we find a tag and can its DDict be
      // resolved?
      int group = BitTools.toInt(bytes[1], bytes[0]);
      // The bytes are little endian, so the second byte is the high one. For example, bytes 08 00
      // 05 00 give group 0x0008 and element 0x0005.
      int element = BitTools.toInt(bytes[3], bytes[2]);
      // A lookup result of -1 means the tag is not in the dictionary, so the stream is not treated
      // as DICOM.
      if (DDict.lookupDDict(group, element) == -1) {
        return false;
      } else {
        return true;
      }
    } catch (EOFException e) {
      // The stream is shorter than 132 bytes.
      return false;
    } catch (IOException e) {
      // Any other read error counts as "not DICOM", so probing can go on with the other providers.
      log.debug("error detecting dicom contents", e);
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public ImageReader createReaderInstance(Object extension) {
    // The extension argument is ignored, and each call returns a new reader tied to this provider.
    return new DicomImageReader(this);
  }
}
