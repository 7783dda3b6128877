/*
 * Compresses native pixel data to JPEG Lossless one frame at a time, giving the new pixel data an
 * undefined length and adjusting the dataset to match the compressed layout.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomUtils;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.codec.Compression;

public class JPEGLosslessFrameConverterOp extends BaseFrameConverterOp {

	/**
	 * Accepts only implicit little endian, explicit little endian and explicit big endian sources.
	 */
	@Override
	public boolean canConvert(DicomObject dcm) {
		// Only native pixel data is compressed. Missing file meta information or an unknown
		// transfer syntax is reported as not convertible.
		try {
			DicomObject fmi = dcm.getFileMetaInformation();
			TransferSyntaxUID sourceTransferSyntaxUID = fmi == null ? null
					: TransferSyntax.get(fmi.getString(0x00020010, 0));
			return sourceTransferSyntaxUID == TransferSyntax.ImplicitVRLittleEndianUID
					|| sourceTransferSyntaxUID == TransferSyntax.ExplicitVRLittleEndianUID
					|| sourceTransferSyntaxUID == TransferSyntax.ExplicitVRBigEndianUID;
		} catch (DicomException ex) {
			return false;
		}
	}

	@Override
	public TransferSyntaxUID getConvertedTransferSyntax(DicomObject dcm) {
		return TransferSyntax.JPEGLosslessUID;
	}

	@Override
	public byte[] convert(byte[] frame, ImageInfo imageInfo) {

		try {

			Integer height = imageInfo.getRows();
			Integer width = imageInfo.getColumns();

			// A non-positive samples per pixel is treated as 1; after that only 1 or 3 pass.
			Integer samplesPerPixel = imageInfo.getSamplesPerPixel() <= 0 ? 1
					: imageInfo.getSamplesPerPixel();

			if (samplesPerPixel != 1 && samplesPerPixel != 3) {
				throw new RuntimeException(
						"Illegal value for samples per pixel: "
								+ samplesPerPixel);
			}

			// Single-sample frames always use planar configuration 0; for 3 samples the dataset
			// value must be 0 or 1 and is passed to the compressor.
			Integer planarConfiguration = 0;

			if (samplesPerPixel == 3) {
				planarConfiguration = imageInfo.getPlanarConfiguration();

				if (planarConfiguration < 0 || planarConfiguration > 1) {
					throw new RuntimeException(
							"illegal value for planar configuration: "
									+ planarConfiguration);
				}
			}

			/*
			 * Word pixel data from a big endian source is swapped before
			 * compression.
			 */
			if (this.needsByteSwap(imageInfo.getPixelDataVRType(), imageInfo
					.getTransferSyntaxUID())) {
				// The swap changes the frame array in place before it is compressed.
				DicomUtils.swapWords(frame);
			}

			return Compression.compressFrame(
					TransferSyntax.JPEGLossless, frame, width, height,
					planarConfiguration);
		} catch (Exception ex) {
			// Every failure, including the checks above, leaves as a RuntimeException whose
			// message holds the original exception's text.
			throw new RuntimeException("Exception while compressing frame: "
					+ ex);
		}
	}

	/**
	 * The compressed frames are color-by-pixel, so Planar Configuration (0028,0006) becomes 0.
	 */
	@Override
	public DicomObject modifyDicomObject(DicomObject dcm) throws DicomException {
		super.modifyDicomObject(dcm);
		// The element is overwritten only when present; it is never added.
		if (dcm.getSize(0x00280006) > 0) {
			dcm.setInteger(0x00280006, 0, 0);
		}
		return dcm;
	}

	@Override
	public int getConvertedPixelDataType(DicomObject dcm,
			long originalPixelDataLength, int originalType)
			throws DicomException {
		return 8;
	}

	@Override
	public long getConvertedPixelDataLength(DicomObject dcm,
			long originalPixelDataLength, int originalType)
			throws DicomException {
		// With undefined length, FrameConverter skips its check of the written length.
		return 0xFFFFFFFFL; /* undefined length for the pixel data */
	}

	/**
	 * Only pixel data of VR type 24 from an explicit big endian source is swapped; every other
	 * combination passes through unchanged.
	 */
	private boolean needsByteSwap(int pixelDataVRType,
			TransferSyntaxUID sourceTransferSyntaxUID) {

		if (pixelDataVRType != 24) {
			return false;
		} else {
			return sourceTransferSyntaxUID == TransferSyntax.ExplicitVRBigEndianUID;
		}

	}

}
