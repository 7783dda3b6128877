/*
 * Supplies the format-specific steps FrameConverter calls during a conversion: the target transfer
 * syntax, the length and VR type for the new Pixel Data header, changes to the dataset before it
 * is written, and the re-encoding of each frame.
 */
package com.garberex.dicom.converters;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TransferSyntaxUID;

public interface FrameConverterOp {

    boolean canConvert(DicomObject dcm);

    TransferSyntaxUID getConvertedTransferSyntax(DicomObject dcm)
            throws DicomException;

    byte[] convert(byte[] rawFrame, ImageInfo imageInfo)
            throws DicomException;

    long getConvertedPixelDataLength(DicomObject dcm,
            long originalPixelDataLength, int originalType)
            throws DicomException;

    int getConvertedPixelDataType(DicomObject dcm,
            long originalPixelDataLength, int originalType)
            throws DicomException;

    DicomObject modifyDicomObject(DicomObject dcm) throws DicomException;

}
