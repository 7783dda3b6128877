/*
 * Writes debug messages to standard error, either as raw text or as a method name with a hex tag
 * and its dictionary description.
 */
package com.garberex.dicom;

public class Debug {

    public static int DEBUG = 0;

    public static void printMessage (String method, int g, int e) {

        // Print message
        System.err.println (	method + ": (" +
            DumpUtils.toHexString(g,4) +	"," +
            DumpUtils.toHexString(e,4) +	")  " +
            DDict.getDescription(DDict.lookupDDict(g,e))  + ".");
    }

    public static void printMessage (String msg) {

        System.err.println (msg);
    }

}
