/*
 * Checks a value against the rules of a DICOM value type and reports the outcome as a
 * ValidationResult rather than by throwing. Callers come in through validate(group, element,
 * value), which resolves a tag with DDict, or validate(tag, value), which maps a tag to a type
 * code, or validateType(code, value), which dispatches to one per-type method. Each per-type
 * method treats null as SUCCESS, then checks the Java class with JavaTypeValidator, then length,
 * pattern or range with StringValidator, DateFormatValidator and NumberValidator, and returns the
 * first failure it meets. One instance holds one charset encoder and the SimpleDateFormat arrays,
 * and every call uses them.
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

/**
 * Validates DICOM datatypes.
 * 
 */
public class DicomDataValidator {

    /**
     * The encoder on the next line is built from this charset when the object is constructed, so
     * LO, UC, SH and the text types accept only strings this charset can encode.
     */
    private DicomCharset charset = DicomCharset.DEFAULT;
    private CharsetEncoder charsetEncoder = charset.getJavaCharset().newEncoder();
    private JavaTypeValidator javaTypeValidator = new JavaTypeValidator();
    private StringValidator stringValidator = new StringValidator();
    private DateFormatValidator dateFormatValidator = new DateFormatValidator();
    private NumberValidator numberValidator = new NumberValidator();

    /**
     * Dispatches on the numeric type code that DDict.getTypeCode returns. Codes 8 and 22 both go
     * to the OB check, and any code without a case, such as 21 or 25, falls to validateUN, which
     * accepts every value.
     */
    public ValidationResult validateType(int typeCode, Object value) {
        switch (typeCode) {
            case 1:
                return validateUL(value);
            case 2:
                return validateUI(value);
            case 3:
                return validateUS(value);
            case 4:
                return validateAE(value);
            case 5:
                return validateAT(value);
            case 6:
                return validateLO(value);
            case 7:
                return validateSH(value);
            case 8:
                return validateOB(value);
            case 9:
                return validateCS(value);
            case 10:
                return validateSQ(value);
            case 11:
                return validateDA(value);
            case 12:
                return validateTM(value);
            case 13:
                return validateST(value);
            case 14:
                return validatePN(value);
            case 15:
                return validateIS(value);
            case 16:
                return validateDS(value);
            case 17:
                return validateAS(value);
            case 18:
                return validateLT(value);
            case 19:
                return validateSL(value);
            case 20:
                return validateFD(value);
            case 22:
                return validateOB(value);
            case 23:
                return validateSS(value);
            case 24:
                return validateOW(value);
            case 26:
                return validateFL(value);
            case 27:
                return validateUT(value);
            case 28:
                return validateDT(value);
            case 29:
                return validateOF(value);
            case 30:
                return validateOL(value);
            case 31:
                return validateOD(value);
            case 32:
                return validateUC(value);
            case 33:
                return validateUR(value);
            default:
                return validateUN();
        }
    }

    /**
     * Unlike the group/element overload, this one does not test the tag for -1 before it looks up
     * the tag's type code.
     */
    public ValidationResult validate(int tag, Object value) {
        int typeCode = DDict.getTypeCode(tag);
        return validateType(typeCode, value);
    }

    /**
     * A result of -1 from DDict.lookupDDict means the element is unknown, and it is reported as a
     * DicomException rather than as a ValidationResult.
     */
    public ValidationResult validate(int group, int element, Object value) throws DicomException {
        int tag = DDict.lookupDDict(group, element);
        if (tag == -1) {
            throw new DicomException("element not found");
        }
        return validate(tag, value);
    }

    /**
     * These are the AE characters. The backslash lies between '[' and ']', so it falls outside
     * both ranges, and so do control characters.
     */
    private static final StringValidator.CharRange[] aeCharRanges = {
        new StringValidator.CharRange(' ', '['), 
        new StringValidator.CharRange(']', '~')
    };

    public ValidationResult validateAE(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        String s = (String)value;
        if (!stringValidator.validateMaxLength(s, 16)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // Rejects a non-empty value that trim reduces to nothing, such as three spaces, while the
        // empty string itself still passes.
        if ((s.length() > 0) && (s.trim().equals(""))) {  //$NON-NLS-1$
            return ValidationResult.ILLEGAL_PATTERN;
        }
        if (!stringValidator.validateChars(s, aeCharRanges)) {
            return ValidationResult.ILLEGAL_CHAR;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * An age string is three digits followed by one unit letter, D, W, M or Y, for example "045Y".
     */
    private static final Pattern asPattern = Pattern.compile("\\d{3}[DWMY]");

    public ValidationResult validateAS(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // Length is tested before the pattern, so a three-char value such as "45Y" reports
        // WRONG_LENGTH rather than ILLEGAL_PATTERN.
        if (!stringValidator.validateFixedLength((String)value, 4)) {
            return ValidationResult.WRONG_LENGTH;
        }
        if (!stringValidator.validateRegex((String)value, asPattern)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * Only the Java type is checked, and any ATValue instance passes without a look at its
     * contents.
     */
    public ValidationResult validateAT(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, ATValue.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * These are the CS characters: upper-case letters, digits, space and underscore. A lower-case
     * letter gives ILLEGAL_CHAR.
     */
    private static final StringValidator.CharRange[] csCharRanges = {
        new StringValidator.CharRange('A', 'Z'), 
        new StringValidator.CharRange('0', '9'), 
        new StringValidator.CharRange(' '),
        new StringValidator.CharRange('_')
    };

    public ValidationResult validateCS(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        if (!stringValidator.validateMaxLength((String)value, 16)) {
            return ValidationResult.WRONG_LENGTH;
        }
        if (!stringValidator.validateChars((String)value, csCharRanges)) {
            return ValidationResult.ILLEGAL_CHAR;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * DateFormatValidator requires parse followed by format to give back the input. A 31st day in
     * a 30-day month is shifted forward by the lenient parse, formats back as a different string,
     * and is rejected.
     */
    private final DateFormat[] daDateFormats = {
        new SimpleDateFormat("yyyyMMdd"),
        new SimpleDateFormat("yyyy.MM.dd")
    };

    
    public ValidationResult validateDA(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // first check java type
        if (!javaTypeValidator.validateType(value,
                new Class[] { Date.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // A Date object passes without further checks, and only String values are matched against
        // the formats.
        if (value instanceof String) {
            if (!dateFormatValidator.validate((String) value, daDateFormats)) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * The pattern allows an optional sign, at least one digit, an optional point and fraction, and
     * an optional exponent. A value that starts with a point, such as ".5", does not match.
     */
    private static final Pattern dsPattern 
        = Pattern.compile("[+-]?\\d+\\.?\\d*([eE][+-]?\\d+)?");

    public ValidationResult validateDS(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // first check java type
        if (!javaTypeValidator.validateType(value,
                new Class[] { Number.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        
        // The 16-char limit is applied to the untrimmed string, while the pattern is matched
        // against the trimmed one, and blank input counts as valid. Number objects skip all of
        // these checks.
        if (value instanceof String) {
            if (!stringValidator.validateMaxLength((String)value, 16)) {
                return ValidationResult.WRONG_LENGTH;
            }
            String s = ((String) value).trim();
            if ("".equals(s)) {  //$NON-NLS-1$
                return ValidationResult.SUCCESS;
            }
            if (!stringValidator.validateRegex(s, dsPattern)) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * These are the date-time prefixes tried by validateDT, from the year alone up to seconds.
     * Anything after the 14th char is removed before they are tried.
     */
    private final DateFormat[] dtDateFormats = {
        new SimpleDateFormat("yyyy"), 
        new SimpleDateFormat("yyyyMM"),
        new SimpleDateFormat("yyyyMMdd"), 
        new SimpleDateFormat("yyyyMMddHH"),
        new SimpleDateFormat("yyyyMMddHHmm"),
        new SimpleDateFormat("yyyyMMddHHmmss")
    };

    /**
     * The part after the 14-char date-time must be a point, exactly six fraction digits, and an
     * optional sign with four digits whose first is 0 or 1 and whose last two are 00, for example
     * ".123456+0100".
     */
    private static final Pattern dtSuffixPattern = Pattern
            .compile("\\.\\d{6}([+-][01][0-9]00)?");
    /**
     * ESC is the one control character that LO, UC and SH values may contain, and the text types
     * allow it along with CR, LF and FF.
     */
    private static final char ESC = '\u001b';
    private static final char BACKSLASH = '\\';

    public ValidationResult validateDT(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // first check java type
        if (!javaTypeValidator.validateType(value, new Class[] {
                Date.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // then String Length
        if (value instanceof String) {
            String s = (String) value;
            if (!stringValidator.validateMaxLength(s, 26)) {
                return ValidationResult.WRONG_LENGTH;
            }
            // Only a value longer than 14 chars is split. A 21-char value becomes a 14-char
            // date-time, which one of the formats must reproduce, and a 7-char suffix such as
            // ".123456". A shorter value with a fraction stays whole and has to match a format as
            // it is.
            if (s.length() > 14) {
                String suffix = s.substring(14);
                s = s.substring(0, 14);
                if (!stringValidator.validateRegex(suffix, dtSuffixPattern)) {
                    return ValidationResult.ILLEGAL_PATTERN;
                }
            }
            if (!dateFormatValidator.validate(s, dtDateFormats)) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    
    /**
     * Accepts a Float object, or a String that the Float constructor parses. A Double object fails
     * the type check even though it is a number.
     */
    public ValidationResult validateFL(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, new Class[] { Float.class,
                String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // validate string format (should be allowed by Float(String))
        if (value instanceof String) {
            String s = (String) value;
            try {
                new Float(s);
            } catch (NumberFormatException e) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    
    /**
     * Works like FL but for Double. A Float object is not a Double, so it fails the type check.
     */
    public ValidationResult validateFD(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // check java type
        if (!javaTypeValidator.validateType(value, new Class[] { Double.class,
                String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // validate string format (should be allowed by Double(String))
        if (value instanceof String) {
            String s = (String) value;
            try {
                new Double(s);
            } catch (NumberFormatException e) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * Shared check for IS, SL, SS, UL and US. The value is turned into a long, either by longValue
     * or by Long.parseLong, and tested against minValue and maxValue. An empty string passes. A
     * string with spaces, or a number beyond the long range such as twenty nines, fails parsing
     * and gives ILLEGAL_PATTERN rather than OUT_OF_RANGE.
     */
    private ValidationResult validateInteger(Object value, long minValue,
            long maxValue) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // check java type
        if (!javaTypeValidator.validateType(value, new Class[] { Long.class,
                Integer.class, Short.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // validate string format (should be allowed by Long.parseLong)
        long number;
        if (value instanceof String) {
            String s = (String) value;
            if ("".equals(s)) {  //$NON-NLS-1$
                return ValidationResult.SUCCESS;
            }
            try {
                number = Long.parseLong(s);
            } catch (NumberFormatException e) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        } else {
            // Only Long, Integer or Short get here, and each of them is a Number.
            number = ((Number)value).longValue();
        }
        if (!numberValidator.validateRange(number, minValue, maxValue)) {
            return ValidationResult.OUT_OF_RANGE;
        }
        return ValidationResult.SUCCESS;
    }

    
    /**
     * IS is held to the signed int range, so "2147483648" parses as a long but gives OUT_OF_RANGE.
     */
    public ValidationResult validateIS(Object value) {
        return validateInteger(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    // chars which can not be encoded in the given Character Set
    // may not be contained.
    
    public ValidationResult validateLO(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        String s = (String) value;
        // LO allows at most 64 chars, no control characters except ESC, no backslash, and only
        // text the charset can encode. The checks run in that order and the first failure decides
        // the result.
        if (!stringValidator.validateMaxLength(s, 64)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // no control characters allowed, except for ESC
        if (!stringValidator.validateNoControlChars(s, new char[] { ESC })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // \ not allowed
        if (!stringValidator.validateNoIllegalChars(s, new char[] { '\\' })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        if (!charsetEncoder.canEncode(s)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * Runs the same checks as LO, but with Integer.MAX_VALUE as the length bound.
     */
    public ValidationResult validateUC(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        String s = (String) value;
        if (!stringValidator.validateMaxLength(s, Integer.MAX_VALUE)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // no control characters allowed, except for ESC
        if (!stringValidator.validateNoControlChars(s, new char[] { ESC })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // \ not allowed
        if (!stringValidator.validateNoIllegalChars(s, new char[] { '\\' })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        if (!charsetEncoder.canEncode(s)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * CR, LF and FF are the line and page control characters that text values may contain along
     * with ESC.
     */
    private static char CR = 13, LF = 10, FF = 12;
    
    /**
     * LT allows up to 10240 characters.
     */
    public ValidationResult validateLT(Object value) {
        return validateText(value, 10240);
    }

    /**
     * Utility method for validating datatypes LT, ST, UT and UR, which differ 
     * only in the length of the allowed <code>String</code> values.
     */
    private ValidationResult validateText(Object value, int maxLen) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        String s = (String) value;
        if (!stringValidator.validateMaxLength(s, maxLen)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // no control characters allowed, except for CR, LF, FF and ESC
        if (!stringValidator.validateNoControlChars(s, new char[] { CR, LF, FF, ESC })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // Text values skip the backslash check that LO, SH and UC make, so only control characters
        // and encodability are tested here.
        if (!charsetEncoder.canEncode(s)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * Shared check for OB, OW and OL. The value may be a byte array or a String, and for a String
     * its char count is used as the length.
     */
    private ValidationResult validateBytes(Object value, int checkDivisor) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // check Java-Type
        if (!javaTypeValidator.validateType(value, new Class[] { String.class,
                byte[].class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // checkDivisor is a bit mask: the length must be a multiple of checkDivisor + 1
        if (checkDivisor > 0) {
            // get length
            int len;
            if (value instanceof String) {
                len = ((String)value).length();
            } else {
                len = ((byte[])value).length;
            }
            //check
            if ((len & checkDivisor) != 0) {
                return ValidationResult.WRONG_LENGTH;
            }                
        }
        return ValidationResult.SUCCESS;
    }

    public ValidationResult validateOB(Object value) {
        return validateBytes(value, 0);
    }

    public ValidationResult validateOW(Object value) {
        return validateBytes(value, 1);
    }

    public ValidationResult validateOL(Object value) {
        return validateBytes(value, 3);
    }
    /**
     * Only float[] is accepted here, with no String form and no length check, unlike OB, OW and
     * OL.
     */
    public ValidationResult validateOF(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, float[].class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        return ValidationResult.SUCCESS;
    }
    /**
     * Only double[] is accepted here, with no String form and no length check.
     */
    public ValidationResult validateOD(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, double[].class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        return ValidationResult.SUCCESS;
    }


    
    // check (java-type-agnostic) DICOM-String representation of Person
    
    public ValidationResult validatePN(Object value) {
        // A String is parsed into a Person and rendered back, and it is valid only if
        // toDICOMString gives exactly the same string. A Person object passes without that round
        // trip.
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // check Java-Type
        if (!javaTypeValidator.validateType(value, new Class[] { String.class,
                Person.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        if (value instanceof String) {
            String s = (String) value;
            Person p = new Person(s);
            if (!s.equals(p.toDICOMString())) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * Runs the same checks as LO, but with a 16-char limit.
     */
    public ValidationResult validateSH(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, new Class[] { String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        String s = (String) value;
        if (!stringValidator.validateMaxLength(s, 16)) {
            return ValidationResult.WRONG_LENGTH;
        }
        // no control characters allowed, except for ESC
        if (!stringValidator.validateNoControlChars(s, new char[] { ESC })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // \ is not allowed
        if (!stringValidator.validateNoIllegalChars(s, new char[] { '\\' })) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        // check if we can write this string in the given Char Set
        if (!charsetEncoder.canEncode(s)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        return ValidationResult.SUCCESS;
    }   

    
    /**
     * SL uses the same signed int range as IS.
     */
    public ValidationResult validateSL(Object value) {
        return validateInteger(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    
    /**
     * Only checks that the value is a DicomObject, and its contents are not validated.
     */
    public ValidationResult validateSQ(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator
                .validateType(value, DicomObject.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        return ValidationResult.SUCCESS;
    }

    
    /**
     * SS uses the short range, -32768 to 32767, so an Integer of 40000 passes the type check but
     * gives OUT_OF_RANGE.
     */
    public ValidationResult validateSS(Object value) {
        return validateInteger(value, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    
    /**
     * ST allows up to 1024 characters.
     */
    public ValidationResult validateST(Object value) {
        return validateText(value, 1024);
    }

    private final DateFormat[] tmDateFormats = {
        new SimpleDateFormat("HH"), 
        new SimpleDateFormat("HHmm"),
        new SimpleDateFormat("HHmmss") 
    };

    /**
     * The part after HHmmss is a point with one to six digits, so the longest valid TM is 13
     * chars, which matches the limit checked below.
     */
    private static final Pattern tmSuffixPattern = Pattern.compile("\\.\\d{1,6}");
    
    public ValidationResult validateTM(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        // first check java type
        if (!javaTypeValidator.validateType(value, new Class[] {
                Date.class, String.class })) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        // then String Length
        if (value instanceof String) {
            String s = (String) value;
            if (!stringValidator.validateMaxLength(s, 13)) {
                return ValidationResult.WRONG_LENGTH;
            }
            // Only a value longer than 6 chars is split, so "123045.5" becomes "123045" and ".5".
            // A fraction after a shorter time, such as "1230.5", stays whole, formats back as
            // "1230", and is rejected.
            if (s.length() > 6) {
                String suffix = s.substring(6);
                s = s.substring(0, 6);
                if (!stringValidator.validateRegex(suffix, tmSuffixPattern)) {
                    return ValidationResult.ILLEGAL_PATTERN;
                }
            }
            if (!dateFormatValidator.validate(s, tmDateFormats)) {
                return ValidationResult.ILLEGAL_PATTERN;
            }
        }
        return ValidationResult.SUCCESS;
    }

    /**
     * A UID is dot-separated numbers with no leading zeros other than a lone 0, at least two of
     * them, and no trailing dot. So "1.2.3" matches, while "1.02" and "1." do not.
     */
    private static final Pattern uiPattern 
       = Pattern.compile("(([1-9][0-9]*)|0)(\\.(([1-9][0-9]*)|0))+");
    
    public ValidationResult validateUI(Object value) {
        if (value == null) {
            return ValidationResult.SUCCESS;
        }
        if (!javaTypeValidator.validateType(value, String.class)) {
            return ValidationResult.WRONG_JAVA_TYPE;
        }
        String s = (String) value;
        // An empty UID is accepted before the length and pattern checks run.
        if ("".equals(s)) { //$NON-NLS-1$
            return ValidationResult.SUCCESS;
        }
        if (!stringValidator.validateMaxLength(s, 64)) {
            return ValidationResult.WRONG_LENGTH;
        }
        if (!stringValidator.validateRegex(s, uiPattern)) {
            return ValidationResult.ILLEGAL_PATTERN;
        }
        return ValidationResult.SUCCESS;
    }


    
    /**
     * UL uses the unsigned 32-bit range, which only fits in a long, so a negative Integer gives
     * OUT_OF_RANGE.
     */
    public ValidationResult validateUL(Object value) {
        return validateInteger(value, 0L, 4294967295L);
    }

    /**
     * Accepts everything, and validateType also uses it for type codes it has no case for.
     */
    public ValidationResult validateUN() {
        return ValidationResult.SUCCESS;
    }

    
    public ValidationResult validateUS(Object value) {
        return validateInteger(value, 0L, 65535L);
    }

    
    /**
     * UT allows any length but follows the same rules for control characters and charset as the
     * other text types.
     */
    public ValidationResult validateUT(Object value) {
        return validateText(value, Integer.MAX_VALUE);
    }

    
    /**
     * UR is checked exactly like UT.
     */
    public ValidationResult validateUR(Object value) {
        return validateText(value, Integer.MAX_VALUE);
    }
    
}
