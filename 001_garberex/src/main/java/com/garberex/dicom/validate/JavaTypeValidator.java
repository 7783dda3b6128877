/*
 * Decides whether a value's runtime class is one of the allowed classes or a subclass of one. Null
 * always passes, and the single-class form wraps its argument in a one-element array.
 */
package com.garberex.dicom.validate;

public class JavaTypeValidator {

    public boolean validateType(Object data, Class type) {
        return validateType(data, new Class[] { type });
    }

    public boolean validateType(Object data, Class[] types) {
        // accept null
        if (data == null) {
            return true;
        }
        // check if data's type is in the list
        Class type = data.getClass();
        for (int i = 0; i < types.length; i++) {
            if (types[i].isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

}
