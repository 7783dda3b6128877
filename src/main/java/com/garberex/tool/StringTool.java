package com.garberex.tool;

/**
 * Various helper methods for Strings.
 */
public class StringTool {
    /**
     * Return a string of len characters. If str is at least len characters long, it is cut off
     * and "..." is added. If it is shorter, enough spaces are added to make len characters total.
     */
    public static String fstr( String str, int len ) {
        String r = str;
        // A string of exactly len characters is also cut, e.g. fstr("abc", 3) gives "...". For len
        // below 3 the result is still "...", so it is longer than len.
        if( str.length() >= len ) {
            r = str.substring( 0, Math.max( 0, len-3 ) ) + "...";        
        }
        else {
            // Pads with spaces, e.g. fstr("ab", 4) gives "ab  ".
            for( int i=0; i<len-str.length(); i++ ) {
                r = r+" ";
            }
        }
        return r;
    }

    /**
     * Copy inbuf to a new byte[], but leave out any zeros at the beginning or the end of inbuf.
     * <p>
     * A sample run:<br>
     * <table>
     * <tr><td>inbuf:</td><td align="right">0 0 0 0 0 127 0 10 0 0 0 0 0</td></tr>
     * <tr><td>outbuf:</td><td align="right">127 0 10</td></tr>
     * </table>
     * </p>
     *
     * @param inbuf The byte[] to be trimmed.
     * @return A new byte[], with leading/trailing zeros eliminated.
     */ 
    public static byte[] trimZeros( byte[] inbuf ) {
        int startIndex = 0;
        int endIndex = inbuf.length; /* exclusive */
        // Trailing zeros are trimmed first, so the leading scan stops at endIndex. For the sample
        // input, endIndex becomes 8 and startIndex 5, giving 3 bytes.
        for( int i=inbuf.length-1; i>=0 && inbuf[i]==0; i-- ) {
            endIndex--;
        }
        for( int i=0; i<endIndex && inbuf[i]==0; i++ ) {
            startIndex++;
        }

        // An all-zero or empty input leaves both indices at 0 and yields an empty array.
        byte[] outbuf = new byte[endIndex-startIndex];
        System.arraycopy( inbuf, startIndex, outbuf, 0, endIndex-startIndex );
        return outbuf;
    }
}

// StringTool
