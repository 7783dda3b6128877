package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.Jdt;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex.PixelRange;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.log.JdtLogger;

import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/**
 * Applies VOI LUT windowing, if there is no windowing in the header of the DICOM stream.
 * The window is set to the real pixel range of the image.
 * 
 */
public class AutoWindowTransformation implements GrayscaleTransformation {

	private JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(getClass());
	/**
	 * The image is kept so its data buffer is scanned when transform runs, not at construction.
	 */
	private RenderableImage renderableImage;

    /**
     *  AutoWindowTransformation Constructor
     *
     * @param renderableImage   RenderableImage
     */
	public AutoWindowTransformation(RenderableImage renderableImage) {
		this.renderableImage = renderableImage;
	}

	/* (non-Javadoc)
	 * @see com.garberex.dicom.iioplugin.transform.GrayscaleTransformation#transform(com.garberex.dicom.iioplugin.image.GrayscaleIndex)
	 */
	@Override
	public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
        if (grayscaleIndex != null) {
            // Reads the image's own index, which the in-place modality step has already rescaled.
            PixelRange pixelRange = getRealPixelRange(renderableImage.getDataBuffer(), renderableImage.getSampleModel(), renderableImage.getGrayscaleIndex());
            log.info("Real pixel range: [" + pixelRange.getMinimum() + "," + pixelRange.getMaximum() + "]");
            double windowWidth = pixelRange.getRange();
            // The center sits half a width above the minimum: minimum 100 and width 400 give
            // center 300.
            double windowCenter = windowWidth / 2 + pixelRange.getMinimum();
            log.info("Autmatically adjusting image to WindowCenter/WindowWidth: [" + windowCenter + "," + windowWidth + "]");
            return new VoiLutWindowTransformation(windowCenter, windowWidth).transform(grayscaleIndex);
        } else {
            log.warn("unable to perform AutoWindowTransformation");
        }
		return grayscaleIndex;
	}

    /**
     * Get real pixel range
     *
     * @param dataBuffer            DataBuffer
     * @param grayscaleIndex        GrayscaleIndex
     * @return PixelRange           real {@link PixelRange}
     */
    public static PixelRange getRealPixelRange(DataBuffer dataBuffer, SampleModel sampleModel, GrayscaleIndex grayscaleIndex) {
        // Start values are swapped extremes so the first pixel sets both; an empty buffer returns
        // min Integer.MAX_VALUE, max Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int pixel;
        // Only the samples of the image are scanned: a frame that lies inside a larger shared
        // buffer (copyPixelData off) starts at the band offset of its sample model.
        int[] samples = sampleModel.getSamples(0, 0, sampleModel.getWidth(), sampleModel.getHeight(), 0, (int[]) null, dataBuffer);
        int len = samples.length;
        for (int i = 0; i < len; i++) {
            int sample = samples[i];
            // Each stored sample indexes the grayscale array directly, so it must be non-negative
            // and below its length.
            pixel = grayscaleIndex.getGrayscaleValues()[sample] - grayscaleIndex.getOffset();
            if (pixel > max) {
                max = pixel;
            }
            if (pixel < min) {
                min = pixel;
            }
        }
        return new PixelRange(min, max);
    }
}
