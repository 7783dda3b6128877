package com.garberex.dicom.iioplugin;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformationFactory;
import com.garberex.dicom.iioplugin.transform.impl.OverlayTransformation;
import com.garberex.dicom.iioplugin.transform.impl.VoiLutWindowTransformation;
import com.garberex.log.JdtLogger;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * Extension of a <code>BufferedImage</code> with an index (<code>RenderableImage</code>) to the
 * pixel data and finally the source image.
 * <p>
 */
public class DicomBufferedImage extends BufferedImage {

	/** logger */
	private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomBufferedImage.class);

	/**
	 * an index (<code>RenderableImage</code>) to the pixel data and finally the source image
	 */
	private RenderableImage renderableImage;

	/** the minimum gray value of the image */
	private int minimumPixelValue;

	/** the maximum gray value of the image */
	private int maximumPixelValue;

	/**
	 * Creates a new <code>DicomBufferedImage</code> with the given <code>RenderableImage</code>,
	 * <code>ColorModel</code> and pixel <code>WritableRaster</code>.
	 * 
	 * @param renderableImage
	 *                an index (<code>RenderableImage</code>) to the pixel data and finally the
	 *                source image
	 * @param cm
	 *                the <code>ColorModel</code> to be used
	 * @param raster
	 *                the pixel <code>WritableRaster</code>
	 */
	DicomBufferedImage(RenderableImage renderableImage, ColorModel cm, WritableRaster raster) {
		// The raster is used as given rather than copied, so anything later drawn into it, such as
		// overlays from applyOverlays, shows in this image.
		super(cm, raster, true, null);
		this.renderableImage = renderableImage;
	}

	/**
	 * Creates a new <code>BufferedImage</code> by manipulating the pixeldata
	 * (grayscale and overlay transformations).
	 * <p>
	 * If the underlying <code>RenderableImage</code> is a grayscale image, its grayscale
	 * transformations are applied and an 8bit image is rendered. Overlays will be applied to the
	 * returned <code>BufferedImage</code>.
	 * 
	 * @param autoWindowLevel
	 *                whether an automatic window level may be applied
	 * @return a modified <code>BufferedImage</code> or this instance
	 */
	public BufferedImage createDefaultImage(boolean autoWindowLevel) {
		// Non-grayscale images come back as this instance, so overlays are drawn into this image's
		// own raster.
		BufferedImage defaultImage = this;
		if (renderableImage.getGrayscaleIndex() != null) {
			// The index is saved here and put back after rendering. The transformations below work
			// on the renderable image's index, and restoring it lets repeated calls start from the
			// same values.
			GrayscaleIndex copyGrayscaleIndex = (renderableImage.getGrayscaleIndex() == null) ? null
					: renderableImage.getGrayscaleIndex().copy();
			GrayscaleTransformationFactory.applyTransformations(this.renderableImage, autoWindowLevel);
			defaultImage = renderTo8bitLut();
			renderableImage.setGrayscaleIndex(copyGrayscaleIndex);
		}
		// 255 is the highest level of the 8-bit gray result, so overlay bits that are set are
		// drawn white.
		applyOverlayTransformations(defaultImage.getRaster(), 255);
		return defaultImage;
	}

	/**
	 * Creates a new <code>BufferedImage</code> by windowing according to the given parameters <i>Center</i>
	 * and <i>Width</i>, transforming the pixeldata and applying defined overlays.
	 * 
	 * @param windowCenter
	 *                the center of the window
	 * @param windowWidth
	 *                the width of the window
	 * @return a modified <code>BufferedImage</code> based on this instance
	 * @throws UnsupportedOperationException
	 *                 if the underlying <code>RenderableImage</code> is not a grayscale image
	 */
	public BufferedImage createImage(double windowCenter, double windowWidth) throws UnsupportedOperationException {
		// Thrown before any state is touched, so a failed call leaves the renderable image
		// unchanged.
		if (renderableImage.getGrayscaleIndex() == null) throw new UnsupportedOperationException(
				"This method is only supported for grayscale images.");

		GrayscaleIndex copyGrayscaleIndex = (this.renderableImage.getGrayscaleIndex() == null) ? null : this.renderableImage.getGrayscaleIndex().copy();

		// Kept so it can be restored below. Otherwise the window passed here would stay on the
		// renderable image and apply to later createDefaultImage calls.
		GrayscaleTransformation originalTransformation = renderableImage.getVoiLutTransformation();
		VoiLutWindowTransformation transformation = new VoiLutWindowTransformation(windowCenter, windowWidth);

		renderableImage.setVoiLutTransformation(transformation);
		// Auto window is off here, so the window given by the caller is the one used.
		GrayscaleTransformationFactory.applyTransformations(this.renderableImage, false);
		BufferedImage bit8BufferedImage = renderTo8bitLut();
		// Both the index and the VOI LUT are restored before overlays are drawn, even though only
		// the 8-bit copy is returned.
		renderableImage.setGrayscaleIndex(copyGrayscaleIndex);
		renderableImage.setVoiLutTransformation(originalTransformation);

		applyOverlayTransformations(bit8BufferedImage.getRaster(), 255);
		return bit8BufferedImage;
	}

	/**
	 * Apply overlays to this <code>BufferedImage</code>s raster
	 * 
	 * @param overlayGrayscaleValue
	 *                the gray level of the overlay (0-255)
	 */
	public void applyOverlays(int overlayGrayscaleValue) {
		// Draws into this image's raster in place. The value is the gray level that set overlay
		// bits get.
		applyOverlayTransformations(getRaster(), overlayGrayscaleValue);
	}

	/**
	 * Render this DicomBufferedImage to an 8bit grayscale BufferedImage.
	 * Applies only transformations of the GrayscaleIndex, i.e. modality lut, voi lut, presentation
	 * state transformations.
	 */
	private BufferedImage renderTo8bitLut() {
		// Callers only get here when a grayscale index exists.
		int[] grayscaleValues = renderableImage.getGrayscaleIndex().getGrayscaleValues();
		int size = grayscaleValues.length;
		GrayscaleIndex.PixelRange pixelRange = renderableImage.getGrayscaleIndex().getPixelRange();
		int level = getMinimumPixelValue() + renderableImage.getGrayscaleIndex().getOffset();
		double window = getMaximumPixelValue() - getMinimumPixelValue();

		// There is one entry per grayscale value. The lookup indexes this table with the raw
		// stored sample, so every stored value must be below size.
		byte[] lut = new byte[size];
		for (int i = 0; i < size; i++) {
			// Scales each value linearly into 0..255 against the pixel range. For example, with a
			// minimum of 100 and a range of 200, the value 200 gives round(127.5) = 128. The byte
			// cast keeps the low 8 bits, so 128..255 are stored as negative bytes but read back as
			// 128..255.
			lut[i] = (byte) Math.round((grayscaleValues[i] - pixelRange.getMinimum()) * 255.0 / pixelRange.getRange());
		}

		return perform8BitLookup(lut);
	}

	/**
	 * Perform 8bit lookup with given lut (use source data buffer type as index into lut).
	 */
	private BufferedImage perform8BitLookup(byte[] lut) {

		// One 8-bit gray band with no alpha. The result is a new image, and the source data is
		// only read.
		ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] {8}, false,
				false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		WritableRaster writableRaster = cm.createCompatibleWritableRaster(getWidth(), getHeight());
		DataBufferByte dataBufferByte = (DataBufferByte) writableRaster.getDataBuffer();
		byte[] data = dataBufferByte.getData();

		// Samples are masked so they index the table as unsigned values. For example, the short -1
		// becomes 65535, and the byte -1 becomes 255.
		if (renderableImage.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
			// The samples are read through the raster, so a frame that lies inside a larger shared
			// buffer (copyPixelData off) is read from its own band offset.
			int[] sourceData = getRaster().getSamples(0, 0, getWidth(), getHeight(), 0, (int[]) null);
			for (int i = 0; i < data.length; i++) {
				data[i] = lut[sourceData[i] & 0xFFFF];
			}
		} else if (renderableImage.getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE) {
			int[] sourceData = getRaster().getSamples(0, 0, getWidth(), getHeight(), 0, (int[]) null);
			for (int i = 0; i < data.length; i++) {
				data[i] = lut[sourceData[i] & 0xFF];
			}
		} else {
			// Any other buffer type, such as TYPE_SHORT or TYPE_INT, has no lookup path here.
			throw new RuntimeException("Unsupported source databuffer type for performing 8bit rendering lookup");
		}

		return new BufferedImage(cm, writableRaster, false, new Hashtable());
	}

	/**
	 * Returns the maximum pixel value in this image.
	 * 
	 * @return the maximum pixel value in this image
	 */
	public int getMaximumPixelValue() {
		return maximumPixelValue;
	}

	/**
	 * Set the maximum pixel value in this image.
	 */
	public void setMaximumPixelValue(int maximumPixelValue) {
		this.maximumPixelValue = maximumPixelValue;
	}

	/**
	 * Returns the minimum pixel value in this image.
	 * 
	 * @return the minimum pixel value in this image
	 */
	public int getMinimumPixelValue() {
		return minimumPixelValue;
	}

	/**
	 * Set the minimum pixel value in this image.
	 */
	public void setMinimumPixelValue(int minimumPixelValue) {
		this.minimumPixelValue = minimumPixelValue;
	}

	/**
	 * Apply overlay transformations to given getWidth()x<code>getHeight</code> image raster at
	 * overlay origin(s) using given color for the overlay data bits with their values set to one (1).
	 * Catches all throwable and log warns.
	 * 
	 * @param raster
	 *                the image raster
	 * @param color
	 *                the color (0-255) to be used for the overlay data bits being set
	 */
	private void applyOverlayTransformations(WritableRaster raster, int color) {
		// The check uses this image's color model, not that of the raster passed in. For palette
		// images with overlays, nothing is drawn and only a warning is logged.
		if (this.getColorModel() instanceof IndexColorModel && renderableImage.getOverlayTransformations().length > 0) {
			log.warn("Unable to apply overlays on IndexColorModel (paletteColorAsRGB ImageReadParam false ?)");
		} else {
			// Every Throwable is caught so an overlay failure never fails the read. Overlays drawn
			// before the failure stay in the raster.
			try {
				for (OverlayTransformation overlayTransformation : this.renderableImage.getOverlayTransformations()) {
					// Each overlay gets the raster returned by the previous one.
					raster = overlayTransformation.transform(raster, color);
				}
			} catch (Throwable t) {
				log.warn("Exception while applying overlays", t);
			}
		}
	}
}
