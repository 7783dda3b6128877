package com.garberex.dicom.validate;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Accepts a date or time string only if one of the formats parses it and formats it back to
 * exactly the same text.
 */
public class DateFormatValidator {

    /**
     * Lenient parsing rolls invalid fields over, and the round trip rejects that: "20240230" with
     * yyyyMMdd becomes "20240301" and fails. Trailing text that the parser ignores also fails the
     * comparison. An empty formats array rejects every non-empty string.
     */
    public boolean validate(String text, DateFormat[] formats) {

        // null- or empty string means there's just no value,
        // which is valid too

        if (text == null || "".equals(text)) {
            return true;
        }

        // try to parse the given string with all the allowed formats,
        // return true at the first match;
        // strings with year >= 10000 cannot be exactly recreated, so we
        // have to report them being invalid

        for (int i = 0; i < formats.length; i++) {

            DateFormat format = formats[i];

            try {

                // parse string into date (may throw ParseException)
                Date date = format.parse(text);

                // format date into a string again
                String text2 = format.format(date);

                // make sure year has less than 5 digits
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                if (calendar.get(Calendar.YEAR) >= 10000) {
                    continue; // make sure we try all other formats instead
                }

                // check if the re-created string is the same as the original text
                if (text2.equals(text)) {
                    return true;
                }

            } catch (ParseException e) { }

        }

        // no format has matched
        return false;
    }

}
