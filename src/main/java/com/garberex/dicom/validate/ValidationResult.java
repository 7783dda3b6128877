package com.garberex.dicom.validate;

/**
 * Class to signal the result of a DICOM validation.
 */
public class ValidationResult
{
    /**
     * The validation succeeded as there are no validation issues.
     */
    public static ValidationResult SUCCESS = new ValidationResult(true, "SUCCESS");

    /**
     * The validation failed as the actual java object does not match the desired java type.
     */
    public static ValidationResult WRONG_JAVA_TYPE = new ValidationResult(false, "WRONG_JAVA_TYPE");

    /**
     * The validation failed as the string's length is not permitted.
     */
    public static ValidationResult WRONG_LENGTH = new ValidationResult(false, "WRONG_LENGTH");

    /**
     * The validation failed as the string contains an illegal char.
     */
    public static ValidationResult ILLEGAL_CHAR = new ValidationResult(false, "ILLEGAL_CHAR");

    /**
     * The validation failed as the string does not match the allowed pattern.
     */
    public static ValidationResult ILLEGAL_PATTERN = new ValidationResult(false, "ILLEGAL_PATTERN");

    /**
     * The validation failed as a given number is out of bounds.
     */
    public static ValidationResult OUT_OF_RANGE = new ValidationResult(false, "OUT_OF_RANGE");


    /**
     * Gets whether the validation was successful, ie. no validation issues
     * were reported.
     *
     * @return <b>true</b> if validation did not report issues.
     */
    public boolean isSuccess()
    {
        // False for every constant except SUCCESS.
        return (success);
    }

    @Override
    public String toString()
    {
        // Returns the constant's name, e.g. "OUT_OF_RANGE".
        return (name);
    }




    /**
     * The constructor is private, so the six constants above are the only instances and results
     * can be compared by reference.
     */
    private ValidationResult(boolean success, String name)
    {
        this.success = success;
        this.name    = name;
    }

    private boolean success;
    private String  name;
}
