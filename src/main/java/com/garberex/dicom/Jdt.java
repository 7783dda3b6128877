package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharsetCoder;
import com.garberex.log.DefaultJdtLoggerFactory;
import com.garberex.log.JdtLoggerFactory;

import java.util.Date;

/**
 * This class is used to get the version of JDT and which global switches are
 * set. The version of JDT is <i>JDT <i>MAJOR.MINOR</i></i>. When you ask
 * for the version this is the string <i>JDT <i>MAJOR.MINOR</i></i> is
 * returned.
 * <P>
 * The JDT global switches are used to change the behaviour of JDT in some
 * cases. When a JDT global switch is changed it is used and therefor changes
 * the behaviour of JDT in that particular case.
 * <P>
 * The switches can also be set with system properties from the
 * command line.
 * <P>
 * 
 * <I>Switches that can be changed with system properties:</I><br>
 * <TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 >
 * <TR VALIGN=top><TH ALIGN=RIGHT>
 * <I>name of global switch</I>
 * </TH><TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp</TD><TH>
 * <I>name of system property</I> (value)
 * </TH><TD>&nbsp;&nbsp;&nbsp;</TD><TH>
 * <I>default value</I>
 * </TH></TR>
 * <TR VALIGN=top><TD>
 * DSasString
 * </TD><TD></TD><TD>
 * jdt.types.dsstring (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * FixDA
 * </TD><TD></TD><TD>
 * jdt.types.fixda (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * NoSeqDelim
 * </TD><TD></TD><TD>
 * jdt.types.noseqdelim (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * KeepPN
 * </TD><TD></TD><TD>
 * jdt.types.keeppn (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * LookupDDict
 * </TD><TD></TD><TD>
 * jdt.types.lookupddict (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * ReadFileMetaImplicit
 * </TD><TD></TD><TD>
 * jdt.types.readfilemetaimplicit (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * PNAsByteArray
 * </TD><TD></TD><TD>
 * jdt.types.pnasbytearray (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * WriteDefaultUndefLenSequences
 * </TD><TD></TD><TD>
 * jdt.io.undeflengthseq (<b>true</b>|false)
 * </TD><TD></TD><TD>
 * <b>true</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * WriteDefaultGroupLengths
 * </TD><TD></TD><TD>
 * jdt.io.grouplengths (<b>true</b>|false)
 * </TD><TD></TD><TD>
 * <b>true</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * ReadIncompleteTag
 * </TD><TD></TD><TD>
 * jdt.io.readincompletetag (true|<b>false</b>)
 * </TD><TD></TD><TD>
 * <b>false</b>
 * </TD></TR>
 * <TR VALIGN=top><TD>
 * MaxDataElementLength
 * </TD><TD></TD><TD>
 * jdt.io.maxdataelementlength (number of bytes)
 * </TD><TD></TD><TD>
 * <b>2147483647</b>
 * </TD></TR>
 * </TABLE>
 * <P>
 * <I>Settings that can only be changed from the API:</I><br>
 * <UL>
 * <LI>Set the LoggerFactory for JDT.</LI>
 * </UL>
 * <P>
 * And:<br>
 * You can query for the JDT version using <code>getVersion</code>.<br>
 * And You can get the build number and the build time with
 * <code>getBuild</code> and <code>getBuildTime</code> respectively.
 * 
 * @see com.garberex.log.JdtLoggerFactory
 */
public final class Jdt {
	/**
	 * Replaced by setJdtLoggerFactory. The static block installs a default.
	 */
	private static JdtLoggerFactory loggerFactory;

	/**
	 * All four version fields are read from Version once, at class load.
	 */
	public static final String MAJOR_VERSION = Version.getMajorVersion();
	public static final String MINOR_VERSION = Version.getMinorVersion();
	public static final int BUILD = Version.getVersionCode();
	public static final long BUILDTIME = Version.getLongCode();
	public static final String DEFAULT_IMPLEMENTATION_CLASS_UID = "1.2.826.0.1.3680043.2.60.0.1";
	/**
	 * Major, minor and build are joined without dots, e.g. major "1", minor "2" and build 345 give
	 * "jdt12_345".
	 */
	public static final String DEFAULT_IMPLEMENTATION_VERSION_NAME = "jdt"
			+ MAJOR_VERSION + MINOR_VERSION + "_" + BUILD;
	/**
	 * These switches are plain static fields shared by every user in the JVM. They are neither
	 * volatile nor synchronized, so a change made on one thread is not guaranteed to be seen by
	 * another.
	 */
	private static boolean dsAsString = false;
	private static boolean fixDA = false;
	private static boolean noSeqDelim = false;
	private static boolean keepPN = false;
	private static boolean lookupDDict = false;
	private static boolean readFileMetaImplicit = false;
	private static boolean pnAsByteArray = false;
	private static boolean writeDefaultUndefLenSequences = true;
	private static boolean writeDefaultGroupLengths = true;
	private static boolean readIncompleteTag = false;
	private static long maxDataElementLength = Integer.MAX_VALUE;
	/**
	 * The coder keeps no state, so one instance serves every caller.
	 */
	private static final DicomCharsetCoder charsetCoder = new DicomCharsetCoder();

	// to prevent creation of instances of this class
	private Jdt() {
	}

	static {
		// System properties are read only once, when the class loads. Setting a property later has
		// no effect, so use the setters instead. Only the value "true" in any letter case counts
		// as true. Any other value, such as "yes" or "1", gives false. That includes the two
		// switches whose default is true.
		dsAsString = System.getProperty("jdt.types.dsstring", "false")
				.equalsIgnoreCase("true");
		fixDA = System.getProperty("jdt.types.fixda", "false")
				.equalsIgnoreCase("true");
		noSeqDelim = System.getProperty("jdt.types.noseqdelim", "false")
				.equalsIgnoreCase("true");
		keepPN = System.getProperty("jdt.types.keeppn", "false")
				.equalsIgnoreCase("true");
		lookupDDict = System.getProperty("jdt.types.lookupddict", "false")
				.equalsIgnoreCase("true");
		readFileMetaImplicit = System.getProperty("jdt.types.readfilemetaimplicit",
				"false").equalsIgnoreCase("true");
		pnAsByteArray = System.getProperty("jdt.types.pnasbytearray", "false")
				.equalsIgnoreCase("true");
		writeDefaultUndefLenSequences = System.getProperty(
				"jdt.io.undeflengthseq", "true").equalsIgnoreCase("true");
		writeDefaultGroupLengths = System.getProperty("jdt.io.grouplengths",
				"true").equalsIgnoreCase("true");
		readIncompleteTag = System.getProperty("jdt.io.readincompletetag",
				"false").equalsIgnoreCase("true");
		// A value that is no number keeps the default.
		maxDataElementLength = Long.getLong("jdt.io.maxdataelementlength",
				maxDataElementLength).longValue();
		// The default logger factory is installed after the switches, so a factory set through the
		// API replaces it.
		loggerFactory = new DefaultJdtLoggerFactory();
	}

	/**
	 * Returns a String representing the version number of the JDT library.
	 * 
	 * @return A String in the format <i>JDT <i>MAJOR.MINOR</i></i>.
	 */
	public static String getVersion() {
		// E.g. major "1" and minor "2" give "JDT 1.2".
		StringBuffer sb = new StringBuffer();
		sb.append("JDT ").append(MAJOR_VERSION).append(".").append(MINOR_VERSION);
		return sb.toString();
	}

	/**
	 * @returns The build number.
	 */
	public static int getBuild() {
		return BUILD;
	}

	/**
	 * @returns The build time in milliseconds since January 1st 1970, GMT.
	 */
	public static long getBuildTime() {
		return BUILDTIME;
	}

	/**
	 * Returns the copyright and version information for JDT.
	 * 
	 * @return String contains copyright and version information
	 */
	public static String getAboutInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(getVersion()).append(" (c) 1999 - 2005 ").append(
				"Example Vendor (www.vendor.example)");
		return sb.toString();
	}

	/**
	 * Tells if the global switch <i>DSasString</i> is set. Default: false.
	 * 
	 * @return The global switch <i>DSasString</i> is set.
	 */
	public static boolean isDSAsString() {
		return dsAsString;
	}

	/**
	 * Sets whether the <i>DSasString</i> switch is set. Default: false.
	 * 
	 * @param dsasstring
	 *            Sets whether the <i>DSasString</i> switch is set.
	 */
	public static void setDSAsString(boolean dsasstring) {
		// Setters take effect for every later call anywhere in the JVM. There is no reset to the
		// property or default value.
		dsAsString = dsasstring;
	}

	/**
	 * Tells if the global switch <i>FixDA</i> is set. Default: false.
	 * 
	 * @return The global switch <i>FixDA</i> is set.
	 */
	public static boolean isFixDA() {
		return fixDA;
	}

	/**
	 * Sets whether the <i>FixDA</i> switch is set. Default: false.
	 * 
	 * @param fixda
	 *            Sets whether the <i>FixDA</i> switch is set.
	 */
	public static void setFixDA(boolean fixda) {
		fixDA = fixda;
	}

	/**
	 * Tells if the global switch <i>NoSeqDelim</i> is set. Default: false.
	 * 
	 * @return The global switch <i>NoSeqDelim</i> is set.
	 */
	public static boolean isNoSeqDelim() {
		return noSeqDelim;
	}

	/**
	 * Sets whether the <i>NoSeqDelim</i> switch is set. Default: false.
	 * 
	 * @param noseqdelim
	 *            Sets whether the <i>NoSeqDelim</i> switch is set.
	 */
	public static void setNoSeqDelim(boolean noseqdelim) {
		noSeqDelim = noseqdelim;
	}

	/**
	 * Tells if the global switch <i>KeepPN</i> is set. Default: false.
	 * 
	 * @return The global switch <i>KeepPN</i> is set.
	 */
	public static boolean isKeepPN() {
		return keepPN;
	}

	/**
	 * Sets whether the <i>KeepPN</i> switch is set. When this switch is set,
	 * a Person keeps its original PN value as a single string and writes it
	 * back unchanged. Default: false.
	 * 
	 * @param keeppn
	 *            Sets whether the <i>KeepPN</i> switch is set.
	 */
	public static void setKeepPN(boolean keeppn) {
		keepPN = keeppn;
	}

	/**
	 * Tells if the global switch <i>LookupDDict</i> is set. Default: false.
	 * 
	 * @return The global switch <i>LookupDDict</i> is set.
	 */
	public static boolean isLookupDDict() {
		return lookupDDict;
	}

	/**
	 * Sets whether the <i>LookupDDict</i> switch is set. Default: false.
	 * 
	 * @param lookupddict
	 *            Sets whether the <i>LookupDDict</i> switch is set.
	 */
	public static void setLookupDDict(boolean lookupddict) {
		lookupDDict = lookupddict;
	}

	/**
	 * Tells if the global switch <i>ReadFileMetaImplicit</i> is set. Default:
	 * false.
	 * 
	 * @return The global switch <i>ReadFileMetaImplicit</i> is set.
	 */
	public static boolean isReadFileMetaImplicit() {
		return readFileMetaImplicit;
	}

	/**
	 * Sets whether the <i>ReadFileMetaImplicit</i> switch is set. Default:
	 * false.
	 * 
	 * @param readfilemetaimplicit
	 *            Sets whether the <i>ReadFileMetaImplicit</i> switch is set.
	 */
	public static void setReadFileMetaImplicit(boolean readfilemetaimplicit) {
		readFileMetaImplicit = readfilemetaimplicit;
	}

	/**
	 * Tells if the global switch <i>PNAsByteArray</i> is set. Default: false.
	 * 
	 * @return The global switch <i>PNAsByteArray</i> is set.
	 */
	public static boolean isPNAsByteArray() {
		return pnAsByteArray;
	}

	/**
	 * Sets whether the <i>PNAsByteArray</i> switch is set. Default: false.
	 * 
	 * @param pnasbytearray
	 *            Sets whether the <i>PNAsByteArray</i> switch is set.
	 */
	public static void setPNAsByteArray(boolean pnasbytearray) {
		pnAsByteArray = pnasbytearray;
	}

	/**
	 * Tells if the global switch <i>WriteDefaultUndefLenSequences</i> is set.
	 * Default: true.
	 * 
	 * @return The global switch <i>WriteDefaultUndefLenSequences</i> is set.
	 */
	public static boolean isWriteDefaultUndefLenSequences() {
		return writeDefaultUndefLenSequences;
	}

	/**
	 * Sets whether the <i>WriteDefaultUndefLenSequences</i> switch is set.
	 * Default: true.
	 * 
	 * @param writedefaultundeflenseqs
	 *            Sets whether the <i>WriteDefaultUndefLenSequences</i> switch is
	 *            set.
	 */
	public static void setWriteDefaultUndefLenSequences(
			boolean writedefaultundeflenseqs) {
		writeDefaultUndefLenSequences = writedefaultundeflenseqs;
	}

	/**
	 * Tells if the global switch <i>WriteDefaultGroupLengths</i> is set.
	 * Default: true.
	 * 
	 * @return The global switch <i>WriteDefaultGroupLengths</i> is set.
	 */
	public static boolean isWriteDefaultGroupLengths() {
		return writeDefaultGroupLengths;
	}

	/**
	 * Sets whether the <i>WriteDefaultGroupLengths</i> switch is set.
	 * Default: true.
	 * 
	 * @param writedefaultgrouplengths
	 *            Sets whether the <i>WriteDefaultGroupLengths</i> switch is
	 *            set.
	 */
	public static void setWriteDefaultGroupLengths(boolean writedefaultgrouplengths) {
		writeDefaultGroupLengths = writedefaultgrouplengths;
	}

	/**
	 * Tells if the global switch <i>ReadIncompleteTag</i> is set: a value cut
	 * short by the end of the stream is kept as far as it was read instead of
	 * ending the read with an EOFException. Default: false.
	 * 
	 * @return The global switch <i>ReadIncompleteTag</i> is set.
	 */
	public static boolean isReadIncompleteTag() {
		return readIncompleteTag;
	}

	/**
	 * Sets whether the <i>ReadIncompleteTag</i> switch is set. Default: false.
	 * 
	 * @param readincompletetag
	 *            Sets whether the <i>ReadIncompleteTag</i> switch is set.
	 */
	public static void setReadIncompleteTag(boolean readincompletetag) {
		readIncompleteTag = readincompletetag;
	}

	/**
	 * Returns the largest value length in bytes that is read; a longer one
	 * (other than the undefined length) means a corrupt stream. Default:
	 * 2147483647.
	 */
	public static long getMaxDataElementLength() {
		return maxDataElementLength;
	}

	/**
	 * Returns the coder that turns the bytes of text values into Strings and
	 * back.
	 */
	public static DicomCharsetCoder getCharsetCoder() {
		return charsetCoder;
	}

	/**
	 * Returns the Implementation Class UID sent in association requests.
	 */
	public static String getImplementationClassUID() {
		return DEFAULT_IMPLEMENTATION_CLASS_UID;
	}

	/**
	 * Returns the Implementation Version Name sent in association requests.
	 */
	public static String getImplementationVersionName() {
		return DEFAULT_IMPLEMENTATION_VERSION_NAME;
	}

	/**
	 * Sets the LoggerFactory. where all other classes in JDT get their loggers
	 * to log on.
	 */
	public static void setJdtLoggerFactory(JdtLoggerFactory factory) {
		// The factory is stored as given, without a null check, and getJdtLoggerFactory returns
		// exactly this.
		loggerFactory = factory;
	}

	/**
	 * Returns the LoggerFactory that is being used by all the classes in JDT.
	 * 
	 * @return Returns the LoggerFactory that is being used by all the classes in
	 *         JDT.
	 */
	public static JdtLoggerFactory getJdtLoggerFactory() {
		return loggerFactory;
	}

	/**
	 * For quick information, run "java com.garberex.dicom.Jdt".
	 * 
	 * @param args
	 *            Not used.
	 */
	public static void main(String[] args) {
		System.out.println("Example Vendor JDT");
		System.out.println("Version: " + MAJOR_VERSION + "." + MINOR_VERSION);
		System.out.println("Build: " + BUILD);
		// BUILDTIME is milliseconds since the epoch. Date.toString prints it in the local time
		// zone.
		System.out.println("Buildtime: " + new Date(BUILDTIME));
	}

}
