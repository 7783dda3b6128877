package com.garberex.dicom.validate;

import java.util.regex.Pattern;

/**
 * This class can be used to validate common string values.
 */
public class StringValidator
{
    /**
     * Class which defines a character range.
     */
    public static class CharRange
    {
        /**
         * Creates a character range.
         *
         * @param min The minimum character that falls within this range.
         * @param max The maximum character that falls with this range.
         */
        public CharRange(char min, char max)
        {
            this.min = min;
            this.max = max;
        }

        /**
         * Creates a character range that contains exactly ONE character.
         *
         * @param c The character.
         */
        public CharRange(char c)
        {
            min = c;
            max = c;
        }


        /**
         * Gets the mimimum character within this range.
         *
         * @return The character.
         */
        public char getMin()
        {
            return (min);
        }


        /**
         * Gets the maximum character within this range.
         *
         * @return The character.
         */
        public char getMax()
        {
            return (max);
        }

        /**
         * Checks whether a character is within range.
         *
         * @param c The character.
         *
         * @return <b>true</b> if character is within range, <b>false</b>
         *         otherwise.
         */
        public boolean contains(char c)
        {
            // Both bounds are inclusive, so a range built with min greater than max contains no
            // character.
            return ((c >= min) && (c <= max));
        }

        private char min;
        private char max;
    }

    /**
     * Checks whether a string's length does not exceed a certain limit.
     *
     * @param value     The string.
     * @param maxLength The maximum legal length for the string.
     *
     * @return <b>true</b> if the string's length is legal, <b>false</b>
     *         otherwise.
     */
    public boolean validateMaxLength(String value, int maxLength)
    {
        // A null string passes the length, pattern and character-range checks, so an absent value
        // is not reported as invalid here.
        if (value == null)
        {
            return (true);
        }

        return ((value.length() <= maxLength));
    }

    /**
     * Checks whether a string has a fixed length.
     *
     * @param value       The string.
     * @param fixedLength The desired length for the string.
     *
     * @return <b>true</b> if the string has the desired length, <b>false</b> otherwise.
     */
    public boolean validateFixedLength(String value, int fixedLength)
    {
        if (value == null)
        {
            return (true);
        }

        // An empty string passes only when fixedLength is 0.
        return ((value.length() == fixedLength));
    }

    /**
     * Checks whether a string matches a pattern.
     *
     * @param value   The string.
     * @param pattern The pattern.
     *
     * @return <b>true</b> if the string is compatible with the pattern, <b>false</b> otherwise.
     */
    public boolean validateRegex(String value, Pattern pattern)
    {
        if (value == null)
        {
            return (true);
        }

        // matches() requires the whole string to fit the pattern, not just a substring of it.
        return (pattern.matcher(value).matches());
    }

    /**
     * Checks whether the characters used in a string are legal.
     *
     * @param value  The string.
     * @param ranges The legal character ranges.
     *
     * @return <b>true</b> if the characters used in the string are legal,
     *         <b>false</b> otherwise.
     */
    public boolean validateChars(String value, StringValidator.CharRange[] ranges)
    {
        if (value == null)
        {
            return (true);
        }

        // With no ranges no character could qualify, so any non-null string fails here, even an
        // empty one.
        if ((ranges == null) || (ranges.length == 0))
        {
            return (false);
        }

        // Each character must fall within at least one of the ranges
        nextChar:
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            for (int j = 0 ; j < ranges.length; j++)
            {
                StringValidator.CharRange range = ranges[j];

                if (range.contains(c))
                {
                    // One matching range is enough, so skip the remaining ranges and test the next
                    // character.
                    continue nextChar;
                }
            }

            // Reached only when no range contains this character.
            return (false);
        }

        return (true);
    }

    /**
     * Checks whether control chars are used within a string.
     *
     * @param value               The string.
     * @param allowedControlChars The control chars that ARE allowed.
     *
     * @return <b>true</b> if no forbidden control chars are used, <b>false</b> otherwise.
     */
    public boolean validateNoControlChars(String value, char[] allowedControlChars)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            boolean isAllowed = false;

            // Listed characters are exempted before the control test, so an empty array rejects
            // every ISO control character.
            for (int j = 0; j < allowedControlChars.length; j++)
            {
                char allowed = allowedControlChars[j];

                if (c == allowed)
                {
                    isAllowed = true;
                    break;
                }
            }

            if (isAllowed)
            {
                continue;
            }

            // Character.isISOControl is true for U+0000 to U+001F and U+007F to U+009F; every
            // other character passes.
            if (Character.isISOControl(c))
            {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Checks whether illegal characters are used within a string.
     *
     * @param value        The string.
     * @param illegalChars The illegal chars.
     *
     * @return <b>true</b> if no illegal chars are used, <b>false</b> otherwise.
     */
    public boolean validateNoIllegalChars(String value, char[] illegalChars)
    {
        // Stops at the first illegal character; an empty illegalChars array accepts every string.
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            for (int j = 0; j < illegalChars.length; j++)
            {
                char illegal = illegalChars[j];

                if (c == illegal)
                {
                    return (false);
                }
            }
        }

        return (true);
    }
}
