/*
 * Checks the result DicomDataValidator.validate gives for tags of several VRs, comparing against
 * the exact ValidationResult constant, with values that pass and values that fail. An unknown tag
 * must throw DicomException instead of giving a result.
 */
package com.garberex.dicom.validate;

import static org.junit.Assert.assertSame;

import com.garberex.dicom.DicomException;

import org.junit.Test;

public class DicomDataValidatorTest {

    private final DicomDataValidator validator = new DicomDataValidator();

    private void check(ValidationResult expected, int group, int element, Object value) throws DicomException {
        // assertSame compares the enum constants by identity, and the message names the tag and
        // the value.
        assertSame(group + "," + element + " " + value, expected, validator.validate(group, element, value));
    }

    @Test
    public void valuesCheckedByTheVrOfTheirTag() throws Exception {
        check(ValidationResult.SUCCESS, 0x0010, 0x0010, "Doe^John"); // PN
        check(ValidationResult.WRONG_JAVA_TYPE, 0x0010, 0x0010, Integer.valueOf(1));
        check(ValidationResult.SUCCESS, 0x0008, 0x0020, "20240229"); // DA
        // 2023 is not a leap year, so 29 February fails, while 20240229 above passes.
        check(ValidationResult.ILLEGAL_PATTERN, 0x0008, 0x0020, "20230229");
        check(ValidationResult.SUCCESS, 0x0008, 0x0060, "CT"); // CS
        // Lower case letters are outside the characters CS allows.
        check(ValidationResult.ILLEGAL_CHAR, 0x0008, 0x0060, "ct");
        check(ValidationResult.ILLEGAL_PATTERN, 0x0008, 0x0018, "1.02"); // UI
        // 17 characters, one more than the 16 SH allows.
        check(ValidationResult.WRONG_LENGTH, 0x0008, 0x0050, "12345678901234567"); // SH
        check(ValidationResult.SUCCESS, 0x0018, 0x0050, "-2.5E-03"); // DS with an exponent
    }

    @Test
    public void unsignedBoundsAreTheLargestValues() throws Exception {
        check(ValidationResult.SUCCESS, 0x0028, 0x0010, Integer.valueOf(65535)); // US
        // US covers 0 to 65535, so 65536 and -1 fail.
        check(ValidationResult.OUT_OF_RANGE, 0x0028, 0x0010, Integer.valueOf(65536));
        check(ValidationResult.OUT_OF_RANGE, 0x0028, 0x0010, Integer.valueOf(-1));
        // UL covers 0 to 4294967295 (2^32 - 1), and a numeric string within that range also
        // passes.
        check(ValidationResult.SUCCESS, 0x0000, 0x0000, Long.valueOf(4294967295L)); // UL
        check(ValidationResult.OUT_OF_RANGE, 0x0000, 0x0000, Long.valueOf(4294967296L));
        check(ValidationResult.SUCCESS, 0x0000, 0x0000, "4000000000");
    }

    @Test(expected = DicomException.class)
    public void unknownTag() throws Exception {
        validator.validate(0x0010, 0x0011, "x");
    }
}
