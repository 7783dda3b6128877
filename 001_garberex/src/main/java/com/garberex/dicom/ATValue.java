/*
 * Holds a group and element number pair as a serializable value, comparing and hashing by both
 * numbers.
 */
package com.garberex.dicom;

import java.io.Serializable;

public class ATValue implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int group;
	private int element;

	public ATValue(int group, int element) {
		this.group = group;
		this.element = element;
	}

	public int getGroup() {
		return group;
	}

	public int getElement() {
		return element;
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (! (o instanceof ATValue))
			return false;

		ATValue at_value = (ATValue)o;
		return	at_value.group == group && 
				at_value.element == element;
	}

	public int hashCode() {
		// Equal pairs give equal hashes; distinct pairs can collide, e.g. (0,255) and (1,0) both
		// give 255.
		return (group * 255 + element);
	}
}
