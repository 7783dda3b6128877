package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * This builder is used to to create a {@link DicomImageObject}.
 * 
 */
public class DicomImageObjectBuilder {

  /**
   * Constructs an {@link DicomImageObject} from a given {@link DicomObject}
   * 
   * @param image
   *          the {@code DicomObject} which holds the image data
   * @return the created {@link DicomImageObject}
   */
  public DicomImageObject buildDicomImageObject(DicomObject image) {
    // Without a presentation state, all values are read from the image dataset.
    return buildDicomImageObject(image, null);
  }

  /**
   * Constructs an {@link DicomImageObject} from a given {@link DicomObject} and
   * a {@link DicomObject} which holds the presentation state information.
   * 
   * @param image
   *          the {@code DicomObject} which holds the image data
   * @param presentationState
   *          the {@code DicomObject} which holds the presentation state
   *          information
   * @return the created {@link DicomImageObject}
   */
  public DicomImageObject buildDicomImageObject(DicomObject image, DicomObject presentationState) {
    // The constructor wraps the presentation state only when it is not null.
    return new DicomImageObject(image, presentationState);
  }

  /**
   * Constructs an {@link DicomImageObject} from a given {@link InputStream}
   * which points to a {@code DicomObject}
   * 
   * @param inputStream
   *          the {@code InputStream} which points to a {@code DicomObject}
   * @return the created {@link DicomImageObject}
   * @throws java.io.IOException
   *           if reading the stream fails
   * @throws DicomException
   *           if the stream does not hold a valid dataset
   */
  public DicomImageObject buildDicomImageObject(InputStream inputStream) throws DicomException, IOException {
    DicomObject dcm = new DicomObject();
    // The whole dataset is read from the stream into a new DicomObject before it is wrapped. No
    // presentation state is attached.
    dcm.read(inputStream);
    return buildDicomImageObject(dcm);
  }
}
