package com.garberex.dicom;

import java.util.Hashtable;

/**
 * A table keyed by int: group numbers to the ElementList of their elements in GroupList, element
 * numbers to data elements in such an ElementList.
 */
class ElementList extends Hashtable {

    Object getEntry(int key) {
        return get(Integer.valueOf(key));
    }

    void putEntry(int key, Object value) {
        put(Integer.valueOf(key), value);
    }

    Object removeEntry(int key) {
        return remove(Integer.valueOf(key));
    }

    boolean containsEntry(int key) {
        return containsKey(Integer.valueOf(key));
    }

    void clearEntries() {
        clear();
    }
}
