/*
 * Checked exception type that adds no message or data of its own.
 */
package com.garberex.dicom.scu;

public class StoreContinueVetoException extends Exception
{
}
