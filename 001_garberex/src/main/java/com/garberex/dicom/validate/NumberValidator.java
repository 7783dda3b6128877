/*
 * Inclusive range check: true when min <= value <= max.
 */
package com.garberex.dicom.validate;

public class NumberValidator {

    public boolean validateRange(long value, long min, long max) {
        return value >= min && value <= max;
    }

}
