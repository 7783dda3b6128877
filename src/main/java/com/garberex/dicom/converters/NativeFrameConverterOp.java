/*
 * Decodes JPEG-compressed frames into native pixel data and relabels the object for one of three
 * native target syntaxes fixed at construction. canConvert reads the source syntax from the file
 * meta information. getConvertedPixelDataLength and modifyDicomObject size and rewrite the object.
 * convert decodes each frame with a decoder chosen from ImageInfo. For an explicit VR big endian
 * target, carried and framesConverted keep a run going across convert calls, so frames arrive in
 * order, one object at a time; the run resets after the last frame or an IOException.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.util.Arrays;

public class NativeFrameConverterOp extends BaseFrameConverterOp {

	private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			NativeFrameConverterOp.class);

	private TransferSyntaxUID targetTransferSyntaxUID;

	// explicit VR big endian: the byte of an odd run of frames that waits for the next frame,
	// and the frames converted so far in this run
	private byte[] carried = new byte[0];
	private int framesConverted;

	public NativeFrameConverterOp(TransferSyntaxUID targetTransferSyntaxUID) {
		// Only the three native syntaxes pass; any other target is refused when the converter is
		// built rather than during conversion.
		if (targetTransferSyntaxUID != TransferSyntax.ImplicitVRLittleEndianUID
				&& targetTransferSyntaxUID != TransferSyntax.ExplicitVRLittleEndianUID
				&& targetTransferSyntaxUID != TransferSyntax.ExplicitVRBigEndianUID) {
			throw new IllegalArgumentException(
					"Unsupported target transfer syntax: "
							+ targetTransferSyntaxUID.getName());
		}
		this.targetTransferSyntaxUID = targetTransferSyntaxUID;
	}

	@Override
	public boolean canConvert(DicomObject dcm) {
		try {
			TransferSyntaxUID sourceTransferSyntaxUID = getTransferSyntax(dcm);
			// Accepts only the JPEG baseline and JPEG_14_SelectionValue1 sources; a missing meta
			// information block or an unknown syntax is logged and answered with false.
			return sourceTransferSyntaxUID == TransferSyntax.JPEGBaselineUID
					|| sourceTransferSyntaxUID == TransferSyntax.JPEG_14_SelectionValue1UID;
		} catch (DicomException ex) {
			log.warn("cannot convert: " + ex);
			return false;
		}
	}

	@Override
	public TransferSyntaxUID getConvertedTransferSyntax(DicomObject dcm)
			throws DicomException {
		return targetTransferSyntaxUID;
	}

	@Override
	public long getConvertedPixelDataLength(DicomObject dcm,
			long originalPixelDataLength, int originalType)
			throws DicomException {
		// (0028,0008) Number of Frames
		Integer frames = dcm.getSize(2621448) > 0 ? dcm
				.getInteger(2621448, 0) : 1;
		// (0028,0010) Rows
		Integer rows = dcm.getInteger(2621456, 0);
		// (0028,0011) Columns
		Integer columns = dcm.getInteger(2621457, 0);
		// (0028,0002) Samples per Pixel
		Integer samplesPerPixel = dcm.getInteger(2621442,
				0);
		// (0028,0100) Bits Allocated
		Integer bitsAllocated = dcm.getInteger(2621696, 0);
		// The long cast keeps the product from overflowing int. Example: 512 rows, 512 columns, 8
		// bits and 3 samples give 6,291,456 bits, so 786,432 bytes per frame, and two frames give
		// 1,572,864; an absent frame count counts as one frame.
		long frameSizeInBits = (long) rows.intValue() * columns.intValue()
				* bitsAllocated.intValue() * samplesPerPixel.intValue();

		long frameSize = frameSizeInBits / 8;
		long calculatedLength = frames.intValue() * frameSize;

		// Odd totals get one padding byte, e.g. a single 3 x 3 frame of 8-bit samples is 9 bytes
		// and is reported as 10.
		return calculatedLength % 2 > 0 ? calculatedLength + 1
				: calculatedLength;
	}

	@Override
	public int getConvertedPixelDataType(DicomObject dcm,
			long originalPixelDataLength, int originalType)
			throws DicomException {
		// Always type code 24, whatever the original type; NoopFrameConverterOp swaps words only
		// for this same code.
		return 24;
	}

	@Override
	public DicomObject modifyDicomObject(DicomObject dcm) throws DicomException {
		DicomObject metaInformation = dcm.getFileMetaInformation();
		if (metaInformation != null) {
			// (0002,0010) Transfer Syntax UID
			metaInformation.setString(
					131088, getConvertedTransferSyntax(
							dcm).getValue(), 0);
			// The new syntax is written before the sample check, so it is already set if that
			// check throws; one sample leaves the photometric tags untouched, three become RGB,
			// and any other count is refused.
			Integer samplesPerPixel = dcm.getInteger(
					2621442, 0);
			if (samplesPerPixel == null) {
				throw new DicomException("missing samplesPerPixel");
			}
			if (samplesPerPixel.intValue() == 3) {
				// (0028,0004) Photometric Interpretation
				dcm.setString(2621444, "RGB", 0);
				// (0028,0006) Planar Configuration: the decoders give color-by-pixel frames
				dcm.setInteger(2621446, 0, 0);
			} else if (samplesPerPixel.intValue() != 1) {
				throw new DicomException("Unsupported samplesPerPixel value: "
						+ samplesPerPixel);
			}
			return dcm;
		}
		throw new DicomException("missing file meta information");
	}

	@Override
	public byte[] convert(byte[] frame, ImageInfo imageInfo)
			throws DicomException {
		FrameDecoder frameDecoder = null;
		try {
			if (imageInfo.getTransferSyntaxUID() == TransferSyntax.JPEGBaselineUID) {
				frameDecoder = new ImageIOFrameDecoder("image/jpeg");
				return toTargetByteOrder(frameDecoder.decode(frame), imageInfo);
			} else if (imageInfo.getTransferSyntaxUID() == TransferSyntax.JPEG_14_SelectionValue1UID) {
				frameDecoder = new JPEG14SelectionValue1Decoder();
				return toTargetByteOrder(frameDecoder.decode(frame), imageInfo);
			} else {
				throw new DicomException(
						"cannot convert: unsupported source transfer syntax "
								+ imageInfo.getTransferSyntaxUID().getName());
			}
		} catch (IOException ex) {
			// Clearing the carried byte and frame count lets the next object start a fresh run
			// instead of inheriting half a word.
			carried = new byte[0];
			framesConverted = 0;
			throw new DicomException("cannot convert: " + ex, ex);
		}
	}

	/**
	 * The decoders give little-endian frames, written as OW: explicit VR big endian swaps each
	 * word. The frames lie back to back in one value, so a word may span two frames: the last
	 * byte of an odd run waits for the next frame, and the last frame is padded to a whole word.
	 */
	private byte[] toTargetByteOrder(byte[] frame, ImageInfo imageInfo) {
		if (targetTransferSyntaxUID == TransferSyntax.ExplicitVRBigEndianUID) {
			byte[] run = Arrays.copyOf(carried, carried.length + frame.length);
			System.arraycopy(frame, 0, run, carried.length, frame.length);
			// framesConverted counts up to ImageInfo's frame count to spot the last frame. Example
			// with two 3-byte frames: the first run of 3 bytes emits 2 and carries 1; the second
			// run of 1 + 3 = 4 bytes is last and emits all 4. A single 3-byte frame is last at
			// once and is padded to 4 with a zero byte.
			boolean last = ++framesConverted == imageInfo.getFrames();
			int length = last ? run.length + run.length % 2 : run.length - run.length % 2;
			carried = last ? new byte[0] : Arrays.copyOfRange(run, length, run.length);
			framesConverted = last ? 0 : framesConverted;
			frame = Arrays.copyOf(run, length);
			DicomUtils.swapWords(frame);
		}
		return frame;
	}

	private TransferSyntaxUID getTransferSyntax(DicomObject dcm)
			throws DicomException {
		DicomObject fmi = dcm.getFileMetaInformation();
		if (fmi == null) {
			throw new DicomException("cannot convert: missing file meta information");
		}
		// 131088 is the Transfer Syntax UID tag, as in modifyDicomObject; a null lookup result is
		// reported as an unknown syntax.
		String ts = fmi.getString(131088, 0);
		TransferSyntaxUID transferSyntaxUID = TransferSyntax.get(ts);
		if (transferSyntaxUID == null) {
			throw new DicomException(
					"cannot convert: unknown transfer syntax " + ts);
		}
		return transferSyntaxUID;
	}

}
