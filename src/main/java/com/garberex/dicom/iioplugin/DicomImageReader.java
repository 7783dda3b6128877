package com.garberex.dicom.iioplugin;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.image.DicomImageObjectBuilder;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.input.ImageInputStreamWrapper;
import com.garberex.dicom.iioplugin.pixel.PixelReader;
import com.garberex.dicom.iioplugin.pixel.PixelReaderFactory;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformationFactory;
import com.garberex.dicom.iioplugin.transform.OverlayTransformationFactory;
import com.garberex.log.JdtLogger;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * An implementation of the abstract superclass <code>ImageReader</code>, used for decoding dicom
 * images.
 * <p>
 */
public class DicomImageReader extends ImageReader {

	/** is this reader disposed (above dispose was called) */
	private boolean disposed;

	/** the default dicom read param to use */
	private static DicomImageReadParam DEFAULT_PARAM = new DicomImageReadParam();

	/** logger for this class */
	private JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(this.getClass());

	/** a factory providing PixelReaders */
	private PixelReaderFactory pixelReaderFactory;

	/** a factory providing automatically gray value tranformations */
	private GrayscaleTransformationFactory transformationFactory;

	/** the facade, wrapping around the dicom source */
	private DicomImageObject dicomImageObject;

	/** the used pixel reader to read pixel data */
	private PixelReader pixelReader;

	/**
	 * Contructor for a <code>DicomImageReader</code>.
	 * 
	 * @param originatingProvider
	 *                the instance that creates this instance
	 */
	public DicomImageReader(ImageReaderSpi originatingProvider) {
		this(originatingProvider, new PixelReaderFactory(),
				new GrayscaleTransformationFactory());
	}

	/**
	 * Creates a <code>DicomImageReader</code> with the given parameters.
	 * 
	 * @param originatingProvider
	 *                the instance that creates this instance
	 * @param pixelReaderFactory
	 *                a factory providing PixelReaders
	 * @param transformationFactory
	 *                a factory providing automatically gray value tranformations
	 */
	protected DicomImageReader(ImageReaderSpi originatingProvider, PixelReaderFactory pixelReaderFactory,
			GrayscaleTransformationFactory transformationFactory) {

		super(originatingProvider);
		this.pixelReaderFactory = pixelReaderFactory;
		this.transformationFactory = transformationFactory;
	}

	/**
	 * @see javax.imageio.ImageReader#getNumImages(boolean)
	 */
	public int getNumImages(boolean allowSearch) throws IOException {
		// A null object means either dispose was called or no usable input was set. The disposed
		// flag tells the two cases apart in the message.
		if (dicomImageObject == null) {
			if (this.disposed) throw new IllegalStateException("already disposed");
			else throw new IllegalStateException(
					"no input source set or input can't be decoded");
		} else {
			try {
				// DicomException is mapped to IOException, as ImageReader methods declare. Only
				// the message is kept.
				return dicomImageObject.getNumberOfFrames();
			} catch (DicomException de) {
				throw new IOException("unable to read 'NumberOfFrames' from dicom image");
			}
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getWidth(int)
	 */
	public int getWidth(int imageIndex) throws IOException {
		if (dicomImageObject == null) {
			if (this.disposed) throw new IllegalStateException("already disposed");
			else throw new IllegalStateException(
					"no input source set or input can't be decoded");
		} else {
			try {
				// The index is not checked, so every frame reports the same columns. The same
				// holds for rows.
				return dicomImageObject.getColumns();
			} catch (DicomException de) {
				throw new IOException("unable to read 'Columns' from dicom image");
			}
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getHeight(int)
	 */
	public int getHeight(int imageIndex) throws IOException {
		if (dicomImageObject == null) {
			if (this.disposed) throw new IllegalStateException("already disposed");
			else throw new IllegalStateException(
					"no input source set or input can't be decoded");
		} else {
			try {
				return dicomImageObject.getRows();
			} catch (DicomException de) {
				throw new IOException("unable to read 'Rows' from dicom image");
			}
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getImageTypes(int)
	 */
	public Iterator getImageTypes(int imageIndex) throws IOException {
		// Image types come from the pixel reader, so they are only available after a successful
		// setInput.
		if (pixelReader == null) {
			if (this.disposed) throw new IllegalStateException("already disposed");
			else throw new IllegalStateException(
					"no input source set or input can't be decoded");
		} else {
			return Arrays.asList(pixelReader.getSupportedImageTypes()).iterator();
		}
	}

	/**
	 * @see javax.imageio.ImageReader#getStreamMetadata()
	 */
	public IIOMetadata getStreamMetadata() throws IOException {
		// No metadata is provided. ImageReader allows null here.
		return null;
	}

	/**
	 * @see javax.imageio.ImageReader#getImageMetadata(int)
	 */
	public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
		return null;
	}

	/**
	 * @see javax.imageio.ImageReader#read(int, javax.imageio.ImageReadParam)
	 */
	public BufferedImage read(int imageIndex, ImageReadParam imageReadParam)
			throws IOException {

		if (pixelReader == null) {
			if (this.disposed) throw new IllegalStateException("already disposed");
			else throw new IllegalStateException(
					"no input source set or input can't be decoded");
		} else if (imageIndex >= getNumImages(false)) throw new ArrayIndexOutOfBoundsException(
				imageIndex);

		BufferedImage bufferedImage = null;

		DicomImageReadParam thisParam = DEFAULT_PARAM;
		// Any other ImageReadParam is ignored entirely and the defaults are used, so its options,
		// such as source region, are not read here.
		if (imageReadParam != null && imageReadParam instanceof DicomImageReadParam) {
			thisParam = (DicomImageReadParam) imageReadParam;
		}

		RenderableImage renderableImage;

		try {
			// The order matters. Pixels are read first, then grayscale transformations and
			// overlays are attached, and only then is the image built, because the factory reads
			// the modality LUT and the overlays from the renderable image.
			renderableImage = pixelReader.readPixels(dicomImageObject.getPixels(
						thisParam.isCopyPixelData(),
						thisParam.isConvertRGBtoColorByPixel(),
						thisParam.isConvertSampleModelToRGB(), imageIndex),
					dicomImageObject.getColumns(), dicomImageObject.getRows());
			
			// add grayscale transformations, from the image alone when presentation states are not applied
			GrayscaleTransformationFactory.addTransformations(renderableImage, thisParam.isApplyPresentationStates()
					? dicomImageObject : new DicomImageObjectBuilder().buildDicomImageObject(dicomImageObject.getImage()));

			// add overlays
			OverlayTransformationFactory.addTransformations(renderableImage, dicomImageObject, imageIndex, thisParam.getOverlayMask());
			
			bufferedImage = DicomBufferedImageFactory.createDicomBufferedImage(renderableImage, thisParam);
			
		} catch (Exception e) {
			// The cause is only logged; the thrown IOException carries just its message.
			this.log.warn("error reading dicom image", e);
			throw new IOException("unable to read pixels: " + e.getMessage());
		}

		return bufferedImage;
	}

	/**
	 * @see javax.imageio.ImageReader#setInput(java.lang.Object, boolean, boolean)
	 */
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {

		// A disposed reader cannot be reused.
		if (this.disposed) throw new IllegalStateException("already disposed");

		// store
		this.input = input;

		// if not null, prepare the dicom image object and create an appropriate pixel reader
		if (this.input != null) {
			// store
			this.seekForwardOnly = seekForwardOnly;
			this.ignoreMetadata = ignoreMetadata;
			// Every frame, starting from 0, stays readable.
			this.minIndex = 0;

			// create a new dicom image object builder helper
			DicomImageObjectBuilder dicomImageObjectBuilder = new DicomImageObjectBuilder();
			this.dicomImageObject = null;
			this.pixelReader = null;

			// create an appropriate dicom image object
			if (input instanceof DicomObject) {
				this.log.debug("input: using a single DicomObject");
				this.dicomImageObject = dicomImageObjectBuilder
						.buildDicomImageObject((DicomObject) input);

			} else if (input instanceof DicomObject[]) {
				DicomObject[] dicomObjects = (DicomObject[]) input;
				// Only a pair of objects is accepted, passed to the builder in array order.
				if (dicomObjects.length == 2) {
					this.log.debug("input: using a two DicomObjects");
					this.dicomImageObject = dicomImageObjectBuilder
							.buildDicomImageObject(dicomObjects[0], dicomObjects[1]);
				} else {
					this.log
							.error("input: only DicomObject-arrays of dimension 2 are supported");
				}

			} else if (input instanceof ImageInputStream) {
				// Any parse failure becomes an IllegalArgumentException, which setInput may throw.
				try {
					this.dicomImageObject = dicomImageObjectBuilder.buildDicomImageObject(
							new ImageInputStreamWrapper(
							(ImageInputStream)input));
				} catch (Exception e) {
					this.log.warn("error parsing provided ImageInputStream", e);
					throw new IllegalArgumentException(
							"unable to use provided ImageInputStream: " + e.getMessage());
				}
			}

			// no "dicomImageObject" means unsupported input
			if (this.dicomImageObject == null)
				throw new IllegalArgumentException("unsupported input type: "
						+ input.getClass().getName());

			// retrieve an appropriate pixel reader for the dicomImageObject
			try {
				// A new pixel reader is created for each input and depends on the decoded object.
				this.pixelReader = pixelReaderFactory.createPixelReader(dicomImageObject);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"unable to create an appropriate PixelReader: " + e.getMessage());
			}
		} else {
			// null object means nothing to do
			this.dicomImageObject = null;
			// A null input clears the state, so later calls throw IllegalStateException.
			this.pixelReader = null;
		}
	}

	/**
	 * @see javax.imageio.ImageReader#dispose()
	 */
	public void dispose() {
		// The pixel reader is released before the references are dropped. The disposed flag then
		// makes every later call throw.
		if (this.pixelReader != null) {
			this.pixelReader.dispose();
		}
		this.input = null;
		this.dicomImageObject = null;
		this.pixelReader = null;
		this.disposed = true; // now this object is disposed
	}

	/**
	 * @see javax.imageio.ImageReader#getDefaultReadParam()
	 */
	public ImageReadParam getDefaultReadParam() {
		// Returns the shared static instance, not a copy, so options set on it apply to every
		// reader that falls back to the default.
		return DicomImageReader.DEFAULT_PARAM;
	}

	/**
	 * Get the default read param.
	 */
	public static DicomImageReadParam getDefaultDicomImageReadParam() {
		return DicomImageReader.DEFAULT_PARAM;
	}	
}
