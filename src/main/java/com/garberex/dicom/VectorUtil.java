package com.garberex.dicom;

import java.util.Collections;
import java.util.Vector;

/**
 * Sorting of the Integer keys GroupList enumerates.
 */
class VectorUtil {

    /** Returns a new Vector with the elements in ascending order. */
    static Vector sort(Vector v) {
        Vector sorted = new Vector(v);
        Collections.sort(sorted);
        return sorted;
    }
}
