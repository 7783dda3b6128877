/*
 * Maps int keys to int values through boxed Integers in a HashMap.
 */
package com.garberex.dicom;

import java.util.HashMap;

class DDictMap {

    HashMap hashMap = new HashMap();

    void put (int key, int value) { hashMap.put(new Integer(key), new Integer(value)); }

    public int get (int key) { 
    	Integer i = (Integer) hashMap.get(new Integer(key));
    	// A missing key returns Integer.MAX_VALUE, so a stored MAX_VALUE looks the same as an
    	// absent key.
    	return i!=null ? i.intValue() : Integer.MAX_VALUE;
    }

    public boolean containsKey (int key) { 
    	return hashMap.containsKey(new Integer(key)); 
    }
    
    public void clear() { hashMap.clear(); }

}
