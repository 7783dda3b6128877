package com.garberex.dicom.converters;

import com.garberex.dicom.DicomObject;

/**
 * A FrameConverter can notify a FrameConverterObserver about several events.
 * Note that the callback-methods will typically be called in the same thread as
 * where the FrameConverter runs.
 */
public interface FrameConverterObserver {

    void beforePixelDataRead(DicomObject dcm);

    void beforePixelDataWritten(DicomObject dcm);

    /**
     * FrameConverter calls this only for encapsulated output. frameIndex starts at 0, and offsets
     * are positions in the output.
     */
    void frameWritten(Integer frameIndex, FrameConverterResult.FrameResult frameResult);

    void conversionCompleted();
}
