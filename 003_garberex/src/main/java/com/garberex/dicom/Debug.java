/*
 * Writes diagnostic messages to standard error, optionally followed by a tag in hex and its
 * dictionary description.
 */
package com.garberex.dicom;

public class Debug
 {
  public static int DEBUG = 0;

  public static void printMessage(String s)
   {
    System.err.println(s);
   }

  public static void printMessage(String message, int group, int element)
   {
    // The dictionary tag for group and element supplies the description.
    int tag = DDict.lookupDDict(group,element);
    String desc = DDict.getDescription(tag);
    System.err.println(message + ": (" + DumpUtils.toHexString(group,4) +
          "," + DumpUtils.toHexString(element,4) + ")  " +
          desc + ".");
   }

 }
