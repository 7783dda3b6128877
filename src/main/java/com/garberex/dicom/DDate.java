/*
 * Wraps a date given as 8-digit yyyyMMdd text in a Calendar, keeping the text so that unparsable
 * input can be echoed back. Every output method checks the empty flag first, then falls back to
 * the original text when no Calendar was built, and only after that formats the Calendar.
 */
package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DDate implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * Null when the text was empty or could not be parsed, and the output methods use that to fall
	 * back to original.
	 */
	private Calendar cal;

	private boolean empty = false;

	private String original = null;

	/**
	 * Transient, so it is rebuilt in readResolve after deserialization.
	 */
	protected transient JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DDate.class);
	
	public DDate() {
		cal = new GregorianCalendar();
		empty = true;
	}

	public DDate(String str) throws NumberFormatException {
		original = str;
		if (str.equals("")) {
			empty = true;
			return;
		}
		
		if (str.length() == 8) {
			try {
				int y = Integer.parseInt(str.substring(0, 4));
				int m = Integer.parseInt(str.substring(4, 6));
				int d = Integer.parseInt(str.substring(6, 8));
				// Calendar months count from 0, so a month field of 01 becomes index 0.
				cal = new GregorianCalendar(y, m - 1, d);
			} catch (NumberFormatException ex) {
				// A non-numeric part is logged and swallowed rather than thrown, leaving cal null.
				log.warn("Error parsing date: '" + str + "' keeping original");
			}
		} else {
			log.warn("Error parsing date: '" + str + "' keeping original");
		}
	}
	
	private Object readResolve() throws ObjectStreamException {
	     this.log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
	     return this;
	}

	public String toString() {
		if (empty) {
			return "";
		}
		if (cal == null) {
			return original;
		}
		DateFormat formatter = new SimpleDateFormat("EEE dd MMM yyyy");
		return formatter.format(cal.getTime());
	}

	public String toString(DateFormat format) {
		if (empty) {
			return "";
		}
		if (cal == null) {
			return original;
		}
		return format.format(cal.getTime());
	}

	public String toDICOMString() {
		if (empty) {
			return "";
		}
		if (cal == null) {
			return original;
		}

		DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(cal.getTime());
	}

	public boolean isEmpty() {
		return empty;
	}
}
