/*
 * Passes frames through without decoding, either keeping the source transfer syntax (null target)
 * or relabeling to one of three native syntaxes. canConvert refuses encapsulated sources only when
 * a target is set. getConvertedTransferSyntax falls back to the syntax in the meta information.
 * convert swaps words in place when the pixel data type and byte orders call for it.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomUtils;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.log.JdtLogger;

public class NoopFrameConverterOp extends BaseFrameConverterOp {

	private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			NoopFrameConverterOp.class);

	private TransferSyntaxUID targetTransferSyntaxUID;

	public NoopFrameConverterOp() {
		this(null);
	}
	
	public NoopFrameConverterOp(TransferSyntaxUID targetTransferSyntaxUID) {
		if (targetTransferSyntaxUID != null
				&& targetTransferSyntaxUID != TransferSyntax.ImplicitVRLittleEndianUID
				&& targetTransferSyntaxUID != TransferSyntax.ExplicitVRLittleEndianUID
				&& targetTransferSyntaxUID != TransferSyntax.ExplicitVRBigEndianUID) {
			throw new IllegalArgumentException("Specified transfer syntax must be one of ILE,ELE,EBE");
		}
		this.targetTransferSyntaxUID = targetTransferSyntaxUID;
	}

	@Override
	public boolean canConvert(DicomObject dcm) {
		// Without a target every object is accepted, because its syntax is kept as it is.
		if (targetTransferSyntaxUID != null) {
			boolean encapsulated;
			try 
			{
				TransferSyntaxUID sourceTransferSyntax = getTransferSyntax(dcm);
				encapsulated = sourceTransferSyntax.isEncapsulated();
				if (encapsulated) {
					log.warn("cannot convert from an encapsulated transfer syntax ("
							+ sourceTransferSyntax.getName()
							+ ") "
							+ "to a specified native transfer syntax");
				}
			} 
			catch (DicomException ex) 
			{
				log.warn("cannot convert: " + ex);
				return false;
			}
			return !encapsulated;
		}
		return true;
	}

	@Override
	public TransferSyntaxUID getConvertedTransferSyntax(DicomObject dcm)
			throws DicomException 
	{
		if (targetTransferSyntaxUID != null) 
		{
			return targetTransferSyntaxUID;
		} 
		else if (dcm.getFileMetaInformation() != null) 
		{
			try 
			{
				// (0002,0010) Transfer Syntax UID
				return (TransferSyntaxUID) TransferSyntax.getUIDEntry(dcm.getFileMetaInformation().getString(131088, 0));
			} 
			catch (UnknownUIDException ex) 
			{
				throw new DicomException("Unable to determine transfer syntax: " + ex.getMessage());
			}
		} 
		else 
		{
			throw new DicomException("Unable to determine transfer syntax.Missing file meta information.");
		}
	}

	@Override
	public byte[] convert(byte[] frame, ImageInfo imageInfo) 
	{
		if(needsByteSwap(imageInfo.getPixelDataVRType(),imageInfo.getTransferSyntaxUID(),targetTransferSyntaxUID))
		{
			// The swap works on the passed array and returns that same array.
			DicomUtils.swapWords(frame);
		}
		return frame;
	}
	
	private boolean needsByteSwap(int pixelDataVRType, TransferSyntaxUID sourceTransferSyntaxUID, TransferSyntaxUID targetTransferSyntaxUID)
	{
		if(pixelDataVRType != 24)
		{
			return false;
		}
		// Swaps only for type code 24 when source and target differ and one of them is explicit VR
		// big endian: explicit VR little to big endian swaps, implicit to explicit VR little
		// endian does not, and a null target never does.
		if(targetTransferSyntaxUID == null || sourceTransferSyntaxUID == targetTransferSyntaxUID)
		{
			return false;
		}
		return sourceTransferSyntaxUID == TransferSyntax.ExplicitVRBigEndianUID || targetTransferSyntaxUID == TransferSyntax.ExplicitVRBigEndianUID;
	}

	private TransferSyntaxUID getTransferSyntax(DicomObject dcm)
			throws DicomException {
		DicomObject fmi = dcm.getFileMetaInformation();
		if (fmi == null) {
			throw new DicomException("cannot convert: missing file meta information");
		}
		// 131088 is the Transfer Syntax UID tag; an unknown UID becomes an exception that
		// canConvert turns into a logged false.
		String ts = fmi.getString(131088, 0);
		TransferSyntaxUID transferSyntaxUID = TransferSyntax.get(ts);
		if (transferSyntaxUID == null) {
			throw new DicomException(
					"cannot convert: unknown transfer syntax " + ts);
		}
		return transferSyntaxUID;
	}

}
