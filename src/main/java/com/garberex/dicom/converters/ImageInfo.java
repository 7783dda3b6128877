/*
 * Holds the image attributes that FrameConverter reads from the dataset when its pixel data header
 * arrives; the op receives them with every frame. Values are set once by the package-private
 * constructor and are never changed. Frames defaults to 1 when the element is absent, and
 * planarConfiguration may be null.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.TransferSyntaxUID;

public class ImageInfo
{

	private TransferSyntaxUID transferSyntaxUID;
	private Integer frames;
	private Integer rows;
	private Integer columns;
	private String photometricInterpretation;
	private Integer samplesPerPixel;
	private Integer bitsAllocated;
	private Integer planarConfiguration;
	/**
	 * VR type of the source pixel data element as given by the reader; ops use it with the source
	 * syntax to decide on byte swapping.
	 */
	private Integer pixelDataVRType;

	ImageInfo( TransferSyntaxUID transferSyntaxUID,
			Integer frames,
			Integer rows,
			Integer columns,
			String photometricInterpretation,
			Integer samplesPerPixel,
			Integer bitsAllocated,
			Integer planarConfiguration,
			Integer pixelDataVRType )
	{

		this.transferSyntaxUID = transferSyntaxUID;
		this.frames = frames;
		this.rows = rows;
		this.columns = columns;
		this.photometricInterpretation = photometricInterpretation;
		this.samplesPerPixel = samplesPerPixel;
		this.bitsAllocated = bitsAllocated;
		this.planarConfiguration = planarConfiguration;
		this.pixelDataVRType = pixelDataVRType;
	}

	public TransferSyntaxUID getTransferSyntaxUID()
	{
		return transferSyntaxUID;
	}

	public Integer getFrames()
	{
		return frames;
	}

	public Integer getRows()
	{
		return rows;
	}

	public Integer getColumns()
	{
		return columns;
	}

	public String getPhotometricInterpretation()
	{
		return photometricInterpretation;
	}

	public Integer getSamplesPerPixel()
	{
		return samplesPerPixel;
	}

	public Integer getBitsAllocated()
	{
		return bitsAllocated;
	}

	public Integer getPlanarConfiguration()
	{
		return planarConfiguration;
	}

	public Integer getPixelDataVRType()
	{
		return pixelDataVRType;
	}

}
