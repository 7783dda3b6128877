/*
 * Registers the known DICOM transfer syntaxes as TransferSyntaxUID objects, each with a
 * hand-assigned integer key, its UID string, a long and a short name, and retired, encapsulated
 * and fragmented-frame flags. Every int/UID pair is built by create during static initialization,
 * which stores the object in the shared entries map keyed by the integer. list later filters that
 * map down to transfer-syntax entries, and get resolves a UID string through getUIDEntry.
 * Registration happens only while this class initializes, which the first call to list or get, or
 * a read of one of the TransferSyntaxUID fields, triggers. Reading an int key alone does not,
 * because a static final int set from a literal is a compile-time constant and is inlined.
 */
package com.garberex.dicom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class <code>TransferSyntax</code> contains a number of constants describing TransferSyntaxes
 * in two forms: a package-wide unique integer as well as a uid string. Methods provide access to
 * <code>TransferSyntaxUID</code>'s from these constants, the variable <code>uid</code> or retrieve
 * particular attributes of the transferSyntax.
 */

public class TransferSyntax extends UID {

    // ---------------------------------------------------------------------------------------------------------
    // CONSTANTS
    // ---------------------------------------------------------------------------------------------------------

    /** uid for the privat transfer syntax */
    public static final int PrivateTransferSyntax = 0x2000;

    /** uid constant for the Private Transfer Syntax */
    public static final TransferSyntaxUID PrivateTransferSyntaxUID = create(PrivateTransferSyntax, "private",
            "Private Transfer Syntax", "Private", false, false, false);

    /** uid for the Implicit VR Little Endian transfersyntax */
    public static final int ImplicitVRLittleEndian = 0x2001;

    /** uid constant for the Implicit VR Little Endian transfersyntax */
    public static final TransferSyntaxUID ImplicitVRLittleEndianUID = create(ImplicitVRLittleEndian,
            "1.2.840.10008.1.2", "Implicit VR Little Endian Transfer Syntax", "IL", false, false, false);

    /** uid for the Explicit VR Little Endian transfersyntax */
    public static final int ExplicitVRLittleEndian = 0x2002;

    /** uid constant for the Explicit VR Little Endian transfersyntax */
    public static final TransferSyntaxUID ExplicitVRLittleEndianUID = create(ExplicitVRLittleEndian,
            "1.2.840.10008.1.2.1", "Explicit VR Little Endian Transfer Syntax", "EL", false, false, false);

    /** uid for the Explicit VR Big Endian transfersyntax */
    public static final int ExplicitVRBigEndian = 0x2003;

    /** uid constant for the Explicit VR Big Endian transfersyntax */
    public static final TransferSyntaxUID ExplicitVRBigEndianUID = create(ExplicitVRBigEndian, "1.2.840.10008.1.2.2",
            "Explicit VR Big Endian Transfer Syntax", "EB", true, false, false);

    /** uid for the RLE lossless transfersyntax */
    public static final int RLELossless = 0x2006;

    /** uid constant for the RLE lossless transfersyntax */
    public static final TransferSyntaxUID RLELosslessUID = create(RLELossless, "1.2.840.10008.1.2.5",
            "RLE Lossless Transfer Syntax", "RLE", false, true, false);

    /** uid for the JPEG Baseline transfersyntax */
    public static final int JPEG_1 = 0x2004;

    /** uid constant for the JPEG Baseline transfersyntax */
    public static final TransferSyntaxUID JPEG_1UID = create(JPEG_1, "1.2.840.10008.1.2.4.50",
            "JPEG Baseline Transfer Syntax (Process 1)", "JPEG Baseline", false, true, true);

    /** uid for the JPEG Baseline transfersyntax */
    public static final int JPEGBaseline = JPEG_1;

    /** uid constant for the JPEG Baseline transfersyntax */
    public static final TransferSyntaxUID JPEGBaselineUID = JPEG_1UID;

    /** uid for the JPEG Lossless transfersyntax */
    public static final int JPEG_14_SelectionValue1 = 0x2005;

    /** uid constant for the JPEG Lossless transfersyntax */
    public static final TransferSyntaxUID JPEG_14_SelectionValue1UID = create(JPEG_14_SelectionValue1,
            "1.2.840.10008.1.2.4.70", "JPEG Lossless Transfer Syntax (Process 14, Selection Value 1)",
            "JPEG Lossless (14 SelVal1)", false, true, true);

    /** uid for the JPEG Lossless transfersyntax */
    public static final int JPEGLossless = JPEG_14_SelectionValue1;

    /** uid constant for the JPEG Lossless transfersyntax */
    public static final TransferSyntaxUID JPEGLosslessUID = JPEG_14_SelectionValue1UID;

    /**
     * Integer keys are assigned by hand and must stay distinct, because create stores each object
     * under its key. A reused key would replace the earlier map entry while both fields kept their
     * own objects, so list and get would no longer see one of them.
     */
    public static final int JPEG_2_4 = 0x2007;
    /**
     * The three flags after the short name follow create's order: retired, encapsulated,
     * fragmentedFrames. Here they are false, true, true.
     */
    public static final TransferSyntaxUID JPEG_2_4UID = create(JPEG_2_4, "1.2.840.10008.1.2.4.51",
            "JPEG Extended (Process 2 & 4)", "JPEG Extended (2&4)", false, true, true);

    public static final int JPEG_3_5 = 0x2008;
    /**
     * From this entry through JPEG_29, every JPEG process entry passes retired, encapsulated and
     * fragmentedFrames as true, except JPEG_14, which is not retired.
     */
    public static final TransferSyntaxUID JPEG_3_5UID = create(JPEG_3_5, "1.2.840.10008.1.2.4.52",
            "JPEG Extended (Process 3 & 5)", "JPEG Extended (3&5)", true, true, true);

    public static final int JPEG_6_8 = 0x2009;
    public static final TransferSyntaxUID JPEG_6_8UID = create(JPEG_6_8, "1.2.840.10008.1.2.4.53",
            "JPEG Spectral Selection, Non-Hierarchical (Process 6 & 8)", "JPEG Spectral (6&8)", true, true, true);

    public static final int JPEG_7_9 = 0x200A;
    public static final TransferSyntaxUID JPEG_7_9UID = create(JPEG_7_9, "1.2.840.10008.1.2.4.54",
            "JPEG Spectral Selection, Non-Hierarchical (Process 7 & 9)", "JPEG Spectral (7&9)", true, true, true);

    public static final int JPEG_10_12 = 0x200B;
    public static final TransferSyntaxUID JPEG_10_12UID = create(JPEG_10_12, "1.2.840.10008.1.2.4.55",
            "JPEG Full Progression, Non-Hierarchical (Process 10 & 12)", "JPEG Full Progression (10&12)", true, true,
            true);

    public static final int JPEG_11_13 = 0x200C;
    public static final TransferSyntaxUID JPEG_11_13UID = create(JPEG_11_13, "1.2.840.10008.1.2.4.56",
            "JPEG Full Progression, Non-Hierarchical (Process 11 & 13)", "JPEG Full Progression (11&13)", true, true,
            true);

    /**
     * JPEG_14 has its own key and UID string, so it is a separate entry. JPEGLossless, by
     * contrast, is only another name for the JPEG_14_SelectionValue1 object.
     */
    public static final int JPEG_14 = 0x200D;
    public static final TransferSyntaxUID JPEG_14UID = create(JPEG_14, "1.2.840.10008.1.2.4.57",
            "JPEG Lossless, Non-Hierarchical (Process 14)", "JPEG Lossless (14)", false, true, true);

    /**
     * This entry is retired, while JPEG_14 above it is not, although both are lossless process
     * entries.
     */
    public static final int JPEG_15 = 0x200E;
    public static final TransferSyntaxUID JPEG_15UID = create(JPEG_15, "1.2.840.10008.1.2.4.58",
            "JPEG Lossless, Non-Hierarchical (Process 15)", "JPEG Lossless (15)", true, true, true);

    public static final int JPEG_16_18 = 0x200F;
    public static final TransferSyntaxUID JPEG_16_18UID = create(JPEG_16_18, "1.2.840.10008.1.2.4.59",
            "JPEG Extended, Hierarchical (Process 16 & 18)", "JPEG Extended (16&18)", true, true, true);

    public static final int JPEG_17_19 = 0x2010;
    public static final TransferSyntaxUID JPEG_17_19UID = create(JPEG_17_19, "1.2.840.10008.1.2.4.60",
            "JPEG Extended, Hierarchical (Process 17 & 19)", "JPEG Extented 17&19)", true, true, true);

    public static final int JPEG_20_22 = 0x2011;
    public static final TransferSyntaxUID JPEG_20_22UID = create(JPEG_20_22, "1.2.840.10008.1.2.4.61",
            "JPEG Spectral Selection, Hierarchical (Process 20 & 22)", "JPEG Spectral (20&22)", true, true, true);

    public static final int JPEG_21_23 = 0x2012;
    public static final TransferSyntaxUID JPEG_21_23UID = create(JPEG_21_23, "1.2.840.10008.1.2.4.62",
            "JPEG Spectral Selection, Hierarchical (Process 21 & 23)", "JPEG Spectral (21&23)", true, true, true);

    public static final int JPEG_24_26 = 0x2013;
    public static final TransferSyntaxUID JPEG_24_26UID = create(JPEG_24_26, "1.2.840.10008.1.2.4.63",
            "JPEG Full Progression, Hierarchical (Process 24 & 26)", "JPEG Full Progression (24&26)", true, true, true);

    public static final int JPEG_25_27 = 0x2014;
    public static final TransferSyntaxUID JPEG_25_27UID = create(JPEG_25_27, "1.2.840.10008.1.2.4.64",
            "JPEG Full Progression, Hierarchical (Process 25 & 27)", "JPEG Full Progression (25&27)", true, true, true);

    public static final int JPEG_28 = 0x2015;
    public static final TransferSyntaxUID JPEG_28UID = create(JPEG_28, "1.2.840.10008.1.2.4.65",
            "JPEG Lossless, Hierarchical (Process 28)", "JPEG Lossless (28)", true, true, true);

    public static final int JPEG_29 = 0x2016;
    public static final TransferSyntaxUID JPEG_29UID = create(JPEG_29, "1.2.840.10008.1.2.4.66",
            "JPEG Lossless, Hierarchical (Process 29)", "JPEG Lossless (29)", true, true, true);

    /** uid for the Deflted Explicit VR Little Endian transfersyntax */
    public static final int DeflatedExplicitVRLittleEndian = 0x2017;

    /** uid constant for the Deflted Explicit VR Little Endian transfersyntax */
    public static final TransferSyntaxUID DeflatedExplicitVRLittleEndianUID = create(DeflatedExplicitVRLittleEndian,
            "1.2.840.10008.1.2.1.99", "Deflated Explicit VR Little Endian", "Deflated EL", false, false, false);

    /**
     * The two JPEG-LS entries are not retired and are both encapsulated and fragmented, like the
     * JPEG 2000 entries that follow.
     */
    public static final int JPEGLSLossless = 0x2018;
    public static final TransferSyntaxUID JPEGLSLosslessUID = create(JPEGLSLossless, "1.2.840.10008.1.2.4.80",
            "JPEG-LS Lossless Image Compression", "JPEGLS", false, true, true);

    public static final int JPEGLSLossy = 0x2019;
    public static final TransferSyntaxUID JPEGLSLossyUID = create(JPEGLSLossy, "1.2.840.10008.1.2.4.81",
            "JPEG-LS Lossy (Near-Lossless) Image Compression", "JPEGLS Near-lossless", false, true, true);

    /**
     * The keys jump from 0x2019 to 0x2020 here, so they do not form a contiguous range. They
     * cannot serve as array indexes or be enumerated by counting; list is the way to visit them
     * all.
     */
    public static final int JPEG2000LosslessOnly = 0x2020;
    public static final TransferSyntaxUID JPEG2000LosslessOnlyUID = create(JPEG2000LosslessOnly,
            "1.2.840.10008.1.2.4.90", "JPEG 2000 Image Compression (Lossless Only)", "JPEG2000 Lossless Only", false,
            true, true);

    public static final int JPEG2000 = 0x2021;
    public static final TransferSyntaxUID JPEG2000UID = create(JPEG2000, "1.2.840.10008.1.2.4.91",
            "JPEG 2000 Image Compression", "JPEG2000", false, true, true);

    /**
     * The MPEG and HEVC entries, like RLE Lossless, are encapsulated but pass fragmentedFrames as
     * false, so the two flags must be checked separately.
     */
    public static final int MPEG2MainProfileMainLevel = 0x2022;
    public static final TransferSyntaxUID MPEG2MainProfileMainLevelUID = create(MPEG2MainProfileMainLevel,
            "1.2.840.10008.1.2.4.100", "MPEG2 Main Profile @ Main Level", "MPEG2", false, true, false);

    /**
     * Its UID lies outside the 1.2.840.10008 root used by the other entries. With all three flags
     * false, callers treat it like an unencapsulated, current syntax.
     */
    public static final int GEPrivate = 0x2023;
    public static final TransferSyntaxUID GEPrivateUID = create(GEPrivate, "1.2.840.113619.5.2",
            "GE Private Transfer Syntax", "GE Private", false, false, false);

    public static final int JPEG2000Part2MultiComponentLosslessOnly = 0x2024;
    public static final TransferSyntaxUID JPEG2000Part2MultiComponentLosslessOnlyUID = create(
            JPEG2000Part2MultiComponentLosslessOnly, "1.2.840.10008.1.2.4.92",
            "JPEG 2000 Part 2 Multi-component Image Compression (Lossless Only)",
            "JPEG2000 Part2 Multicomp Lossless Only", false, true, true);

    public static final int JPEG2000Part2MultiComponent = 0x2025;
    public static final TransferSyntaxUID JPEG2000Part2MultiComponentUID = create(JPEG2000Part2MultiComponent,
            "1.2.840.10008.1.2.4.93", "JPEG 2000 Part 2 Multi-component Image Compression", "JPEG2000 Part2 Multicomp",
            false, true, true);

    /**
     * The JPIP and MIME encapsulation entries set no flags, so isEncapsulated reports false for
     * them even though they are not plain native encodings.
     */
    public static final int JPIPReferenced = 0x2026;
    public static final TransferSyntaxUID JPIPReferencedUID = create(JPIPReferenced, "1.2.840.10008.1.2.4.94",
            "JPIP Referenced", "JPIP Referenced", false, false, false);

    public static final int JPIPReferencedDeflate = 0x2027;
    public static final TransferSyntaxUID JPIPReferencedDeflateUID = create(JPIPReferencedDeflate,
            "1.2.840.10008.1.2.4.95", "JPIP Referenced Deflate", "JPIP Referenced Deflated", false, false, false);

    public static final int RFC2557MIMEencapsulation = 0x2028;
    public static final TransferSyntaxUID RFC2557MIMEencapsulationUID = create(RFC2557MIMEencapsulation,
            "1.2.840.10008.1.2.6.1", "RFC 2557 MIME encapsulation", "RFC2557 MIME Encsapulated", false, false, false);

    public static final int MPEG2MainProfileHighLevel = 0x2029;
    public static final TransferSyntaxUID MPEG2MainProfileHighLevelUID = create(MPEG2MainProfileHighLevel,
            "1.2.840.10008.1.2.4.101", "MPEG2 Main Profile @ HIGH Level", "MPEG2 High Level", false, true, false);

    public static final int MPEG4AVCH264HighProfile = 0x202A;
    public static final TransferSyntaxUID MPEG4AVCH264HighProfileUID = create(MPEG4AVCH264HighProfile,
            "1.2.840.10008.1.2.4.102", "MPEG-4 AVC/H.264 High Profile / Level 4.1", "MPEG-4 High Profile", false, true,
            false);

    public static final int MPEG4AVCH264BDCompHighProfile = 0x202B;
    public static final TransferSyntaxUID MPEG4AVCH264BDCompHighProfileUID = create(MPEG4AVCH264BDCompHighProfile,
            "1.2.840.10008.1.2.4.103", "MPEG-4 AVC/H.264 BD Compatible High Profile / Level 4.1",
            "MPEG-4 BD Comp High Profile", false, true, false);

    public static final int MPEG4AVCH264HighProfileLevel42For2DVideo = 0x202C;
    public static final TransferSyntaxUID MPEG4AVCH264HighProfileLevel42For2DVideoUID = create(
            MPEG4AVCH264HighProfileLevel42For2DVideo, "1.2.840.10008.1.2.4.104",
            "MPEG-4 AVC/H.264 High Profile / Level 4.2 For 2D Video", "MPEG4HighProfileLevel42For2DVideo", false, true,
            false);

    public static final int MPEG4AVCH264HighProfileLevel42For3DVideo = 0x202D;
    public static final TransferSyntaxUID MPEG4AVCH264HighProfileLevel42For3DVideoUID = create(
            MPEG4AVCH264HighProfileLevel42For3DVideo, "1.2.840.10008.1.2.4.105",
            "MPEG-4 AVC/H.264 High Profile / Level 4.2 For 3D Video", "MPEG4HighProfileLevel42For3DVideo", false, true,
            false);

    public static final int MPEG4AVCH264StereoHighProfileLevel42 = 0x202E;
    public static final TransferSyntaxUID MPEG4AVCH264StereoHighProfileLevel42UID = create(
            MPEG4AVCH264StereoHighProfileLevel42, "1.2.840.10008.1.2.4.106",
            "MPEG-4 AVC/H.264 Stereo High Profile / Level 4.2", "MPEG4StereoHighProfileLevel42", false, true, false);

    public static final int HEVCH265MainProfileLevel51 = 0x202F;
    public static final TransferSyntaxUID HEVCH265MainProfileLevel51UID = create(HEVCH265MainProfileLevel51,
            "1.2.840.10008.1.2.4.107", "HEVC/H.265 Main Profile / Level 5.1", "HEVCH265MainProfileLevel51", false, true,
            false);

    public static final int HEVCH265Main10ProfileLevel51 = 0x2030;
    public static final TransferSyntaxUID HEVCH265Main10ProfileLevel51UID = create(HEVCH265Main10ProfileLevel51,
            "1.2.840.10008.1.2.4.108", "HEVC/H.265 Main 10 Profile / Level 5.1", "HEVCH265Main10ProfileLevel51", false,
            true, false);

    /**
     * Papyrus3ImplicitVRLittleEndian and XMLEncoding hold the highest keys in use, 0x2031 and
     * 0x2032. The next new entry needs a key not already taken.
     */
    public static final int Papyrus3ImplicitVRLittleEndian = 0x2031;

    /**
     * This is the only entry that is fragmented without being encapsulated, with flags true,
     * false, true. Code that assumes fragmentedFrames implies encapsulated would misjudge it.
     */
    public static final TransferSyntaxUID Papyrus3ImplicitVRLittleEndianUID = create(Papyrus3ImplicitVRLittleEndian,
            "1.2.840.10008.1.20", "Papyrus 3 Implicit VR Little Endian (Retired)", "Papyrus3ILE", true, false, true);

    public static final int XMLEncoding = 0x2032;

    /**
     * All three flags are false, the same as for the Implicit and Explicit VR Little Endian
     * entries.
     */
    public static final TransferSyntaxUID XMLEncodingUID = create(XMLEncoding, "1.2.840.10008.1.2.6.2",
            "XML Encoding", "XMLEncoding", false, false, false);

    // ---------------------------------------------------------------------------------------------------------
    // FACTORY-METHODS
    // ---------------------------------------------------------------------------------------------------------

    private static TransferSyntaxUID create(int constant, String value, String name, String shortname, boolean retired,
            boolean encapsulated, boolean fragmentedFrames) {
        // The package-private seven-argument constructor is used because the public one always
        // passes retired as false. The retired entries above depend on this path.
        TransferSyntaxUID transferSyntaxUID = new TransferSyntaxUID(constant, value, name, shortname, retired,
                encapsulated, fragmentedFrames);
        // Static initializers run in declaration order, so each entry is stored as its field is
        // set. entries is used from this static method, so it is a static field from the
        // superclass, and a superclass is initialized before its subclass; the map therefore
        // exists before the first put. Aliases such as JPEGBaselineUID never pass through here, so
        // they add no extra map entry.
        entries.put(new Integer(constant), transferSyntaxUID);
        // The returned object is the same instance just stored, so a public UID field and the map
        // value under its key are one object.
        return transferSyntaxUID;
    }

    /**
     * This method returns a list with all existing <code>TransferSyntax</code>'s. The count of this
     * list determines the number of available <code>TransferSyntax</code>'s.
     * 
     * @return a list with all existing <code>TransferSyntax</code>'s.
     */
    public static List list() {
        // The whole map is walked because it can hold UIDEntry objects of other types. Only
        // entries of type TransferSyntax (3) are kept below.
        Iterator iterator = entries.values().iterator();
        // A new raw list is built on every call, so callers may change it without touching the
        // registry.
        List result = new ArrayList();

        while (iterator.hasNext()) {
            // The cast expects every map value to be a UIDEntry; any other value would throw
            // ClassCastException here.
            UIDEntry entry = (UIDEntry) iterator.next();

            // TransferSyntaxUID's constructor always passes UIDEntry.TransferSyntax as the type,
            // so every entry made by create passes this test. Aliases appear only once because
            // they share one object with their target.
            if (entry.getType() == UIDEntry.TransferSyntax) {
                result.add(entry);
            }
        }

        // The order of the result follows the map's iteration order, not the key values or
        // declaration order. The list is empty if no transfer-syntax entry is stored.
        return result;
    }

    /**
     * Returns the registered TransferSyntaxUID for a UID string, or null when there is none; it
     * never lets UnknownUIDException reach the caller.
     */
    public static TransferSyntaxUID get(String transferSyntax) {
        try {
            // Calling this static method initializes the class first, so every constant above is
            // registered before the lookup runs.
            UIDEntry uidEntry = getUIDEntry(transferSyntax);
            // instanceof is false for null, so a null lookup result also yields null. An entry of
            // any other UIDEntry type yields null too, instead of a ClassCastException.
            return (uidEntry instanceof TransferSyntaxUID) ? (TransferSyntaxUID) uidEntry : null;
        } catch (UnknownUIDException ex) {
            // An unknown UID is turned into null, so callers must check for null. The exception's
            // message and getUID value are dropped here.
            return null;
        }
    }
}
