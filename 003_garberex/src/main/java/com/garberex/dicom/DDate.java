/*
 * Holds a date given as eight-digit yyyyMMdd text, or an empty value, and renders it for display
 * or back as yyyyMMdd. The calendar is filled only when parsing succeeds. On bad input the
 * calendar stays null and every toString variant returns the raw text instead, while an empty
 * value always renders as an empty string.
 */
package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DDate {
	/**
	 * Null after a failed parse; the no-argument constructor sets it to the current time but marks
	 * the value empty.
	 */
	private Calendar calendar;
	private boolean empty = false;
	// Raw String is kept in case of parsing errors, so Strings can still be displayed correctly.
	private String originalString = null;
	
	public DDate() {
		calendar = new GregorianCalendar();
		this.empty = true;
	}

	public DDate(String date) throws NumberFormatException {
		originalString = date;

		if (originalString.equals("")) {
			empty = true;
			return;
		}
		
		if (date.length() == 8) {
			try	{
				int year = Integer.parseInt(date.substring(0, 4));
				int month = Integer.parseInt(date.substring(4, 6));
				int day = Integer.parseInt(date.substring(6, 8));
	
				// Calendar months count from zero: "19990315" gives year 1999, month index 2, day
				// 15.
				calendar = new GregorianCalendar(year, month - 1, day);
			}
			catch (NumberFormatException e) {
				log.warn("Error parsing date: \'" + date + "\' keeping original");
			}
		} else
			log.warn("Error parsing date: \'" + date + "\' keeping original");
	}

	public String toString() {
		if (empty)
			return "";
		else if (calendar == null)
			return originalString;
		else {
        	SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy"); 
        	return format.format(calendar.getTime());
		}
	}
	
	public String toString(DateFormat format) {
		if (empty)
			return "";
		else if (calendar == null)
			return originalString;
		else
			return format.format(calendar.getTime());
	}
	
	public String toDICOMString() {
		if (empty)
			return "";
		else if (calendar == null)
			return originalString;
		else {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			return format.format(calendar.getTime());
		}
	}
		
	public boolean isEmpty(){
		return empty;
	}
	
	/**
	 * Instance initializers run before any constructor body, so the constructor can already log.
	 */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(com.garberex.dicom.DDate.class);
	
}
