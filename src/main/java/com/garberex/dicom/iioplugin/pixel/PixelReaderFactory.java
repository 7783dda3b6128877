/*
 * Chooses the PixelReader for a DicomImageObject in two passes. The first pass picks a reader from
 * the photometric interpretation, and for monochrome images also from bits allocated and pixel
 * representation. The second pass looks at the transfer syntax. Baseline, extended and JPEG-LS
 * syntaxes replace that reader with a JPEG decoder. Lossless JPEG, RLE and JPEG 2000 wrap it, and
 * the uncompressed syntaxes use it as it is. A DicomException follows when no reader can be found
 * or the transfer syntax is not recognised.
 */
package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.UID;
import com.garberex.dicom.data.PhotometricInterpretation;
import com.garberex.dicom.data.PixelRepresentation;
import com.garberex.dicom.data.PlanarConfiguration;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.pixel.impl.BaselineJpegPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.ExtendedBaselineJpegPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.Jpeg2000PixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.Jpeg2000PixelDecoderNative;
import com.garberex.dicom.iioplugin.pixel.impl.JpegLsPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.LosslessJpegPixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.PaletteColorPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RetryingPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RgbPixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.RlePixelDecoder;
import com.garberex.dicom.iioplugin.pixel.impl.SingleByteSignedGrayscalePixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.SingleByteUnsignedGrayscalePixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.TwoByteSignedGrayscalePixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.TwoByteUnsignedGrayscalePixelReader;
import com.garberex.dicom.iioplugin.pixel.impl.YbrPixelReader;
import com.garberex.log.JdtLogger;

public class PixelReaderFactory {
	/**
	 * Each factory instance gets its own logger for this class.
	 */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(PixelReaderFactory.class);
	
	public PixelReader createPixelReader(DicomImageObject dicomImageObject) throws DicomException {
		//Determine the right PixelReader for the current image
		//First (try to) create a pixel reader for the photometric interpretation of the current image
		PixelReader pixelReader = null;
		PhotometricInterpretation photometricInterpretation = dicomImageObject.getPhotometricInterpretation();
		// A missing interpretation is only logged. The replacing JPEG syntaxes still get a
		// decoder, and every other syntax fails at the null check below.
		if (photometricInterpretation == null) {
			log.warn("Photometric Interpretation not found in Dicom image");
		}
		log.debug("Using photometric interpretation: "+photometricInterpretation);
		// RLE segments are decoded colour by pixel, whatever planar configuration the file gives
		PlanarConfiguration planarConfiguration = dicomImageObject.getTransferSyntax() == TransferSyntax.RLELossless ? PlanarConfiguration.COLOR_BY_PIXEL : dicomImageObject.getPlanarConfiguration();
		if (photometricInterpretation == PhotometricInterpretation.MONOCHROME1 || photometricInterpretation == PhotometricInterpretation.MONOCHROME2) {
			// Bits allocated other than 8 or 16, or an unrecognised pixel representation, leave
			// pixelReader null. For example, 12 bits allocated under Explicit VR Little Endian
			// ends in the DicomException below.
			if (dicomImageObject.getBitsAllocated() == 8) {
				if (dicomImageObject.getPixelRepresentation() == PixelRepresentation.UNSIGNED_INTEGER) {
					pixelReader = new SingleByteUnsignedGrayscalePixelReader();
				} else if (dicomImageObject.getPixelRepresentation() == PixelRepresentation.TWOS_COMPLEMENT) {
					pixelReader = new SingleByteSignedGrayscalePixelReader();
				}
			} else if (dicomImageObject.getBitsAllocated() == 16) {
				if (dicomImageObject.getPixelRepresentation() == PixelRepresentation.UNSIGNED_INTEGER) {
					// Bits stored is handed to the two-byte readers along with the choice of
					// signedness.
					pixelReader = new TwoByteUnsignedGrayscalePixelReader(dicomImageObject.getBitsStored());
				} else if (dicomImageObject.getPixelRepresentation() == PixelRepresentation.TWOS_COMPLEMENT) {
					pixelReader = new TwoByteSignedGrayscalePixelReader(dicomImageObject.getBitsStored());
				}
			}
		} else if (photometricInterpretation == PhotometricInterpretation.PALETTE_COLOR) {
			// The palette reader receives all three colour LUTs plus bits allocated and bits
			// stored.
			pixelReader = new PaletteColorPixelReader(dicomImageObject.getRedPaletteColorLUT(),dicomImageObject.getGreenPaletteColorLUT(),dicomImageObject.getBluePaletteColorLUT(),dicomImageObject.getBitsAllocated(),dicomImageObject.getBitsStored());
		} else if (photometricInterpretation == PhotometricInterpretation.RGB) {
			// Only the RGB and YBR readers use the planar configuration chosen above.
			pixelReader = new RgbPixelReader(planarConfiguration);
		} else if (photometricInterpretation == PhotometricInterpretation.YBR_FULL
				|| photometricInterpretation == PhotometricInterpretation.YBR_FULL_422
				|| photometricInterpretation == PhotometricInterpretation.YBR_ICT
				|| photometricInterpretation == PhotometricInterpretation.YBR_PARTIAL_420
				|| photometricInterpretation == PhotometricInterpretation.YBR_PARTIAL_422
				|| photometricInterpretation == PhotometricInterpretation.YBR_RCT) {
			pixelReader = new YbrPixelReader(planarConfiguration,photometricInterpretation);
		}
		
		int transferSyntax = dicomImageObject.getTransferSyntax();
		log.debug("Using transferSyntax "+toLongString(transferSyntax));
		// these decoders replace the pixel reader for the photometric interpretation
		if (transferSyntax == TransferSyntax.JPEGBaseline) {
			pixelReader = new BaselineJpegPixelDecoder();
		} else if (transferSyntax == TransferSyntax.JPEG_2_4) {
			pixelReader = new ExtendedBaselineJpegPixelDecoder();
		} else if (transferSyntax == TransferSyntax.JPEGLSLossless || transferSyntax == TransferSyntax.JPEGLSLossy) {
            pixelReader = new JpegLsPixelDecoder();
        } else {
			// The null check is reached only for syntaxes that wrap or keep the interpretation
			// reader.
			if (pixelReader == null) {
        		throw new DicomException("No appropriate PixelReader found for photometric interpretation: "+photometricInterpretation);
        	} else {
        		if (transferSyntax == TransferSyntax.JPEG_14_SelectionValue1 || transferSyntax == TransferSyntax.JPEG_14) {
        			// These wrap the interpretation reader rather than replace it. Both lossless
        			// JPEG syntaxes (process 14, any predictor, and its selection value 1 form) go to
        			// the lossless decoder.
        			pixelReader = new LosslessJpegPixelDecoder(pixelReader);
        		} else if (transferSyntax == TransferSyntax.RLELossless) {
        			pixelReader = new RlePixelDecoder(pixelReader);
        		} else if (transferSyntax == TransferSyntax.JPEG2000 || transferSyntax == TransferSyntax.JPEG2000LosslessOnly) {
        			// The candidate decoder classes are passed by name in a fixed order: a class
        			// given only as a string literal, then the native JPEG 2000 decoder, then the
        			// other one. Because the first is a literal, this class does not need it to
        			// compile.
        			pixelReader = new RetryingPixelReader(pixelReader,new String[] {"com.garberex.dicom.iioplugin.pixel.impl.luratech.Jp2PixelDecoder",Jpeg2000PixelDecoderNative.class.getName(),Jpeg2000PixelDecoder.class.getName()});
				} else if (transferSyntax == TransferSyntax.ExplicitVRBigEndian
						|| transferSyntax == TransferSyntax.ExplicitVRLittleEndian
						|| transferSyntax == TransferSyntax.ImplicitVRLittleEndian
						|| transferSyntax == TransferSyntax.GEPrivate) {
        			//don't need a special PixelReader, we can just use the one for the photometric interpretation
        		} else {
        			// A recognised interpretation reader is still rejected here when the syntax
        			// matches no branch.
        			throw new DicomException("unknown transfer syntax: "+toLongString(transferSyntax));
        		}
        	}
        }
		
		return pixelReader;
	}
	
	/**
	 * Used only for log and exception text. A UID lookup that throws IllegalValueException falls
	 * back to the number, so 42 becomes "42: unknown".
	 */
	private String toLongString(int transferSyntax) {
		try {
			return UID.getUIDEntry(transferSyntax).toLongString();
		} catch (IllegalValueException e) {
			return transferSyntax+": unknown";
		}
	}
}
