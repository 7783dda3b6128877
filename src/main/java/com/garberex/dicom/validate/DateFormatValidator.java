package com.garberex.dicom.validate;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Stateless; the caller supplies the formats, and the result does not depend on their order.
 */
public class DateFormatValidator {
    
    /**
     * Validates a date String against a set of allowed 
     * <code>DateFormat</code>s.
     * 
     * <p>A format may parse a String leniently, e.g. 
     * <code>SimpleDateFormat("yyyy.MM.dd")</code> parses "1992.31.02",
     * but <code>format()</code> does not yield the same String again.
     * 
     * <p>As a workaround, this validator compares the result of a parsing-
     * formatting chain with the original String
     * 
     * @param dateString the date String
     * @param possibleFormats a set of <code>DateFormat</code>s
     * @return true, if <code>dateString</code> is null or empty, or if one of
     * the <code>possibleFormats</code> reproduces it
     */
    public boolean validate(String dateString, DateFormat[] possibleFormats) {
        if ( dateString == null || "".equals(dateString) ) {
            return true;
        }
        for (int i = 0; i < possibleFormats.length; i++) {
            DateFormat possibleFormat = possibleFormats[i];
            try {
                // A string that is parsed leniently, or only partly, will not format back to
                // itself, so the comparison below rejects it. For example "25" with "HH" becomes
                // 01, which formats as "01".
                Date d = possibleFormat.parse(dateString);
                String s = possibleFormat.format(d);
                // Uses the default calendar and time zone, the same ones the default formats use.
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(d);
                // years with more than four digits are rejected
                if ( cal.get(GregorianCalendar.YEAR) < 10000 
                        && s.equals(dateString)) { 
                    return true;
                }
            } catch (ParseException e) {}
        }
        // Also reached when the array of formats is empty.
        return false;
    }

}
