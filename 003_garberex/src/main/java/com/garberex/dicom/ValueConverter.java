package com.garberex.dicom;

import java.nio.ByteBuffer;

/**
 * Conversions between DICOM value types and Java objects.
 */
class ValueConverter {

    /**
     * convert a stored value of the given type to the Java object handed out to the user
     */
    static Object toJavaValue(Object value, int vrType) {
        // These types are stored as ByteBuffers. The bytes are decoded with the platform default
        // charset and the surrounding padding is trimmed from the returned text only, so the
        // stored buffer keeps its padding.
        switch(vrType) {
            case 6 : 
            case 7 : 
            case 13 : 
            case 18 : 
            case 27 : 
                return new String(((ByteBuffer) value).array()).trim();
            case 14 : // Person, or the raw bytes if so configured
                  // The setting is read on every call, so changing it also changes what
                  // already-stored values return. The Person is built from the untrimmed text.
                  if (Jdt.isPNAsByteArray())
                      return ((ByteBuffer) value).array();
                  else
                      return new Person(new String(((ByteBuffer) value).array()));
            // Every other type is stored in the form handed to the user, so the same object is
            // returned.
            default : return value;
        }
    }

    /**
     * parse a String for a given Type, The String will be converted to a Object
     *
     * @param  s The input String
     * @param  vrType  The value representation type
     * @return An object of correct type for the given Type
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseString(String s, int vrType) throws DicomException {
        // A null s throws NullPointerException here. Trimming first means an all-space string
        // counts as empty, so the numeric cases below return null for it instead of failing.
        s = s.trim();
        
        switch (vrType) {
            
            case 0:
            case 8:
            case 22:
            case 24:
                return s.getBytes();
            case 1:
            case 19:
                // Text that is not a number throws NumberFormatException, not DicomException, here
                // and in the other numeric cases below. Callers must expect both.
                return s.equals("")  ? null : new Long(s);
            case 2:
            case 4:
            case 9:
            case 12:
            case 28:
                return s;
            case 3:
            case 21:
                return s.equals("")  ? null : new Integer(s);
            case 6:
            case 7:
            case 13:
            case 14:
            case 18:
            case 27:
                // These types are stored as a ByteBuffer over the default-charset bytes, the form
                // that toJavaValue and toText read back.
                return ByteBuffer.wrap(s.getBytes());
            case 11:
                // An empty string is passed on to DDate rather than mapped to null.
                return new DDate(s);
            case 15:
                return s.equals("")  ? null : new Integer(s);
            case 16:
                // This must agree with how the value is later read. With the setting on, the
                // stored value is a String; otherwise it is a Float, and the length code casts
                // accordingly.
                if (Jdt.isDSAsString())
                    return s;
                else
                    return s.equals("") ? null : new Float(s);
            case 17:
                // The check runs after trimming. Only the empty value or exactly four characters
                // pass, so "12" is rejected.
                if (s.length() == 0 || s.length() == 4)
                    return s;
                else
                    throw new DicomException("Type AS has to have 4 bytes fixed.");
            case 20:
                return s.equals("") ? null : new Double(s); 
            case 23:
                 // A number outside the short range, such as "40000", throws
                 // NumberFormatException.
                 return s.equals("")  ? null : new Short(s);
            case 26:
                return s.equals("") ? null : new Float(s);
            default :
                throw new DicomException("String used for type: " + DDict.getTypeName(vrType));

        }
    }

    /**
     * The array itself is stored, not a copy, so later changes by the caller show in the value.
     * Type 14 is wrapped to match the ByteBuffer form that parseString gives it.
     */
    static Object parseBytes(byte[] values, int vrType) throws DicomException {
        switch (vrType) {
            case 0:
            case 8:
            case 22:
            case 24:
                return values;
            case 14 : 
                return ByteBuffer.wrap(values);
            default:
                throw new DicomException("byte[] used for type: " +  DDict.getTypeName(vrType));
        }
    }

    /**
     *
     * parse an Integer for a given Type, This object will be converted to a Short or a Long
     *
     * @param i The Integer to be parsed
	 * @param vrType the type of the Integer
     * @return An object of a specific type
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseInteger(Integer i, int vrType) throws DicomException {
    	// A null passes through as null before the type is checked, so it never raises
    	// DicomException.
    	if (i == null) return null; 
    	
    	switch (vrType) {
            case 1:
            case 19:
                    return(new Long(i.longValue()));
            case 3:
            case 5:
            case 15:
            case 21:
                    return(i);
            case 23 : 
                    // The cast keeps only the low 16 bits: 70000 becomes 4464.
                    return(new Short((short) i.intValue()));
            default:
                throw new DicomException("Integer used for type: " +DDict.getTypeName(vrType));
    }
    }


    /**
     *
     * parse a Float for a given Type, This object will be converted to a Double
     *
     * @param f The Float to be parsed
     * @param vrType The value representation type
     * @return a Float or a Double depending on the vrType
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseFloat(Float f, int vrType) throws DicomException {
    	if (f == null) return null;
    	switch (vrType) {
    		case 16:
                case 26: 
                    return(f);
                case 20 : 
                    return(new Double(f.doubleValue()));
                default:
                    throw new DicomException("Float used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /**
     *
     * parse a Double for a given Type, This object will be converted to a Float
     *
     * @param d The Double to be parsed
     * @param vrType The value representation type
     * @return a Double or a Float depending on the vrType
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseDouble(Double d, int vrType) throws DicomException {
    	if (d == null) return null;
    	switch (vrType) {
    		case 16:
                case 26: 
                    // Narrowing to float can lose precision. Values beyond the float range become
                    // infinity.
                    return(new Float(d.floatValue()));
                case 20 : 
                    return(d);
                default:
                    throw new DicomException("Double used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /**
     *
     * parse a Person for a given Type, This object will be converted to a String as defined in the DICOM Standard.
     *
     * @param p The Person to be parsed
     * @param vrType The value representation type
     * @return a ByteBuffer holding the DICOM string of the Person
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parsePerson(Person p, int vrType) throws DicomException {
    	// Unlike the number parsers there is no null check, so a null Person throws
    	// NullPointerException.
    	switch (vrType) {
                case 14 : 
                   return(ByteBuffer.wrap(p.toDICOMString().getBytes()));
                default:
                   throw new DicomException("Person used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /**
     *
     * parse a DDate for a given Type, the DDate is returned unchanged.
     *
     * @param d The DDate to be parsed
     * @param vrType The value representation type
     * @return the DDate
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseDate(DDate d, int vrType) throws DicomException {
    	switch (vrType) {
                case 11 : 
                   return(d);
                default:
                   throw new DicomException("DDate used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /**
     *
     * parse a DDateRange for a given Type, the DDateRange is returned unchanged.
     *
     * @param r The DDateRange to be parsed
     * @param vrType The value representation type
     * @return the DDateRange
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseDateRange(DDateRange r, int vrType) throws DicomException {
    	switch (vrType) {
                case 11 : 
                   return(r);
                default:
                   throw new DicomException("DDateRange used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /**
     *
     * parse a Short for a given Type
     *
     * @param s The Short to be parsed
     * @return the Short
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseShort(Short s, int vrType) throws DicomException {
    	switch(vrType) {
            case 23 :
                    return(s);
            default:
                  throw new DicomException("Short used for type: " +
                                            DDict.getTypeName(vrType));
    	}
    }


    /**
     *
     * parse a Long for a given Type
     *
     * @param l The Long to be parsed
     * @return the Long
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseLong(Long l, int vrType) throws DicomException {
    	switch(vrType) {
            case 1 :   
                    return(l);
            case 19 : 
                    return(l);
            default:
                  throw new DicomException("Long used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /**
     *
     * parse int[2] (group, element) for a given Type into one Integer
     * @param i The int[] to be parsed
     * @return an Integer holding both values
     * @exception DicomException if the Type and the Object do not match
     */
    static Object parseIntPair(int[] i, int vrType) throws DicomException {
    	if (i == null) return null;
    	if (i.length != 2) {
    		throw new DicomException("Only int[2] can be parsed");
    	}
    	switch(vrType){
            case 5 :
                    // The group goes into the high 16 bits and the element into the low 16 bits:
                    // {0x0010, 0x0020} becomes 0x00100020. toText splits it back.
                    return(new Integer((i[0] << 16) + i[1]) );
            default:
                  throw new DicomException("2 ints used for type: " +
                                             DDict.getTypeName(vrType));
       }
    }


    /** Method for internal use only.
     */
    static Object parseFloatArray(float[] f, int vrType) throws DicomException {
    	if (f == null) return null;
    	switch(vrType){
            case 29 :
                    break;
            default:
                throw new DicomException("float array used for type: " +  DDict.getTypeName(vrType));
        }
        // The array is stored as given, not copied.
        return(f);
    }

    /**
     * parse a DicomObject for a given Type, only sequences accept one
     */
    static Object parseObject(DicomObject object, int vrType) throws DicomException {
    	if (vrType == 10) {
                return(object);
    	}
    	else 
            throw new DicomException("DicomObject used for type: " +
                                             DDict.getTypeName(vrType));
    }




    /**
     *
     * convert an Object, supposed to be a basic java object belonging to a DICOM type, to a String value
     *
     * @param value The value of the Object, form a basic java type
     * @param vrType The vrType, to be used to determine what kind of value is represented by the Object
     * @return the String representation if the vrType is one of the DICOM types, null otherwise
     */
    static String toText(Object value, int vrType) {
    	String s = "";
    	// Null is returned both for a null value and for a type not listed below.
    	if (value == null) return(null);
    	switch(vrType) {
            case 0: 
                s = new String((byte[])value);
                break; 
            case 1:
            case 19:
                s = ((Long)value).toString();
                break;
            case 2:
            case 4:
            case 9:
            case 12:
            case 17:
            case 28:
                s = ((String)value).trim();
                break; 
            case 3:
            case 15:
            case 21:
                s = ((Integer)value).toString();
                break;
            case 5: 
                // This reverses the packing of parseIntPair: 0x00100020 gives upper 0x0010 and
                // lower 0x0020.
                int upper = ((Integer)value).intValue() >> 16;
                int lower = ((Integer)value).intValue() & 0xFFFF;
                s = "(" + DumpUtils.toHexString(upper, 4) + "," + 
                           DumpUtils.toHexString(lower, 4) + ")";
                break; 
            case 6:
            case 7:
            case 13:
            case 18:
            case 27:
                s = (new String(((ByteBuffer)value).array())).trim();
                break;
            case 8:
            case 22:
            case 24:
                // At most 12 bytes are shown, as hex separated by backslashes. "..." is added
                // only when the array holds more than 12 bytes.
                s = "";
                int length = ((byte[])value).length;
                if (length > 12){
                    length = 12;
                }
                for (int i = 0; i<length; i++){
                    if (i != length - 1) {
                        s = s + DumpUtils.toHexString(((byte[])value)[i], 2) + "\\";   
                    }
                    else {
                        s = s + DumpUtils.toHexString(((byte[])value)[i], 2);
                    }
                }
                if (((byte[])value).length > 12)
                    s = s + "...";
                break;
            case 11: 
                // Type 11 holds either a DDate or a DDateRange. A failed cast selects the range
                // form.
                try {
                    s = ((DDate)value).toDICOMString();
                }
                catch (java.lang.ClassCastException e) {
                    s = ((DDateRange)value).toDICOMString();
                }
                break;
            case 14: 
                // Here the Person text uses '^' as the separator.
                s = (new Person(new String(((ByteBuffer)value).array()))).toDICOMString('^');
                break; 
            case 16: 
            case 26: 
                s = value.toString();
                break;
            case 20: 
                    s = ((Double)value).toString();
                    break;
            case 23:
                s = ((Short)value).toString();
                break;
            default : return null;
    	}
      return(s);
    }

    static int toInt(Object value, int vrType) throws DicomException {
    	// A null value returns Integer.MAX_VALUE instead of throwing, so callers must read that
    	// value as "absent".
    	if (value == null)  return(Integer.MAX_VALUE);
    	switch(vrType) {
    		case 1:
    		case 19:
                    // The Long is narrowed to its low 32 bits: 4294967297 becomes 1.
                    return ((Long)value).intValue();
                case 3:
                case 5:
                case 15:
                case 21:
                    return ((Integer)value).intValue();
                case 23 : 
                    return ((Short)value).intValue();
                default: 
                    throw new DicomException("unable to convert " + DDict.getTypeName(vrType) + 
                                             " to int");
        }
    }
}
