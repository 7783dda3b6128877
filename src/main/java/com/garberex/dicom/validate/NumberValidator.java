package com.garberex.dicom.validate;

/**
 * This class can be used to validate numeric ranges.
 */
public class NumberValidator
{
    /**
     * Checks whether a value is within allowed range.
     *
     * @param value The value.
     * @param min   The minimum allowed value.
     * @param max   The maximum allowed value.
     *
     * @return <b>true</b> if the value is valid, <b>false</b> otherwise.
     */
    public boolean validateRange(long value, long min, long max)
    {
        // Both bounds are inclusive, so a value equal to min or max passes; if min exceeds max no
        // value passes.
        return ((value >= min) && (value <= max));
    }
}
