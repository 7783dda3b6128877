/*
 * Holds an attribute tag as a group and element pair, compared by value so equal pairs work as map
 * keys.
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

	public boolean equals (Object o) {
		if (o == null) return false;
		if (!(o instanceof ATValue)) return false;
		
		ATValue atValue = (ATValue) o;
		return atValue.group == group && atValue.element == element;
	}
	
	public int hashCode() {		
		// Group 1 with element 0 and group 0 with element 255 both hash to 255, and equals still
		// tells them apart.
		return 255 * group + element;
	}

}
