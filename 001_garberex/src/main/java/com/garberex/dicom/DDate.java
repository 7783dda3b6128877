package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ObjectStreamException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Stores a DICOM date as a Java calendar when it can be parsed, otherwise keeps the original text
 */
public class DDate 
{
	private static final long serialVersionUID = 1L;

	private Calendar   calendar;
	private boolean    empty = false;
	private String     dateText = null;
	protected transient JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DDate.class);

	public DDate()
	{
		// Empty date
		calendar = new GregorianCalendar();
		empty = true;
	}

	public DDate(String s) throws NumberFormatException 
	{
		dateText = s;

		// Check whether it is empty
		if(s.equals("")) {
			empty = true;
			return;
		}

		if(s.length() == 8) {   // Can we parse it as such?
			try {
				int year   = Integer.parseInt(s.substring(0,4));
				int month  = Integer.parseInt(s.substring(4,6));
				int day    = Integer.parseInt(s.substring(6,8));
				calendar   = new GregorianCalendar(year,month-1,day);

			} catch(NumberFormatException e) {
				log.warn("Error parsing date: '"+s+"' keeping original");
			}

		} else {
			// Don't even try
			log.warn("Error parsing date: '"+s+"' keeping original");
		}   
	}
	
	private Object readResolve() throws ObjectStreamException {
		log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
		return this;
	}

	/** 
	 * @return formatted as "EEE dd MMM yyyy"
	 */
	public String toString()
	{
		if(empty) return "";
		if(calendar == null) return dateText;
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy");
		return sdf.format(calendar.getTime());
	}

    /** 
     * @param dateFormat user-defined format
     * @return string formatted with the user-defined object
     */
    public String toString(DateFormat dateFormat)
    {
        if (empty)
            return "";
        if (calendar==null)
            return dateText;
        return dateFormat.format(calendar.getTime());
    }
    
	/** 
	 * @return formatted as yyyymmdd (proper DICOM)
	 */
	public String toDICOMString()
	{
		if(empty) return "";
		if(calendar == null) return dateText;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(calendar.getTime());
	}

	/* Return whether this date is empty or not */
	public boolean isEmpty() { return empty; }
}
