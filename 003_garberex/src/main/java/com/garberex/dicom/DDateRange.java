/*
 * Pairs two DDate bounds, either of which may be empty, parsed from or written as start-end text
 * split at the first hyphen. Missing bounds become empty DDates, so the rendering methods need no
 * null checks, and getDate1 and getDate2 turn empty bounds back into null.
 */
package com.garberex.dicom;

import java.text.DateFormat;

public class DDateRange {
	DDate start;
	DDate end;
	
	public DDateRange(DDate startDate, DDate endDate) {
		if (startDate != null)
			start = startDate;
		else 
			start = new DDate(); 
		if (endDate != null)
			end = endDate;
		else 
			end = new DDate(); 		
	}

	public DDateRange(String dateRange) throws NumberFormatException {
		int seperatorLocation = dateRange.indexOf('-');
		if (seperatorLocation == -1)
			throw new NumberFormatException(dateRange + " cannot parse this string into DDateRange");
		
		// "20000101-" yields a set start and an empty end, written back as "20000101-".
		start = new DDate(dateRange.substring(0, seperatorLocation));
		end = new DDate(dateRange.substring(seperatorLocation + 1));
	}
	
	public String toString() {
		return start.toString() + " - " + end.toString();		
	}
	
	public String toString(DateFormat format) {
		return start.toString(format) + " - " + end.toString(format);		
	}

	public String toDICOMString() {
		return start.toDICOMString() + "-" + end.toDICOMString();
	}
	
	public DDate getDate1() {
		if (!start.isEmpty())
			return start;
		else
			return null;
	}
	
	public DDate getDate2() {
		if (!end.isEmpty())
			return end;
		else
			return null;
	}

}
