/*
 * Fixed set of validation outcomes, each a success flag plus a name that toString returns. The
 * constructor is private, so only the six static constants exist, and callers can compare results
 * by reference or call isSuccess.
 */
package com.garberex.dicom.validate;

public class ValidationResult {

    private boolean success;

    private String description;

    /**
     * The only result whose isSuccess returns true.
     */
    public static ValidationResult SUCCESS = new ValidationResult(true, "SUCCESS");

    public static ValidationResult WRONG_JAVA_TYPE = new ValidationResult(false, "WRONG_JAVA_TYPE");

    public static ValidationResult WRONG_LENGTH = new ValidationResult(false, "WRONG_LENGTH");

    public static ValidationResult ILLEGAL_CHAR = new ValidationResult(false, "ILLEGAL_CHAR");

    public static ValidationResult ILLEGAL_PATTERN = new ValidationResult(false, "ILLEGAL_PATTERN");

    public static ValidationResult OUT_OF_RANGE = new ValidationResult(false, "OUT_OF_RANGE");

    private ValidationResult(boolean success, String description) {
        this.success = success;
        this.description = description;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return description;
    }

}
