/*
 * Gives each well-known DICOM SOP instance UID an int constant. When the class loads, it stores
 * one UIDEntry per constant in the entries map it inherits through UID. Each entry holds the
 * dotted UID, a long name and a short name, with the constant itself as the map key. Nothing in
 * this class removes or replaces an entry after that load.
 */
package com.garberex.dicom;

/**
 * Adds only constants and their registration to UID and declares no constructors or instance
 * fields of its own.
 */
public class
SOPInstance
    extends UID
{
    /**
     * Each constant must equal the first argument of its create call below, because entries are
     * keyed by that number.
     */
    public static final int StorageCommitmentPushModel				= 0x4001;
    /**
     * The keys run without gaps from 0x4001 to 0x4012, eighteen in all, and their order does not
     * follow the UID values; HotIronColorPalette is 0x4011 though its UID, ending 1.5.1, sorts
     * below every other palette.
     */
    public static final int StorageCommitmentPullModel				= 0x4002;
    public static final int Printer									= 0x4003;
    public static final int PrintQueue								= 0x4004;
    public static final int PrinterConfigurationRetrieval			= 0x4005;
    public static final int ProceduralEventLogging					= 0x4006;
    public static final int SubstanceAdministrationLogging			= 0x4007;
    public static final int SummerColorPalette						= 0x4008;
    public static final int FallColorPalette						= 0x4009;
    public static final int WinterColorPalette						= 0x400A;
    public static final int PETColorPalette							= 0x400B;
    public static final int HotMetalBlueColorPalette				= 0x400C;
    public static final int PET20StepColorPalette					= 0x400D;
    public static final int SpringColorPalette						= 0x400E;
    public static final int UPSFilteredGlobalSubscription			= 0x400F;
    public static final int DisplaySystem							= 0x4010;
    public static final int HotIronColorPalette						= 0x4011;
    public static final int UPSGlobalSubscription					= 0x4012;

    /**
     * Registers every instance UID in the shared entries map when the class is first loaded;
     * reusing a constant would overwrite the earlier entry.
     */
    static
    {
        // Push and pull both get the short name SP, so the short name alone does not tell these
        // two entries apart; only the int constant is unique.
        create(StorageCommitmentPushModel, "1.2.840.10008.1.20.1.1", "Storage Commitment Push Model SOP Instance", "SP");
        create(StorageCommitmentPullModel, "1.2.840.10008.1.20.2.1", "Storage Commitment Pull Model SOP Instance", "SP");
        create(Printer, "1.2.840.10008.5.1.1.17", "Printer SOP Instance", "P");
        create(PrintQueue, "1.2.840.10008.5.1.1.25", "Print Queue SOP Instance", "DP");
        create(PrinterConfigurationRetrieval, "1.2.840.10008.5.1.1.17.376", "Printer Configuration Retrieval SOP Instance", "PCR");
        create(ProceduralEventLogging, "1.2.840.10008.1.40.1", "Procedural Event Logging SOP Instance", "PEL");
        create(SubstanceAdministrationLogging, "1.2.840.10008.1.42.1", "Substance Administration Logging SOP Instance", "SAL");
        create(SummerColorPalette, "1.2.840.10008.1.5.6", "Summer Color Palette SOP Instance", "SCP");
        create(FallColorPalette, "1.2.840.10008.1.5.7", "Fall Color Palette SOP Instance", "FCP");
        create(WinterColorPalette, "1.2.840.10008.1.5.8", "Winter Color Palette SOP Instance", "WCP");
        create(PETColorPalette, "1.2.840.10008.1.5.2", "PET Color Palette SOP Instance", "PCP");
        create(HotMetalBlueColorPalette, "1.2.840.10008.1.5.3", "Hot Metal Blue Color Palette SOP Instance", "HMCP");
        create(PET20StepColorPalette, "1.2.840.10008.1.5.4", "PET 20 Step Color Palette SOP Instance", "P20SCP");
        create(SpringColorPalette, "1.2.840.10008.1.5.5", "Spring Color Palette SOP Instance", "SPCP");
        create(UPSFilteredGlobalSubscription, "1.2.840.10008.5.1.4.34.5.1", "UPS Filtered Global Subscription SOP Instance", "UPSFGS");
        create(DisplaySystem, "1.2.840.10008.5.1.1.40.1", "Display System SOP Instance", "DS");
        create(HotIronColorPalette, "1.2.840.10008.1.5.1", "Hot Iron Color Palette SOP Instance", "HICP");
        create(UPSGlobalSubscription, "1.2.840.10008.5.1.4.34.5", "UPS Global Subscription SOP Instance", "UPSGS");
    }

	/**
	 * Only the static block above calls this, and each call there discards the returned constant;
	 * the map key and the constant stored inside the entry are always equal because both come from
	 * the first argument.
	 */
	private static int create(int constant, String value, String name,String shortname)
	{
		// SOPClassUID passes a boolean in this last position, but every instance entry here passes
		// the type WellknownSOPInstance. Returns the constant so a call can also initialise a field.
		entries.put(constant,new UIDEntry(constant,value,name,shortname, UIDEntry.WellknownSOPInstance ));
		return constant;
	}
}
