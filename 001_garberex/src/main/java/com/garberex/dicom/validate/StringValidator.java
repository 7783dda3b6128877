/*
 * Small string predicates used by DicomDataValidator. The length, regex and character-range checks
 * treat null as valid, while the two control and illegal character scans expect non-null text.
 */
package com.garberex.dicom.validate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringValidator {

    /**
     * Inclusive character interval; the one-argument constructor covers a single character.
     */
    public static class CharRange {

        private char min;

        private char max;

        public CharRange(char min, char max) {
            this.min = min;
            this.max = max;
        }

        public CharRange(char ch) {
            this.min = ch;
            this.max = ch;
        }

        public char getMin() {
            return min;
        }

        public char getMax() {
            return max;
        }

        public boolean contains(char ch) {
            return ch >= min && ch <= max;
        }

    }

    public boolean validateMaxLength(String text, int max) {
        if (text == null) {
            return true;
        }
        return text.length() <= max;
    }

    public boolean validateFixedLength(String text, int exact) {
        if (text == null) {
            return true;
        }
        return text.length() == exact;
    }

    public boolean validateRegex(String text, Pattern pattern) {
        if (text == null) {
            return true;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    public boolean validateChars(String text, CharRange[] ranges) {
        // accept null
        if (text == null) {
            return true;
        }
        // A null or empty range list rejects every non-null text, even the empty string.
        if (ranges == null || ranges.length == 0) {
            return false;
        }
        // Each character must fall in at least one range; the labelled continue moves to the next
        // character as soon as one range matches.
        nextChar: for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            for (int j = 0; j < ranges.length; j++) {
                if (ranges[j].contains(ch)) {
                    continue nextChar;
                }
            }
            return false;
        }
        return true;
    }

    public boolean validateNoControlChars(String text, char[] allowed) {
        // Characters listed in allowed are skipped before the control test. Character.isISOControl
        // rejects U+0000 to U+001F and U+007F to U+009F.
        nextChar: for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            for (int j = 0; j < allowed.length; j++) {
                if (ch == allowed[j]) {
                    continue nextChar;
                }
            }
            if (Character.isISOControl(ch)) {
                return false;
            }
        }
        return true;
    }

    public boolean validateNoIllegalChars(String text, char[] illegal) {
        // Fails at the first character that equals any entry of illegal; empty text passes.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            for (int j = 0; j < illegal.length; j++) {
                if (ch == illegal[j]) {
                    return false;
                }
            }
        }
        return true;
    }

}
