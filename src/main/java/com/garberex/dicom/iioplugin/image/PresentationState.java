/*
 * Reads rescale, window and lookup-table settings from a wrapped DicomObject by numeric tag. Every
 * getter returns null when its element or sequence is absent, so callers must check for null
 * before using a value.
 */
package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.data.DataTools;
import com.garberex.dicom.data.LUT;
import com.garberex.dicom.data.ModalityLUT;
import com.garberex.dicom.data.PixelRepresentation;
import com.garberex.dicom.data.VoiLUT;

public class PresentationState {
    private DicomObject dicomObject;
    
    public PresentationState(DicomObject dicomObject) {
        this.dicomObject = dicomObject;
    }
    
    /**
     * Takes only the first value of a multi-valued element and converts it from BigDecimal to
     * Double.
     */
    public Double getRescaleSlope() throws DicomException {
        // (0028,1053) Rescale Slope
        if (dicomObject.getSize(2625619) < 1)
            return null;
        else
            return Double.valueOf(dicomObject.getBigDecimal(2625619,0).doubleValue());
    }
    
    public Double getRescaleIntercept() throws DicomException {
        // (0028,1052) Rescale Intercept
        if (dicomObject.getSize(2625618) < 1)
            return null;
        else
            return Double.valueOf(dicomObject.getBigDecimal(2625618,0).doubleValue());
    }
    
    public Double getWindowCenter() throws DicomException {
        // (0028,3110) Softcopy VOI LUT Sequence, (0028,1050) Window Center
        DicomObject softcopyVoiLutSeq = (DicomObject)dicomObject.get(2634000);
        if (null != softcopyVoiLutSeq) {
            return DataTools.toDouble(softcopyVoiLutSeq.getS(2625616));
        } else {
            return null;
        }
    }
    
    public Double getWindowWidth() throws DicomException {
        // (0028,3110) Softcopy VOI LUT Sequence, (0028,1051) Window Width
        DicomObject softcopyVoiLutSeq = (DicomObject)dicomObject.get(2634000);
        if (null != softcopyVoiLutSeq) {
            return DataTools.toDouble(softcopyVoiLutSeq.getS(2625617));
        } else {
            return null;
        }
    }

    /**
     * Wraps the sequence item in a ModalityLUT and hands the pixel representation on to it. With
     * no sequence the method returns null.
     */
    public LUT getModalityLUT(PixelRepresentation pixelRepresentation) throws DicomException {
        // (0028,3000) Modality LUT Sequence
        DicomObject dicomLutObject = (DicomObject)dicomObject.get(2633728);
        if (null != dicomLutObject) {
            return new ModalityLUT(dicomLutObject,pixelRepresentation);
        } else {
            return null;
        }
    }

    /**
     * Works the same way as getModalityLUT, but reads the VOI LUT sequence and builds a VoiLUT.
     */
    public LUT getVoiLUT(PixelRepresentation pixelRepresentation) throws DicomException {
        // (0028,3010) VOI LUT Sequence
        DicomObject dicomLutObject = (DicomObject)dicomObject.get(2633744);
        if (null != dicomLutObject) {
            return new VoiLUT(dicomLutObject,pixelRepresentation);
        } else {
            return null;
        }
    }
}
