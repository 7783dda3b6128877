/*
 * Converts strings to Double, returning null for null input.
 */
package com.garberex.dicom.data;

public class DataTools {

	public static Double toDouble(String input)
	{
		if(input == null)
		{
			return null;
		}
		return Double.valueOf(input);
		
	}
}
