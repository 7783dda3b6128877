/*
 * Bundles an image's data buffer and sample model with either a ColorModel or a grayscale Lut. It
 * also carries three Transformation slots and read parameters that callers set later. It only
 * stores and returns these references.
 */
package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.iioplugin.DicomImageReadParam;
import com.garberex.dicom.iioplugin.transformation.Transformation;

import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

import javax.imageio.ImageReadParam;

public class PixelData {

	private DataBuffer dataBuffer;
	private SampleModel sampleModel;
	private ColorModel colorModel;
	private Lut lut;
	private Transformation transform;
	private Transformation secondTransform;
	private Transformation thirdTransform;
	private DicomImageReadParam readParam;

	/**
	 * Used for images kept in their own color model; lut stays null until setLut is called.
	 */
	public PixelData(DataBuffer db, SampleModel sm, ColorModel cm) {
		dataBuffer = db;
		sampleModel = sm;
		colorModel = cm;
	}

	/**
	 * Used for grayscale index data; colorModel stays null, so getColorModel returns null for
	 * these instances.
	 */
	public PixelData(DataBuffer db, SampleModel sm, Lut lut) {
		dataBuffer = db;
		sampleModel = sm;
		this.lut = lut;
	}

	public DataBuffer getDataBuffer() {
		return dataBuffer;
	}

	public ColorModel getColorModel() {
		return colorModel;
	}

	public SampleModel getSampleModel() {
		return sampleModel;
	}

	public Lut getLut() {
		return lut;
	}

	public void setLut(Lut lut) {
		this.lut = lut;
	}

	/**
	 * The value is stored as DicomImageReadParam but returned as its ImageReadParam supertype.
	 */
	public ImageReadParam getReadParam() {
		return readParam;
	}

	public void setReadParam(DicomImageReadParam readParam) {
		this.readParam = readParam;
	}

	public Transformation getSecondTransform() {
		return secondTransform;
	}

	public void setSecondTransform(Transformation secondTransform) {
		this.secondTransform = secondTransform;
	}

	public Transformation getThirdTransform() {
		return thirdTransform;
	}

	public void setThirdTransform(Transformation thirdTransform) {
		this.thirdTransform = thirdTransform;
	}

	public Transformation getTransform() {
		return transform;
	}

	public void setTransform(Transformation transform) {
		this.transform = transform;
	}

}
