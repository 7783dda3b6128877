/*
 * Checks whether a value's runtime class is one of the given classes or a subclass of one, and
 * treats null as a match. DicomDataValidator calls it before every check that depends on the value
 * itself.
 */
package com.garberex.dicom.validate;

public class JavaTypeValidator {

    public boolean validateType(Object value, Class type) {
        return validateType(value, new Class[] { type });
    }

    public boolean validateType(Object value, Class[] possibleTypes) {
        if (value == null) {
            return true;
        }
        Class valueType = value.getClass();
        for (int i = 0; i < possibleTypes.length; i++) {
            Class possibleType = possibleTypes[i];
            if (possibleType.isAssignableFrom(valueType)) {
                return true;
            }
        }
        return false;
    }

}
