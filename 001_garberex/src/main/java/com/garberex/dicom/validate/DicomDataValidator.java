/*
 * Checks a single DICOM element value against the rules of its value representation and reports
 * the outcome as one of the shared ValidationResult constants. Callers either pass a numeric type
 * code straight to validateType, or pass a group (and element) that DDict first turns into such a
 * code; validateType then picks the matching per-representation method. Each method that takes
 * data accepts null, then checks the Java type, and only after that goes on to length, character,
 * pattern or range checks, returning at the first failure. The low-level work goes to the
 * StringValidator, DateFormatValidator, NumberValidator and JavaTypeValidator instances and to one
 * charset encoder, all held in fields, so the date formats and the encoder are per-instance state
 * reused across calls.
 */
package com.garberex.dicom.validate;

import com.garberex.dicom.ATValue;
import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Person;
import com.garberex.dicom.charset.DicomCharset;

import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DicomDataValidator {

    /**
     * The encoder below is created from this charset's Java charset when the instance is built.
     */
    private DicomCharset charset = DicomCharset.DEFAULT;

    /**
     * Used by LO, SH and the three text types to reject strings the charset cannot represent.
     */
    private CharsetEncoder encoder = charset.getJavaCharset().newEncoder();

    private JavaTypeValidator javaTypeValidator = new JavaTypeValidator();

    private StringValidator stringValidator = new StringValidator();

    private DateFormatValidator dateFormatValidator = new DateFormatValidator();

    private NumberValidator numberValidator = new NumberValidator();

    // printable ASCII without backslash
    private static final StringValidator.CharRange[] printableRanges = new StringValidator.CharRange[] {
        new StringValidator.CharRange((char) 0x20, (char) 0x5B),
        new StringValidator.CharRange((char) 0x5D, (char) 0x7E)
    };

    /**
     * Three digits followed by one unit letter, such as "030Y" or "004W"; matches() needs the
     * whole string to fit.
     */
    private static final Pattern agePattern = Pattern.compile("\\d{3}[DWMY]");

    /**
     * Upper-case letters, digits, space and underscore, so lower-case input such as "abc" gives
     * ILLEGAL_CHAR in validateCS.
     */
    private static final StringValidator.CharRange[] csRanges = new StringValidator.CharRange[] {
        new StringValidator.CharRange('A', 'Z'), new StringValidator.CharRange('0', '9'),
        new StringValidator.CharRange((char) 0x20), new StringValidator.CharRange((char) 0x5F)
    };

    /**
     * Plain and dotted date layouts for validateDA; a string is valid only if one of them, after
     * parsing, formats it back to exactly the same text.
     */
    private final DateFormat[] dateFormats =
            { new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy.MM.dd") };

    /**
     * Either an optionally signed number with an optional decimal point, such as "-12." or "3.14",
     * or scientific notation with a one-digit mantissa, such as "2.5E-3"; the whole trimmed text
     * must match.
     */
    private static final Pattern decimalPattern =
            Pattern.compile("([+-]?\\d+\\.?\\d*)|(\\d\\.\\d+[eE][+-]?\\d+)");

    /**
     * Date-time prefixes of 4, 6, 8, 10, 12 and 14 digits; validateDT cuts off anything past 14
     * characters before trying these, so they only ever see the digit part.
     */
    private final DateFormat[] dateTimeFormats =
            { new SimpleDateFormat("yyyy"), new SimpleDateFormat("yyyyMM"),
              new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyyMMddHH"),
              new SimpleDateFormat("yyyyMMddHHmm"), new SimpleDateFormat("yyyyMMddHHmmss") };

    /**
     * Tail of a DT value after its first 14 characters: a dot, exactly six digits, then optionally
     * a sign, a 0 or 1, any digit and "00". The longest tail, such as ".000000+0100", is 12
     * characters, and 14 + 12 gives the 26-character limit.
     */
    private static final Pattern fractionWithOffsetPattern =
            Pattern.compile("\\.\\d{6}([+-][01][0-9]00)?");

    /**
     * Allowed in LO, SH and the text types even though Character.isISOControl counts it as a
     * control character.
     */
    private static final char escapeChar = 0x1b;

    private static final char backslash  = '\\';

    /**
     * Together with lineFeed and formFeed, these are the control characters the text types allow
     * besides escapeChar.
     */
    private static char carriageReturn   = '\r';

    private static char lineFeed         = '\n';

    private static char formFeed         = '\f';

    /**
     * Layouts for two, four and six time digits, applied to at most the first six characters of a
     * TM value.
     */
    private final DateFormat[] timeFormats =
            { new SimpleDateFormat("HH"), new SimpleDateFormat("HHmm"),
              new SimpleDateFormat("HHmmss") };

    /**
     * Fraction part of a TM value: a dot and one to six digits, such as ".5" or ".123456".
     */
    private static final Pattern fractionPattern =
            Pattern.compile("\\.\\d{1,6}");

    /**
     * Dot-separated numeric components without leading zeros, and at least two of them: "1.2.3"
     * and "0.1" match, while "1.02" and a lone "1" do not.
     */
    private static final Pattern uidPattern = Pattern.compile("(([1-9][0-9]*)|0)(\\.(([1-9][0-9]*)|0))+");

    /**
     * Maps a numeric type code to the check with the matching name. Codes 8 and 22 both use the OB
     * check, and any code not listed falls to validateUN, which accepts everything.
     */
    public ValidationResult validateType(int typeOfElement, Object data) {
        switch (typeOfElement) {
            case 4 : return validateAE(data);
            case 17 : return validateAS(data);
            case 5 : return validateAT(data);
            case 9 : return validateCS(data);
            case 11 : return validateDA(data);
            case 16 : return validateDS(data);
            case 28 : return validateDT(data);
            case 26 : return validateFL(data);
            case 20 : return validateFD(data);
            case 15 : return validateIS(data);
            case 6 : return validateLO(data);
            case 18 : return validateLT(data);
            case 8 : return validateOB(data);
            case 22 : return validateOB(data);
            case 29 : return validateOF(data);
            case 24 : return validateOW(data);
            case 14 : return validatePN(data);
            case 7 : return validateSH(data);
            case 19 : return validateSL(data);
            case 10 : return validateSQ(data);
            case 23 : return validateSS(data);
            case 13 : return validateST(data);
            case 12 : return validateTM(data);
            case 2 : return validateUI(data);
            case 1 : return validateUL(data);
            case 3 : return validateUS(data);
            case 27 : return validateUT(data);

            default :
                return validateUN();
        }
    }

    /**
     * The code is passed through DDict.getTypeCode before dispatch; the three-argument overload
     * also sends its looked-up code through here.
     */
    public ValidationResult validate(int group, Object data) {
        int element = DDict.getTypeCode(group);
        return validateType(element, data);
    }

    /**
     * DDict.lookupDDict signals an unknown group/element pair with Integer.MAX_VALUE, which is
     * turned into a DicomException instead of being dispatched.
     */
    public ValidationResult validate(int group, int element, Object data) throws DicomException {
        int typeCode = DDict.lookupDDict(group, element);
        if (typeCode == Integer.MAX_VALUE) {
            throw new DicomException("element not found");
        }
        return validate(typeCode, data);
    }

    /**
     * Application entity title: at most 16 characters of printable ASCII without backslash, and
     * not made up only of blanks.
     */
    public ValidationResult validateAE(Object data) {
        // 1.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 1.2 check for java type
        if (!javaTypeValidator.validateType(data, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }

        String text = (String) data;

        // 1.3 check for maximum length
        if (!stringValidator.validateMaxLength(text, 16)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 1.4 empty string(s) only with length zero
        else if (text.length() > 0 && text.trim().equals("")) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 1.5 ASCII restriction
        else if (!stringValidator.validateChars(text, printableRanges)) {
            return ValidationResult.ILLEGAL_CHAR;
        }
        // 1.5 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    /**
     * Age string of exactly four characters. "30Y" fails with WRONG_LENGTH before the pattern is
     * tried, while "30YY" passes the length step and then fails the pattern.
     */
    public ValidationResult validateAS(Object data) {
        // 2.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 2.2 check for java type
        else if (!javaTypeValidator.validateType(data, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 2.3 length must be exactly 4
        else if (!stringValidator.validateFixedLength((String) data, 4)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 2.4 check pattern
        else if (!stringValidator.validateRegex((String) data, agePattern)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 2.4 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    /**
     * Attribute tag: only the Java type is checked, so any ATValue instance passes.
     */
    public ValidationResult validateAT(Object data) {
        // 3.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 3.2 check for java type
        else if (!javaTypeValidator.validateType(data, ATValue.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 3.2 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    /**
     * Code string of up to 16 characters from csRanges; an empty string passes both checks because
     * the character loop never runs.
     */
    public ValidationResult validateCS(Object data) {
        // 4.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 4.2 check for java type
        else if (!javaTypeValidator.validateType(data, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 4.3 check for maximum length
        else if (!stringValidator.validateMaxLength((String) data, 16)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 4.4 check for allowed chars
        else if (!stringValidator.validateChars((String) data, csRanges)) {
            return ValidationResult.ILLEGAL_CHAR;
        }
        // 4.4 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    /**
     * Date objects pass without further checks. Strings must round-trip through one of
     * dateFormats, and an empty string is accepted by DateFormatValidator as no value.
     */
    public ValidationResult validateDA(Object data) {
        // 5.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 5.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Date.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 5.3 check for valid date formats
        else if (data instanceof String
                    && !dateFormatValidator.validate((String) data, dateFormats)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 5.3 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    /**
     * Any Number subclass passes unchecked. A string must fit in 16 characters, and blank strings
     * count as no value.
     */
    public ValidationResult validateDS(Object data) {
        // 6.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 6.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Number.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 6.3 string-specific checks
        else if (data instanceof String) {
            // check for maximum length
            if (!stringValidator.validateMaxLength((String) data, 16)) {
                return ValidationResult.WRONG_LENGTH;
            }
            // we got an empty (or whitespace only) string,
            // this is allowed to be zero length
            else if ("".equals(((String) data).trim())) {
                return ValidationResult.SUCCESS;
            }
            // check for decimal number pattern
            else {
                // Only the trimmed text is matched, so surrounding spaces are allowed: " 3.14 "
                // passes.
                String trimmed = ((String) data).trim();
                if (!stringValidator.validateRegex(trimmed, decimalPattern)) {
                    return ValidationResult.ILLEGAL_PATTERN;
                }
            }
        }
        // 6.3 passed
        return ValidationResult.SUCCESS;
    }

    /**
     * Date objects pass. A string may have up to 26 characters: its first 14 are checked as a
     * date-time, and anything beyond them must be a fraction with an optional offset.
     */
    public ValidationResult validateDT(Object data) {
        // 7.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 7.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Date.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 7.3 string specific checks
        else if (data instanceof String) {
            String text = (String) data;
            // check for maximal length of 26 chars
            if (!stringValidator.validateMaxLength(text, 26)) {
                return ValidationResult.WRONG_LENGTH;
            }
            // separate fraction and offset from date string
            if (text.length() > 14) {
                String fractionWithOffset = text.substring(14);
                text = text.substring(0, 14);
                // check for valid fraction and offset
                if (!stringValidator.validateRegex(fractionWithOffset,
                            fractionWithOffsetPattern)) {
                    return ValidationResult.ILLEGAL_PATTERN;
                }
            }
            // check for date format
            if (!dateFormatValidator.validate(text, dateTimeFormats)) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        // 7.3 passed
        return ValidationResult.SUCCESS;
    }

    /**
     * Float objects pass. A string must be accepted by the Float constructor, which also takes
     * forms such as "1e5" or "NaN"; a NumberFormatException becomes ILLEGAL_PATTERN.
     */
    public ValidationResult validateFL(Object data) {
        // 8.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 8.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Float.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 8.3 finally check for floating point number
        else if (data instanceof String) {
            String text = (String) data;
            try {
                new Float(text);
            } catch (NumberFormatException e) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        // 8.3 passed
        return ValidationResult.SUCCESS;
    }

    /**
     * Same as validateFL, but with Double objects and the Double constructor.
     */
    public ValidationResult validateFD(Object data) {
        // 9.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 9.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Double.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 9.3 finally check for floating point number
        else if (data instanceof String) {
            String text = (String) data;
            try {
                new Double(text);
            } catch (NumberFormatException e) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        // 9.3 passed
        return ValidationResult.SUCCESS;
    }

    /**
     * Shared integer check for IS, SL, SS, UL and US. Long, Integer, Short or String input is
     * reduced to a long and tested against the inclusive bounds min and max.
     */
    private ValidationResult validateNumeric(Object data, long min, long max) {
        // 10.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 10.2 check for valid java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Long.class, Integer.class,
                                                                     Short.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        long value = 0;
        // 10.3 only in case of a string, at first check for an empty string
        if (data instanceof String) {
            String text = (String) data;
            // seen empty string, interpret as no value
            if ("".equals(text)) {
                return ValidationResult.SUCCESS;
            }
            // parse string value
            else {
                try {
                    // Strings go through Integer parsing, so text outside the int range fails here
                    // with ILLEGAL_PATTERN before the range check is reached.
                    value = new Integer(text).longValue();
                } catch (NumberFormatException e) {
                    return ValidationResult.ILLEGAL_PATTERN;
                }
            }
        }
        // 10.4 in other cases, try to get the long value
        else {
            // Number objects keep their full long value, so a Long of 70000 passed for SS reaches
            // the range check and yields OUT_OF_RANGE.
            value = ((Number) data).longValue();
        }
        // 10.5 finally check for range
        if (!numberValidator.validateRange(value, min, max)) {
            return ValidationResult.OUT_OF_RANGE;
        }
        // 10.5 passed
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateIS(Object data) {
        // Bounds equal the full Java int range.
        return validateNumeric(data, -2147483648L, 2147483647L);
    }

    /**
     * Long string: at most 64 characters. Control characters, backslash and the charset are then
     * checked in that order, and each of those failures is reported as ILLEGAL_PATTERN.
     */
    public ValidationResult validateLO(Object data) {
        // 12.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 12.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }

        String text = (String) data;

        // 12.3 check for max length
        if (!stringValidator.validateMaxLength(text, 64)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 12.4 no control character except escape char
        else if (!stringValidator.validateNoControlChars(text, new char[] { escapeChar })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 12.5 no backslash
        else if (!stringValidator.validateNoIllegalChars(text, new char[] { backslash })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 12.6 check against current charset
        else if (!encoder.canEncode(text)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }

        // 12.6 passed
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateLT(Object data) {
        // The length limit is 10240 characters.
        return validateText(data, 10240);
    }

    /**
     * Common check for LT, ST and UT; the caller chooses only the length limit. Unlike LO and SH,
     * backslash is allowed, and carriage return, line feed and form feed pass the
     * control-character test.
     */
    private ValidationResult validateText(Object data, int maxLength) {
        // 13.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 13.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }

        String text = (String) data;

        // 13.3 check for max length
        if (!stringValidator.validateMaxLength(text, maxLength)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 13.4 no control character except carriage return, line feed, form feed and escape char
        else if (!stringValidator
                .validateNoControlChars(text, new char[] { carriageReturn, lineFeed, formFeed,
                                                           escapeChar })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 13.5 check against current charset
        else if (!encoder.canEncode(text)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }

        // 13.5 passed
        return ValidationResult.SUCCESS;
    }

    /**
     * Accepts a String or a byte array. With evenLengthOnly an odd length fails, so a 3-byte array
     * gives WRONG_LENGTH for OW but SUCCESS for OB. For a String the char count is used, not an
     * encoded byte count.
     */
    private ValidationResult validateBytes(Object data, boolean evenLengthOnly) {
        // 14.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 14.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { String.class, byte[].class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 14.3 no odd number of bytes allowed in some cases
        else if (evenLengthOnly) {
            int _length = data instanceof String ? ((String) data).length() : ((byte[]) data).length;
            if ((_length & 1) == 1) {
                return ValidationResult.WRONG_LENGTH;
            }
        }
        // 14.3 passed
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateOB(Object data) {
        return validateBytes(data, false);
    }

    public ValidationResult validateOW(Object data) {
        return validateBytes(data, true);
    }

    /**
     * Only a float array is accepted, and its length is not checked.
     */
    public ValidationResult validateOF(Object data) {
        // 15.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 15.2 check for java type
        else if (!javaTypeValidator.validateType(data, float[].class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 15.3 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    /**
     * Person objects pass. A string passes only if building a Person from it and converting that
     * back with toDICOMString gives exactly the same text.
     */
    public ValidationResult validatePN(Object data) {
        // 16.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 16.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { String.class, Person.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 16.3 check that the string survives a round trip through Person
        else if (data instanceof String) {
            String text = (String) data;
            if (!text.equals((new Person(text)).toDICOMString())) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        // 16.3 passed
        return ValidationResult.SUCCESS;
    }

    /**
     * Same sequence of checks as validateLO, but with a 16-character limit.
     */
    public ValidationResult validateSH(Object data) {
        // 17.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 17.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }

        String text = (String) data;

        // 17.3 check for max length
        if (!stringValidator.validateMaxLength(text, 16)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 17.4 no control character except escape char
        else if (!stringValidator.validateNoControlChars(text, new char[] { escapeChar })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 17.5 no backslash
        else if (!stringValidator.validateNoIllegalChars(text, new char[] { backslash })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // 17.6 check against current charset
        else if (!encoder.canEncode(text)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }

        // 17.6 passed
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateSL(Object data) {
        // Same inclusive bounds as validateIS.
        return validateNumeric(data, -2147483648L, 2147483647L);
    }

    /**
     * Sequence: any DicomObject, or a subclass of it, passes.
     */
    public ValidationResult validateSQ(Object data) {
        // 19.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 19.2 check for java type
        else if (!javaTypeValidator.validateType(data, DicomObject.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 19.3 passed
        else {
            return ValidationResult.SUCCESS;
        }
    }

    public ValidationResult validateSS(Object data) {
        // Bounds of a signed 16-bit value.
        return validateNumeric(data, -32768L, 32767L);
    }

    public ValidationResult validateST(Object data) {
        // Same as LT, but limited to 1024 characters.
        return validateText(data, 1024);
    }

    /**
     * Date objects pass. A string may have up to 13 characters: the first six go to the time
     * formats, and the rest must be a fraction.
     */
    public ValidationResult validateTM(Object data) {
        // 21.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 21.2 check for java type
        else if (!javaTypeValidator.validateType(data, new Class[] { Date.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // 21.3 string specific checks
        else if (data instanceof String) {
            String text = (String) data;
            // check for maximum length
            if (!stringValidator.validateMaxLength(text, 13)) {
                return ValidationResult.WRONG_LENGTH;
            }
            // check for fraction part
            if (text.length() > 6) {
                String fraction = text.substring(6);
                text = text.substring(0, 6);
                // check for valid fraction part
                if (!stringValidator.validateRegex(fraction, fractionPattern)) {
                    return ValidationResult.ILLEGAL_PATTERN;
                }
            }
            // check for time format
            if (!dateFormatValidator.validate(text, timeFormats)) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        // 21.3 passed
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateUI(Object data) {
        // 22.1 accept null
        if (data == null) {
            return ValidationResult.SUCCESS;
        }
        // 22.2 check for java type
        else if (!javaTypeValidator.validateType(data, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }

        String text = (String) data;

        // an empty string means no value
        if ("".equals(text)) {
            return ValidationResult.SUCCESS;
        }
        // 22.3 check max length
        else if (!stringValidator.validateMaxLength(text, 64)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // 22.4 check pattern
        else if (!stringValidator.validateRegex(text, uidPattern)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }

        // 22.4 passed
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateUL(Object data) {
        // Bounds of an unsigned 32-bit value; string input is still limited by the Integer parsing
        // in validateNumeric.
        return validateNumeric(data, 0, 4294967295L);
    }

    /**
     * Reached for every type code that validateType does not list; it takes no data and always
     * succeeds.
     */
    public ValidationResult validateUN() {
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateUS(Object data) {
        // Bounds of an unsigned 16-bit value.
        return validateNumeric(data, 0, 65535);
    }

    public ValidationResult validateUT(Object data) {
        // With Integer.MAX_VALUE as the limit the length check cannot fail, since no String is
        // longer than that.
        return validateText(data, Integer.MAX_VALUE);
    }

}
