package com.garberex.dicom.iioplugin.image;

import com.garberex.codec.jpeg.JpegUtil;
import com.garberex.dicom.ByteArray;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.data.DataTools;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.ModalityLUT;
import com.garberex.dicom.data.Overlay;
import com.garberex.dicom.data.PaletteColorLUT;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PixelData;
import com.garberex.dicom.data.PixelRepresentation;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.data.VoiLUT;
import com.garberex.dicom.iioplugin.DicomImageException;
import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code DicomImageObject} holds DICOM attributes needed for processing the
 * bulk image data provided by a {@code DicomObject}.
 * 
 */
public class DicomImageObject {

  /** the logger. */
  private JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(this.getClass());

  /** the dataset. */
  private DicomObject image;

  /** the {@link PresentationState}. */
  private PresentationState presentationState;

  /**
   * Creates a {@code DicomImageObject} from a DicomObject.
   * 
   * @param dcmImage
   *          a {@code DicomObject} representing the image
   * @param dcmPresentationState
   *          a {@code DicomObject} representing the presentation state
   */
  protected DicomImageObject(DicomObject dcmImage, DicomObject dcmPresentationState) {
    this.image = dcmImage;
    // Without a presentation state, the rescale, LUT and window getters read the image dataset.
    if (dcmPresentationState != null) {
      presentationState = new PresentationState(dcmPresentationState);
    }
  }

  /**
   * Returns the image dataset.
   * 
   * @return the image dataset
   */
  public DicomObject getImage() {
    return this.image;
  }

  /**
   * Returns the presentation state.
   * 
   * @return the {@link PresentationState}
   */
  public PresentationState getPresentationState() {
    return presentationState;
  }

  /**
   * Checks if this object has a presentation state provided.
   * 
   * @return true if a presentation state is provided
   */
  public boolean hasPresentationState() {
    return presentationState != null;
  }

  /**
   * Returns the modality of the image.
   * 
   * @return the modality
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public String getModality() throws DicomException {
    return image.getString(524384, 0);
  }

  /**
   * Returns the photometric interpretation of the image.
   * 
   * @return the photometric interpretation
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public PhotometricInterpretation getPhotometricInterpretation() throws DicomException {
    return PhotometricInterpretation.get(image.getString(2621444, 0));
  }

  /**
   * Returns the samples per pixel.
   * 
   * @return the samples per pixel
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public int getSamplesPerPixel() throws DicomException {
    return image.getInteger(2621442, 0);
  }

  /**
   * Returns the bits allocated.
   * 
   * @return the bits allocated
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public int getBitsAllocated() throws DicomException {
    return image.getInteger(2621696, 0);
  }

  /**
   * Returns the bits stored.
   * 
   * @return the bits stored
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public int getBitsStored() throws DicomException {
    return image.getInteger(2621697, 0);
  }

  /**
   * Returns the high bit.
   * 
   * @return the high bit
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public int getHighBit() throws DicomException {
    return image.getInteger(2621698, 0);
  }

  /**
   * Returns the number of frames.
   * 
   * @return the number of frames
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public int getNumberOfFrames() throws DicomException {
    // When the attribute is absent or empty, the image counts as a single frame.
    return (image.getSize(2621448) > 0) ? image.getInteger(2621448, 0).intValue() : 1;
  }

  /**
   * Returns the red palette color lookup table.
   * 
   * @return the red palette color lookup table
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public PaletteColorLUT getRedPaletteColorLUT() throws DicomException {
    // Returns null unless the third tag passed to the constructor is present and at least one of
    // the other two is present.
    if ((image.get(2626049) == null && image.get(2626081) == null)
        || image.get(2625793) == null) { return null; }
    return new PaletteColorLUT(
      getPixelRepresentation(),
      image,
      2625793,
      2626049,
      2626081
    );
  }

  /**
   * Returns the blue palette color lookup table.
   * 
   * @return the blue palette color lookup table
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public PaletteColorLUT getBluePaletteColorLUT() throws DicomException {
    if ((image.get(2626051) == null && image.get(2626083) == null)
        || image.get(2625795) == null) { return null; }
    return new PaletteColorLUT(
      getPixelRepresentation(),
      image,
      2625795,
      2626051,
      2626083
    );
  }

  /**
   * Returns the green palette color lookup table.
   * 
   * @return the green palette color lookup table
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public PaletteColorLUT getGreenPaletteColorLUT() throws DicomException {
    if ((image.get(2626050) == null && image.get(2626082) == null)
        || image.get(2625794) == null) { return null; }
    return new PaletteColorLUT(
      getPixelRepresentation(),
      image,
      2625794,
      2626050,
      2626082
    );
  }

  /**
   * Returns the pixel representation
   * 
   * @return the pixel representation, {@code PixelRepresentation.UNSIGNED} or
   *         {@code PixelRepresentation.SIGNED}
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public PixelRepresentation getPixelRepresentation() throws DicomException {
    return PixelRepresentation.get(image.getInteger(2621699, 0));
  }

  /**
   * Returns the rescale slope from the dataset.
   * 
   * @return the rescale slope
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public Double getRescaleSlope() throws DicomException {
    // When a presentation state exists, its value is used even if it is null; the image's own
    // attribute is not consulted.
    if (hasPresentationState()) {
      return presentationState.getRescaleSlope();
    } else {
      // Returns null when the attribute has no value.
      return (image.getSize(2625619) < 1) ? null : Double.valueOf(image.getBigDecimal(2625619, 0)
          .doubleValue());
    }
  }

  /**
   * Returns the rescale intercept from the dataset.
   * 
   * @return the rescale intercept
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public Double getRescaleIntercept() throws DicomException {
    if (hasPresentationState()) {
      return presentationState.getRescaleIntercept();
    } else {
      return (image.getSize(2625618) < 1) ? null : Double.valueOf(image.getBigDecimal(
        2625618,
        0
      ).doubleValue());
    }
  }

  /**
   * Returns the modality lookup table from the dataset. If a presentation state
   * is provided the modality lookup table is extracted from the presentation
   * state.
   * 
   * @return the modality lookup table
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public LUT getModalityLUT() throws DicomException {
    if (hasPresentationState()) {
      return presentationState.getModalityLUT(getPixelRepresentation());
    } else {
      DicomObject modLUT = (DicomObject) image.get(2633728);
      return (modLUT != null) ? new ModalityLUT(modLUT, getPixelRepresentation()) : null;
    }
  }

  /**
   * Returns the window center.
   * 
   * @return the window center depending on the provided parameter
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public Double getWindowCenter() throws DicomException {
    if (hasPresentationState()) {
      return presentationState.getWindowCenter();
    } else {
      return DataTools.toDouble(image.getS(2625616));
    }
  }

  /**
   * Returns the window width.
   * 
   * @return the window width
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public Double getWindowWidth() throws DicomException {
    if (hasPresentationState()) {
      return presentationState.getWindowWidth();
    } else {
      return DataTools.toDouble(image.getS(2625617));
    }
  }

  /**
   * Returns the voi lookup table.
   * 
   * @return the voi lookup table
   * @throws DicomException
   *           if exception occur while extracting the value
   */
  public LUT getVoiLUT() throws DicomException {
    if (hasPresentationState()) {
      return presentationState.getVoiLUT(getPixelRepresentation());
    } else {
      DicomObject voiLUT = (DicomObject) image.get(2633744);
      return (voiLUT != null) ? new VoiLUT(voiLUT, getPixelRepresentation()) : null;
    }
  }

  /**
   * Returns the transfer syntax.
   * 
   * @return the transfer syntax
   * @throws DicomException
   *           if a dicom exception occur while extracting the value
   */
  public int getTransferSyntax() throws DicomException {
    // Implicit VR Little Endian
    int transferSyntax = TransferSyntax.ImplicitVRLittleEndian;

    DicomObject meta = image.getFileMetaInformation();
    // A dataset without file meta information is read as Implicit VR Little Endian.
    if (meta == null) { return transferSyntax; }

    String transferSyntaxUID = meta.getString(131088, 0);
    if (transferSyntaxUID == null) {
      log.warn("no transfersyntax found in File Meta Information, assuming 'Implicit VR Little Endian'");
      return transferSyntax;
    }

    try {
      transferSyntax = UID.getUIDEntry(transferSyntaxUID).getConstant();
    } catch (UnknownUIDException ex) {
      // An unknown UID is an error, not a fallback to the default.
      throw new DicomException("unkown UID: " + transferSyntaxUID);
    }

    return transferSyntax;
  }

  /**
   * Returns the column size.
   * 
   * @return the column size
   * @throws DicomException
   *           if a dicom exception occur while extracting the value
   */
  public int getColumns() throws DicomException {
    return image.getInteger(2621457, 0);
  }

  /**
   * Returns the row size.
   * 
   * @return the row size
   * @throws DicomException
   *           if a dicom exception occur while extracting the value
   */
  public int getRows() throws DicomException {
    return image.getInteger(2621456, 0);
  }

  /**
   * Returns the planar configuration.
   * 
   * @return the planar configuration
   * @throws DicomException
   *           if a dicom exception occur while extracting the value
   */
  public PlanarConfiguration getPlanarConfiguration() throws DicomException {
    return (image.getSize(2621446) < 1) ? null : PlanarConfiguration.get(image.getInteger(
      2621446,
      0
    ).intValue());
  }

  /**
   * Returns the pixel data object.
   * 
   * @param copyImagePixels
   *          flag of image generation
   * @param convertRGBtoColorByPixel
   *          flag of image generation
   * @param convertSampleModelToRGB
   *          flag of image generation
   * @param imageIndex
   *          the index the {@link PixelData} object is associated with
   * @return the {@link PixelData} object
   * @throws DicomException
   *           if a dicom exception occur while extracting the value
   * @throws DicomImageException
   *           if an image exception occur while extracting the value
   */
  public PixelData getPixels(
      boolean copyImagePixels, boolean convertRGBtoColorByPixel, boolean convertSampleModelToRGB, int imageIndex
  ) throws DicomException, DicomImageException {

    byte[] buffer = null;
    // One item means native pixel data. More items mean encapsulated data, where the first item is
    // the offset table and the rest are fragments.
    int pixeldatafragments = image.getSize(2145386512);
    int frames = getNumberOfFrames();

    if (pixeldatafragments == 1) {
      if (frames == 1) {
        // single pixeldata
        final Object o = image.get(2145386512);

        if (o instanceof byte[]) {
          return new PixelData(
            copyImagePixels, convertRGBtoColorByPixel, convertSampleModelToRGB, (byte[]) image.get(2145386512)
          );
        } else if (o instanceof ByteArray) {
          final ByteArray ba = (ByteArray) o;
          // A single frame must fit in one backing array.
          if (ba.arrays() == 1) {
            return new PixelData(copyImagePixels, convertRGBtoColorByPixel, convertSampleModelToRGB, ba.getArray(0));
          } else {
            throw new DicomImageException("single image pixel data to large");
          }
        } else {
          throw new DicomImageException("Unsupported internal representation for reading pixel data: "
              + o.getClass().getName());
        }
      } else {
        // multiframe but single fragment
        final Object o = image.get(2145386512);

        if (o instanceof byte[]) {
          buffer = (byte[]) o;
        } else if (o instanceof ByteArray) {
          // pixel data spanning several backing arrays is joined in order
          buffer = DicomUtils.toBytes((ByteArray) o);
        } else {
          throw new DicomImageException("Unsupported internal representation for reading pixel data: "
              + o.getClass().getName());
        }

        // This is checked before the division below, so zero frames cannot divide by zero.
        if (frames < 1 || imageIndex < 0 || imageIndex >= frames) {
          throw new DicomImageException("invalid frame " + imageIndex + " for number of frames " + frames);
        }

        // frames are stored one after another with equal size
        final int length = buffer.length / frames;
        final int pixeloffset = imageIndex * length;

        return new PixelData(
          copyImagePixels, convertRGBtoColorByPixel, convertSampleModelToRGB, buffer, pixeloffset, length
        );
      }
    }

    // the first item is the offset table, not a fragment
    pixeldatafragments--;

    // This compares against the fragment count, not the frame count. An index can pass here and
    // still find no frame when fragments outnumber frames.
    if (imageIndex > pixeldatafragments - 1) {
      throw new DicomImageException("error decoding JPEG encapsulated stream: " + "number of fragments  "
          + pixeldatafragments + " < specified frame " + imageIndex);
    }

    if (imageIndex < 0) {
      throw new DicomImageException("error decoding JPEG encapsulated stream: invalid frame " + imageIndex);
    }

    // With one fragment per frame, the frame is item imageIndex + 1, skipping the offset table.
    if (frames == pixeldatafragments) {
      buffer = (byte[]) image.get(2145386512, imageIndex + 1);

      return new PixelData(copyImagePixels, convertRGBtoColorByPixel, convertSampleModelToRGB, buffer, 0, buffer.length);
    }

    try {
      log.debug("defragment pixels: frames: " + frames + ", fragments: " + pixeldatafragments);
      ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
      int currentFrame = 0;

      // Fragments are appended to the current frame until one ends with an EOI marker. For
      // example, with A, B(EOI), C(EOI), frame 0 is A+B and frame 1 is C.
      for (int i = 1; i <= pixeldatafragments; i++) {
        final byte[] pixelData = (byte[]) image.get(2145386512, i);

        if (currentFrame == imageIndex) {
          frameBytes.write(pixelData);
        }

        if (JpegUtil.hasEOIMarker(pixelData)) {
          currentFrame++;
        }

        // The loop stops once the requested frame is complete. If fewer frames are found than
        // requested, the buffer stays empty.
        if (currentFrame > imageIndex) {
          break;
        }
      }

      frameBytes.close();
      buffer = frameBytes.toByteArray();

      return new PixelData(copyImagePixels, convertRGBtoColorByPixel, convertSampleModelToRGB, buffer, 0, buffer.length);
    } catch (IOException ioe) {
      log.error(ioe);
      throw new DicomImageException("unable to defragment pixel data");
    }
  }

  /**
   * Returns an array of overlays.
   * 
   * @return an array of {@link Overlay}
   * @throws DicomException
   *           if a dicom exception occur while extracting the value
   */
  public Overlay[] getOverlays() throws DicomException {

    final List<Overlay> overlays = new ArrayList<Overlay>();
    // Only the even groups 0x6000 to 0x601E are scanned, which gives at most 16 overlays. They are
    // returned in ascending group order.
    for (int i = 0; i <= 0x001E; i += 2) {
      final int grp = 0x6000 + i;
      if (image.containsGroup(grp)) {
        overlays.add(extractOverLay(grp));
      }
    }

    return overlays.toArray(new Overlay[0]);
  }

  /**
   * Reads the overlay attributes of the given repeating group; only the
   * element part of each tag is used.
   */
  private Overlay extractOverLay(int grp) throws DicomException {
    return new Overlay(
      grp,
      getRGInteger(grp, 1610612752, image, 0, 0),
      getRGInteger(grp, 1610612753, image, 0, 0),
      Overlay.OverlayType.forCode(getRGString(grp, 1610612800, image, 0)),
      getRGInteger(grp, 1610612816, image, 0, 0),
      getRGInteger(grp, 1610612816, image, 1, 0),
      getRGBytes(grp, 1610625024, image, 0, null),
      getRGString(grp, 1610612770, image, 0),
      getRGString(grp, 1610612805, image, 0),
      getRGString(grp, 1610618112, image, 0),
      getRGInteger(grp, 1610612757, image, 0, 1),
      getRGInteger(grp, 1610612817, image, 0, 1)
    );
  }

  private static int getRGInteger(int grp, int tag, DicomObject dcm, int index, int defaultInt) throws DicomException {
    // The group comes from grp and the element from the low 16 bits of tag. The default is
    // returned when the element is absent or empty.
    return (dcm.getSize_ge(grp, tag & 0xFFFF) > 0) ? dcm.getDataElement(grp, tag & 0xFFFF).getInteger(index).intValue()
        : defaultInt;
  }

  private static byte[] getRGBytes(int grp, int tag, DicomObject dcm, int index, byte[] defaultBytes)
      throws DicomException {
    return (dcm.getSize_ge(grp, tag & 0xFFFF) > 0) ? dcm.getDataElement(grp, tag & 0xFFFF).getBytes(index)
        : defaultBytes;
  }

  private static String getRGString(int grp, int tag, DicomObject dcm, int index) throws DicomException {
    return (dcm.getSize_ge(grp, tag & 0xFFFF) > 0) ? dcm.getDataElement(grp, tag & 0xFFFF).getString(index) : null;
  }
}
