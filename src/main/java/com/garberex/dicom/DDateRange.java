/*
 * Holds two DDate bounds, either parsed from text split at a '-' or given directly, with null
 * replaced by an empty DDate.
 */
package com.garberex.dicom;

import java.text.DateFormat;

public class DDateRange {

	DDate d1, d2;

	public DDateRange(DDate d1, DDate d2) {
		if (d1 != null) {
			this.d1 = d1;
		} else {
			this.d1 = new DDate();
		}
		if (d2 != null) {
			this.d2 = d2;
		} else {
			this.d2 = new DDate();
		}
	}

	public DDateRange(String s) throws NumberFormatException {
		int idx = s.indexOf('-');
		if (idx == -1) {
			throw new NumberFormatException(s
					+ " cannot parse this string into DDateRange");
		}
		d1 = new DDate(s.substring(0, idx));
		// Text ending in '-' gives an empty second date, which getDate2 reports as null.
		d2 = new DDate(s.substring(idx + 1));
	}

	public String toString() {
		return d1.toString() + " - " + d2.toString();
	}

	public String toString(DateFormat df) {
		return d1.toString(df) + " - " + d2.toString(df);
	}

	public String toDICOMString() {
		return d1.toDICOMString() + "-" + d2.toDICOMString();
	}

	public DDate getDate1() {
		if (!d1.isEmpty()) {
			return d1;
		}
		return null;
	}

	public DDate getDate2() {
		if (!d2.isEmpty()) {
			return d2;
		}
		return null;
	}
}
