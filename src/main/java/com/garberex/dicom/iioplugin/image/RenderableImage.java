/*
 * Bundles decoded pixel data, meaning a DataBuffer and its SampleModel, with the means to colour
 * it: either a ready ColorModel or a GrayscaleIndex from which one can be built. It also carries
 * the grayscale transformations and overlays to apply. Buffer, sample model and colour model are
 * fixed at construction. The index, transformations and overlays can be replaced later through
 * setters, which store the given references as they are.
 */
package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.dicom.iioplugin.transform.impl.OverlayTransformation;

import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

public class RenderableImage {
    private DataBuffer dataBuffer;
    private SampleModel sampleModel;
    private ColorModel colorModel;
    private GrayscaleIndex grayscaleIndex;
    /**
     * Each of these three transformations is null until its setter is called.
     */
    private GrayscaleTransformation voiLutTransformation;
    private GrayscaleTransformation modalityLutTransformation;
    private GrayscaleTransformation monochrome1Transformation;
    /**
     * Null until setOverlayTransformations is called.
     */
    private OverlayTransformation[] overlayTransformations;
    
    /**
     * Used when the colours are already known; grayscaleIndex stays null.
     */
    public RenderableImage(DataBuffer dataBuffer,SampleModel sampleModel,ColorModel colorModel) {
        this.dataBuffer = dataBuffer;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
    }

    /**
     * Used for grayscale data; colorModel stays null, and a caller can derive one with
     * GrayscaleIndex.toColorModel.
     */
    public RenderableImage(DataBuffer dataBuffer,SampleModel sampleModel,GrayscaleIndex grayscaleIndex) {
        this.dataBuffer = dataBuffer;
        this.sampleModel = sampleModel;
        this.grayscaleIndex = grayscaleIndex;
    }

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    /**
     * Null for images built with a GrayscaleIndex.
     */
    public ColorModel getColorModel() {
        return colorModel;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }
    
    /**
     * Null for images built with a ColorModel unless set afterwards.
     */
    public GrayscaleIndex getGrayscaleIndex() {
        return grayscaleIndex;
    }

    public void setGrayscaleIndex(GrayscaleIndex grayscaleIndex) {
        this.grayscaleIndex = grayscaleIndex;
    }

    /**
     * @return Returns the modalityLutTransformation.
     */
    public GrayscaleTransformation getModalityLutTransformation() {
        return modalityLutTransformation;
    }

    /**
     * @param modalityLutTransformation The modalityLutTransformation to set.
     */
    public void setModalityLutTransformation(GrayscaleTransformation modalityLutTransformation) {
        this.modalityLutTransformation = modalityLutTransformation;
    }

    /**
     * @return Returns the monochrome1Transformation.
     */
    public GrayscaleTransformation getMonochrome1Transformation() {
        return monochrome1Transformation;
    }

    /**
     * @param monochrome1Transformation The monochrome1Transformation to set.
     */
    public void setMonochrome1Transformation(GrayscaleTransformation monochrome1Transformation) {
        this.monochrome1Transformation = monochrome1Transformation;
    }

    /**
     * @return Returns the voiLutTransformation.
     */
    public GrayscaleTransformation getVoiLutTransformation() {
        return voiLutTransformation;
    }

    /**
     * @param voiLutTransformation The voiLutTransformation to set.
     */
    public void setVoiLutTransformation(GrayscaleTransformation voiLutTransformation) {
        this.voiLutTransformation = voiLutTransformation;
    }

    public OverlayTransformation[] getOverlayTransformations() {
        return overlayTransformations;
    }

    public void setOverlayTransformations(OverlayTransformation[] overlayTransformations) {
        this.overlayTransformations = overlayTransformations;
    }
}
