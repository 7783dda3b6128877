package com.garberex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Enumeration;

/**
 * Prints the data elements of a Dicom object as indented, human readable text.
 */
public class DumpUtils {
    
    private int totalWidth;
    private int maxValueLength;
    private int indentWidth;
    private boolean dumpFileMeta;
    private boolean insertHtmlBreak;
    private PrintWriter out;

    /**
     * Creates a DumpUtils instance with a description column of 35, values of at most 60
     * characters and an indent of 6 per sequence level.
     * 
     * @param dumpFileMeta <code>true</code> if the File Meta Information is dumped too.
     * @param insertHtmlBreak <code>true</code> if each line ends with an HTML line break.
     */
    public DumpUtils(boolean dumpFileMeta, boolean insertHtmlBreak) {
        this(35, 60, 6, dumpFileMeta);
        this.insertHtmlBreak = insertHtmlBreak;
    }
    
    /**
     * Creates a DumpUtils instance.
     * 
     * @param totalWidth
     *            the width of the description column at nesting depth 0; it is reduced by
     *            defaultTabStop for each nesting level.
     * @param maxValueLength
     *            the maximum length of the printed value string. Longer values are truncated
     *            and end with "...".
     * @param defaultTabStop
     *            the number of spaces the output indents for each level of the sequence
     *            hierarchy.
     * @param dumpFileMeta <code>true</code> if the File Meta Information of the Dicom object
     *            should be dumped too. If <code>false</code>, only the data elements of the
     *            Dicom object itself are dumped.
     */
    public DumpUtils(int totalWidth, int maxValueLength, int defaultTabStop, boolean dumpFileMeta) {
        this.totalWidth = totalWidth;
        this.maxValueLength = maxValueLength;
        this.dumpFileMeta = dumpFileMeta;
        this.indentWidth = defaultTabStop;
    }

    /**
     * Returns a formatted String representation of a single value of the given VR type, null if
     * the value is null or the type is not handled, or "Not printable" if the result contains
     * control characters.
     */
    private static String formatValue(Object value, int vrType) {
        String stringvalue = "";
        if (value == null)
            return null;
          // A null return means the VR type is not handled; printElementValues then prints nothing
          // for that value but keeps its separator.
          switch (vrType) {
          case 0:
              stringvalue = new String((byte[]) value);
              break;
          case 1:
              stringvalue = Long.toString(((Long) value).longValue());
              break;
          case 2:
              stringvalue = (String) value;
              stringvalue = stringvalue.trim();
              break;
 
          case 3:
              stringvalue = ((Integer) value).toString();
              break;
          case 4:
              stringvalue = (String) value;
              stringvalue = stringvalue.trim();
              break;
          case 5: // tag value: printed as (gggg,eeee)
              // The group is in the high 16 bits and the element in the low 16: 0x00100020 prints
              // as (0010,0020).
              int tag = ((Integer) value).intValue();
              int rightword = tag & 0xFFFF;
              int leftword = tag >>> 16;
              stringvalue = "(" + toHexString(leftword, 4) + "," + toHexString(rightword, 4) + ")";
              break;
          case 9:
              stringvalue = (String) value;
              stringvalue = stringvalue.trim();
              break;
          case 11:
              if (value instanceof DDate)
                  stringvalue = ((DDate) value).toDICOMString();
              else
                  stringvalue = ((DDateRange) value).toDICOMString();
              break;
          case 12:
              stringvalue = (String) value;
              stringvalue = stringvalue.trim();
              break;
          case 13:
              stringvalue = value.toString();
              break;
          case 6:
          case 7:
          case 32:
          case 33:
              stringvalue = value.toString();
              break;
          case 14:
              stringvalue = value instanceof Person ? ((Person) value).toDICOMString() : new String((byte[]) value);
              break;
          case 20:
              stringvalue = ((Double) value).toString();
              break;
          case 17:
              stringvalue = (String) value;
              stringvalue = stringvalue.trim();
              break;
          case 28:
              stringvalue = (String) value;
              stringvalue = stringvalue.trim();
              break;
          case 18:
              stringvalue = value.toString();
              break;
          case 26:
              stringvalue = value.toString();
              break;
          case 15:
              stringvalue = ((Integer) value).toString();
              break;
          case 16:
              stringvalue = value.toString();
              break;
          case 19:
              stringvalue = ((Long) value).toString();
              break;
          case 21:
              stringvalue = ((Integer) value).toString();
              break;
          case 22:
          case 24:
          case 30:
          case 8: // byte values: at most 12 bytes printed as hex
              stringvalue = "";
              // Each byte becomes two hex digits, separated by backslashes: bytes 0x01 and 0x0A
              // give 01\0a.
              int count = ((byte[]) value).length;
              if (count > 12) {
                  count = 12;
              }
              for (int i = 0; i < count; i++) {
                  if (i != count - 1)
                      stringvalue += toHexString(((byte[]) value)[i] & 0xFF, 2) + "\\";
                  else
                      stringvalue += toHexString(((byte[]) value)[i] & 0xFF, 2);
              }
              if (((byte[]) value).length > 12) {
                  stringvalue += "...";
              }
              break;
          case 27:
              stringvalue = value.toString();
              break;
          case 23:
              stringvalue = ((Short) value).toString();
              break;
          case 29: // float values: at most 2 printed
              stringvalue = "";
              // Values 1.0f, 2.5f and 3.0f print as 1.0;2.5;... and two or fewer values get no
              // ellipsis.
              int len = ((float[]) value).length;
              if (len > 2) {
                  len = 2;
              }
              for (int i = 0; i < len; i++) {
                  if (i != len - 1)
                      stringvalue += ((float[]) value)[i] + ";";
                  else
                      stringvalue += ((float[]) value)[i];
              }
              if (((float[]) value).length > 2) {
                  stringvalue += ";...";
              }
              break;
          case 31: // double values: at most 2 printed, as by ConvertUtils
              stringvalue = ConvertUtils.objectToString(value, vrType, null, true);
              break;
          default:
              return null;
          }
          
          // Only characters 1 to 31 make a value "Not printable"; NUL and characters above '~'
          // pass.
          boolean printable = true;
          for (int i = 0; i < stringvalue.length(); i++) {
              if (' ' > stringvalue.charAt(i) && (stringvalue.charAt(i)) <= '~' && (stringvalue.charAt(i) != 0x0)) {
                  printable = false;
                  i = stringvalue.length();
              }
          }
          if (printable)
              return stringvalue;
          else
              return "Not printable";
      }

//     ******************************* METHODS TO SET THE FORMAT ******************************

    /**
     * Returns the String, truncated if it's longer then <code>length</code>
     * or padded with spaces if it's shorter to make it <code>length</code> wide. If the
     * String has the right length then it is untouched.
     */
    private static String padRight(String s, int length) {
        
        // Cuts without an ellipsis, unlike fitToWidth: padRight("OB", 5) gives "OB" followed by
        // three spaces.
        if(s.length() > length)
            return s.substring(0,length); // truncate the String
        else{
            String result = s;
            for(int i = 0; i < length-s.length(); i++)
                result = result+" ";
            return result;
        }
    }

    /**
     * Truncates the String and replaces the last 3 characters with "...". Makes sure that the String has
     * max length if truncation is performed. 
     * @param s The String that is truncated.
     * @param length The number of characters that the String should have.
     * @return The truncated String with max the given length. */
    private static String truncateWithEllipsis(String s, int length){
        // length must be at least 3 or substring throws. truncateWithEllipsis("PatientName", 8)
        // gives "Patie...", exactly 8 characters; strings shorter than 4 become just "...".
        if (s.length() < 4) {
            return "...";
        } else
            return s.substring(0,length-3)+"...";
    }

    /**
     * Returns this String, truncated if it's longer then <code>length</code> padded with
     * spaces if it's shorter to make it <code>length</code> wide. It also truncates the last
     * 3 characters of a too long String and replaces them with "..."
     */
    private static String fitToWidth(String s, int length) {
      // A too long string still fills exactly length characters, so the columns after it stay
      // aligned.
      if (s.length() > length) {
          return truncateWithEllipsis(s, length);
      }
      else {
          StringBuffer stringbuffer = new StringBuffer(s);
          for (int i = 0; i < length - s.length(); i++)
              stringbuffer.append(" ");
          return stringbuffer.toString();
      }
    }
    
    /**
     * Returns a hexadecimal String representation of the given <code>Value</code>, which is
     * padded with leading zeros so that the result string has <code>count</code> digits. If the
     * hexadecimal number is wider than <code>count</code> digits, only its first <code>count</code>
     * digits are kept.
     * 
     * @param Value the integer to be returned as a hex String
     * @param count number of digits of the resulting string
     * @return A hexstring representation of <code>Value</code>, padded with zeroes.
     *         E.g with <code>count</code> = 4, 0x123 is returned as "0123", and 0x23456 is returned as "2345".
     */
    public static String toHexString(int Value, int count) {
        String String_leadingzeroes = "";
        // Integer.toHexString gives lowercase digits, and for a negative Value eight digits of its
        // two's complement, before the cut to count digits.
        String String_unpaddedhexvalue = Integer.toHexString(Value);
        if (count < String_unpaddedhexvalue.length()) {
            String_unpaddedhexvalue = String_unpaddedhexvalue.substring(0, count);
        }

        for (int i = 0; i < count - String_unpaddedhexvalue.length(); i++)
            String_leadingzeroes = String_leadingzeroes + "0";
        return String_leadingzeroes + String_unpaddedhexvalue;
    }

    /**
     * Returns the tag as "(gggg,eeee)".
     */
    public static String tagString(int group, int element) {
        return "(" + toHexString(group, 4) + "," + toHexString(element, 4) + ")";
    }

    /**
     * Returns the tag and dictionary description of the given group and element.
     */
    public static String tagDescriptionString(int myGroup, int myElement) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(toHexString(myGroup, 4));
        sb.append(",");
        sb.append(toHexString(myElement, 4));
        sb.append(") ");
        sb.append(DDict.getDescription(DDict.lookupDDict(myGroup, myElement)));
        return sb.toString();
    }

    /**
     * Dumps the content of the specified dicomObject to the specified OutputStream.
     */
    public void dump(DicomObject dicomObject, OutputStream out) throws IOException {
        // Autoflush is on, so each println reaches the stream at once. File meta information, when
        // requested and present, is dumped first; both parts start at depth 0.
        this.out = new PrintWriter(out, true);
        if (dumpFileMeta) {
            DicomObject fileMetaInfo = dicomObject.getFileMetaInformation();
            if (fileMetaInfo != null) {
                dumpObject(fileMetaInfo, out, 0);
            }
        }
        dumpObject(dicomObject, out, 0);
        this.out.flush();
    }

    /**
     * Appends the dump of the specified dicomObject to the specified StringBuffer.
     */
    public void dump(DicomObject dicomObject, StringBuffer sb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dump(dicomObject, bytes);
        sb.append(bytes.toString());
    }

    private void println(String line) {
        out.println(insertHtmlBreak ? line + "<br>" : line);
    }

    /**
     * Dumps the contents of all the data elements of the dicomObject.
     * 
     * @param dicomObject the dicomObject whose contents should be dumped
     * @param out the OutputStream the dump is written to
     * @param depth the nesting indentation depth
     * @throws IOException if the write to out fails
     */
    private void dumpObject(DicomObject dicomObject, OutputStream out, int depth) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        Enumeration elements = dicomObject.enumerateVRs(false, TransferSyntax.ImplicitVRLittleEndian, true);
        while (elements.hasMoreElements()) {
            DataElement el = (DataElement) elements.nextElement();
            if (el.dcm_type == 10) { // sequence: dump each of its items one level deeper
                printSequenceStart(el, depth);
                // A null item prints nothing, but the backslash line between items is still
                // written, so item positions stay visible.
                for (int i = 0; i < el.val.size(); i++) {
                    DicomObject item = (DicomObject) el.val.get(i);
                    if (item != null)
                        dumpObject(item, out, depth + 1);
                    if (i != (el.val.size() - 1))
                        printValueSeparator(depth + 1);
                }
                printSequenceEnd(depth);                
            }
            else {  // not a sequence
                printElementValues(el, depth);
            }
        }
    }

    /**
     * Prints an indented backslash that separates two sequence items.
     * 
     * @param depth The nesting of the sequence items.
     */    
    private void printValueSeparator(int depth) {
        StringBuffer separatorString = new StringBuffer("");
        appendIndent(separatorString, depth);
        separatorString.append("\\");
        println(separatorString.toString());
    }

    /**
     * Prints the line to indent and print a sequence start.
     * 
     * @param depth The nesting of the sequence.
     * @param curel The data element that is a sequence start.
     */
    private void printSequenceStart(DataElement curel, int depth) {
        // The tag line and the opening bracket sit at the sequence's own depth; its items follow
        // one level deeper.
        StringBuffer startsString = new StringBuffer("");
        appendIndent(startsString, depth);
        appendTagInfo(startsString, curel, depth);
        println(startsString.toString());
        StringBuffer bracketString = new StringBuffer("");
        appendIndent(bracketString, depth);
        bracketString.append("[");
        println(bracketString.toString());
    }

    /**
     * Prints the line to indent and print a sequence end. Just prints a closing square bracket.
     * 
     * @param depth The nesting of the sequence.
     */    
    private void printSequenceEnd(int depth) {
        StringBuffer bracketString2 = new StringBuffer("");
        appendIndent(bracketString2, depth);
        bracketString2.append("]");
        println(bracketString2.toString());
    }

    /**
     * Prints the brackets and content of the value of this data element.
     * 
     * @param curel The data element whose values have to be printed.
     * @throws IOException If the write to out fails
     */
    private void printElementValues(DataElement curel, int depth) throws IOException {
        StringBuffer sb = new StringBuffer("");
        appendIndent(sb, depth);
        appendTagInfo(sb, curel, depth);
        sb.append("[");

        StringBuffer valuestring = new StringBuffer("");        
        Object startObject = null;
        // Values are joined with backslashes before the joined string is cut, so later values are
        // the ones lost. Values a, unhandled, c give a\\c.
        for (int i = 0; i < curel.val.size(); i++) {
            String formattedValue = formatValue(curel.getValue(i), curel.dcm_type);
            if(formattedValue != null)
                valuestring.append(formattedValue);
            if (i != curel.val.size() - 1)
                valuestring.append("\\");
        }
        if (valuestring != null) {
            // maxValueLength must be at least 3 here, since truncateWithEllipsis cuts at
            // maxValueLength - 3.
            if (valuestring.length() > maxValueLength) {
                sb.append(truncateWithEllipsis(valuestring.toString(), maxValueLength));
            }
            else
                sb.append(valuestring);
        }
        sb.append("]");
        println(sb.toString());
    }

    /**
     * Appends an indent = depth * indentWidth to the StringBuffer sb.
     * 
     * @param indentBuffer The StringBuffer to which the indentation has to be appended
     * @param depth The nesting depth of the indentation
     */
    private void appendIndent(StringBuffer indentBuffer, int depth) {
        int nrSpaces = depth * indentWidth;
        for(int i = 0; i < nrSpaces; i++)
            indentBuffer.append(" ");
    }

    /**
     * Appends the tag, description, VR type, value length and value count of a data element.
     * 
     * @param tagBuffer The StringBuffer to which the information is appended
     * @param depth The nesting depth, which narrows the description column
     * @param curel The DataElement whose information is appended.
     */
    private void appendTagInfo(StringBuffer tagBuffer, DataElement curel, int depth) {
        tagBuffer.append("(");
        tagBuffer.append(toHexString(curel.group, 4));
        tagBuffer.append(",");
        tagBuffer.append(toHexString(curel.element, 4));
        tagBuffer.append(")");
        tagBuffer.append(" ");
        String stringDescription = DDict.getDescription(DDict.lookupDDict(curel.group, curel.element));
        // A tag unknown to the dictionary in an odd group is shown as proprietary instead of
        // "Undefined".
        if(stringDescription.equals("Undefined") && curel.group%2 == 1)
            stringDescription = "Proprietary Tag";
        // The description narrows by indentWidth per level while the indent grows by the same
        // amount, so the following columns line up across depths until the floor of 3 is reached.
        // That floor keeps truncateWithEllipsis valid. totalWidth 40, indentWidth 2, depth 3 gives
        // 34.
        tagBuffer.append(fitToWidth(stringDescription, Math.max(totalWidth - indentWidth * depth, 3)));
        tagBuffer.append(" ");
        // VR name, value length and value count are padded or cut to 5, 10 and 8 characters;
        // longer text is cut without an ellipsis.
        tagBuffer.append(padRight(DDict.getTypeName(curel.dcm_type), 5)); // Adjust space for width of VRType names
        tagBuffer.append(" ");
        tagBuffer.append("# ");
        tagBuffer.append(padRight(Long.toString(curel.dataLen), 10));// Adjust space for length of value length
        tagBuffer.append(" ");        
        tagBuffer.append(padRight(Integer.toString(curel.val.size()), 8));
        tagBuffer.append(" ");
    }
}
