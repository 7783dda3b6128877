package com.garberex.dicom.iioplugin;

import javax.imageio.ImageReadParam;

/**
 * A class for controlling a <code>DicomImageReader's</code> options for reading and presenting a dicom image.
 * <p>
 */
public class DicomImageReadParam extends ImageReadParam {

	// the options
	private boolean autoWindowLevel;

	private boolean applyPresentationStates;

	/**
	 * Passed as the first flag to getPixels on every read.
	 */
	private boolean copyPixelData;

	/**
	 * When false, the reader returns the rendered default image instead of the DicomBufferedImage.
	 */
	private boolean createDicomBufferedImage = false;

	/**
	 * Passed unchanged to the overlay factory with the frame index. By default all 16 low bits are
	 * set.
	 */
	private int overlayMask = 0xFFFF;
	
	/**
	 * When true and the source color model is an IndexColorModel, the image is converted to 8-bit
	 * sRGB. Without this, overlays are not drawn on palette images.
	 */
	private boolean paletteColorAsRGB = false;
	
	private boolean overlaysOnDicomBufferedImage = false;
	
	/**
	 * Passed to getPixels together with copyPixelData and convertSampleModelToRGB.
	 */
	private boolean convertRGBtoColorByPixel = false;
	
	/**
	 * When true, sources whose color space is TYPE_YCbCr are converted to 8-bit sRGB.
	 */
	private boolean YBRAsRGB = false;
	
	private boolean convertSampleModelToRGB = false;

	/**
	 * Create a <code>DicomImageReadParam</code> with default options, i.e. autoWindowLevel
	 * and applyPresentationStates and copyPixelData set to true.
	 */
	public DicomImageReadParam() {
		// All three options default to true, while every other option defaults to false and the
		// overlay mask to 0xFFFF.
		this( true, true, true );
	}

	/**
	 * Create a <code>DicomImageReadParam</code> with the given settings of the
	 * options.
	 */
	public DicomImageReadParam(boolean autoWindowLevel, boolean applyPresentationStates, boolean copyPixelData) {
		this.autoWindowLevel = autoWindowLevel;
		this.applyPresentationStates = applyPresentationStates;
		this.copyPixelData = copyPixelData;
	}

	/**
	 * Set the option <i>autoWindowLevel</i> to the given value.
	 * 
	 * @param autoWindowLevel
	 *                the new value of the option
	 */
	public void setAutoWindowLevel(boolean autoWindowLevel) {
		this.autoWindowLevel = autoWindowLevel;
	}

	/**
	 * Get the value of the option <i>autoWindowLevel</i>.
	 * 
	 * @return the value of the option
	 */
	public boolean isAutoWindowLevel() {
		return this.autoWindowLevel;
	}

	/**
	 * Set the option <i>applyPresentationStates</i> to the given value.
	 * 
	 * @param applyPresentationStates
	 *                the new value of the option
	 */
	public void setApplyPresentationStates(boolean applyPresentationStates) {
		this.applyPresentationStates = applyPresentationStates;
	}

	/**
	 * Get the value of the option <i>applyPresentationStates</i>.
	 * 
	 * @return the value of the option
	 */
	public boolean isApplyPresentationStates() {
		return applyPresentationStates;
	}

	/**
	 * Get the value of the option <i>copyPixelData</i>.
	 * 
	 * @return the value of the option <i>copyPixelData</i>.
	 */
	public boolean isCopyPixelData() {
		return copyPixelData;
	}

	/**
	 * @param copyPixelData the new value of the option <i>isCopyPixelData</i>.
	 */
	public void setCopyPixelData(boolean copyPixelData) {
		this.copyPixelData = copyPixelData;
	}

	/**
	 * @return the createDicomBufferedImage
	 */
	public boolean isCreateDicomBufferedImage() {
		return createDicomBufferedImage;
	}

	/**
	 * @param createDicomBufferedImage the createDicomBufferedImage to set
	 */
	public void setCreateDicomBufferedImage(boolean createDicomBufferedImage) {
		this.createDicomBufferedImage = createDicomBufferedImage;
	}

	/**
	 * Get the overlay mask.
	 * @return overlay mask
	 */
	public int getOverlayMask() {
		return overlayMask;
	}

	/**
	 * Set overlay mask to the given value.
	 */
	public void setOverlayMask(int overlayMask) {
		this.overlayMask = overlayMask;
	}
	
	/**
	 * Get the value of the option <i>paletteColorAsRGB</i>.
	 * @return the value of the option <i>paletteColorAsRGB</i>.
	 */
	public boolean isPaletteColorAsRGB() {
		return paletteColorAsRGB;
	}

	/**
	 * Set the value of the option <i>paletteColorAsRGB</i>.
	 * @param paletteColorAsRGB the new value of the option 
	 */
	public void setPaletteColorAsRGB(boolean paletteColorAsRGB) {
		this.paletteColorAsRGB = paletteColorAsRGB;
	}	
	
	/**
	 * Get the value of the option <i>overlaysOnDicomBufferedImage</i>.
	 * @return <i>true</i> if the option <i>overlaysOnDicomBufferedImage</i> is set
	 */
	public boolean isOverlaysOnDicomBufferedImage() {
		return overlaysOnDicomBufferedImage;
	}

	/**
	 * Set the value of the option <i>overlaysOnDicomBufferedImage</i>.
	 * @param overlaysOnDicomBufferedImage the new value of the option 
	 */
	public void setOverlaysOnDicomBufferedImage(boolean overlaysOnDicomBufferedImage) {
		this.overlaysOnDicomBufferedImage = overlaysOnDicomBufferedImage;
	}
	
	/**
	 * Get the value of the option <i>convertRGBtoColorByPixel</i>.
	 * @return <i>true</i> if the option <i>convertRGBtoColorByPixel</i> is set
	 */
	public boolean isConvertRGBtoColorByPixel() {
		return convertRGBtoColorByPixel;
	}

	/**
	 * Set the value of the option <i>convertRGBtoColorByPixel</i>.
	 * <p>
	 * It is set to <i>false</i> by default.
	 * @param convertRGBtoColorByPixel the new value of the option 
	 */
	public void setConvertRGBtoColorByPixel(boolean convertRGBtoColorByPixel) {
		this.convertRGBtoColorByPixel = convertRGBtoColorByPixel;
	}
	
	/**
	 * Get the value of the option <i>YBRAsRGB</i>.
	 * @return <i>true</i> if the option <i>YBRAsRGB</i> is set
	 */
	public boolean isYBRAsRGB() {
		return YBRAsRGB;
	}

	/**
	 * Set the value of the option <i>YBRAsRGB</i>.
	 * <p>
	 * Reads YBR color spaces as RGB.
	 * <p>
	 * It is set to <i>false</i> by default, i.e. YBR images are shown as YBR.
	 * @param YBRAsRGB the new value of the option 
	 */
	public void setYBRAsRGB(boolean YBRAsRGB) {
		this.YBRAsRGB = YBRAsRGB;
	}
	
	/**
	 * Get the value of the option <i>convertSampleModelToRGB</i>.
	 * @return <i>true</i> if the option <i>convertSampleModelToRGB</i> is set
	 */
	public boolean isConvertSampleModelToRGB() {
		return convertSampleModelToRGB;
	}

	/**
	 * Set the value of the option <i>convertSampleModelToRGB</i>.
	 * <p>
	 * Mode is false by default.
	 * @param convertSampleModelToRGB the new value of the option 
	 */
	public void setConvertSampleModelToRGB(boolean convertSampleModelToRGB) {
		this.convertSampleModelToRGB = convertSampleModelToRGB;
	}

}
