package com.garberex.dicom;

/**
 * Incapsulates a UID for Transfer-Syntaxes.
 */
public class TransferSyntaxUID extends UIDEntry {

    // ---------------------------------------------------------------------------------------------------------
    // VARIABLES
    // ---------------------------------------------------------------------------------------------------------

    /** flag whether this transfer syntax is encapsulated */
    private boolean encapsulated;

    /** flag whether this transfer syntax is fragmented framed */
    private boolean fragmentedFrames;

    // ---------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Create a new <code>TransferSyntaxUID</code> instance.
     * 
     * @param constant
     *            the constant assoziated with the transfersyntax
     * @param uid
     *            the unique identifier of this transfersyntax
     * @param name
     *            the name of this transfer syntax
     * @param shortname
     *            the tsName of the name
     * @param encapsulated
     *            whether this transfer syntax is encapsulated
     * @param fragmentedFrames
     *            whether this transfer syntax is fragmented framed
     */
    public TransferSyntaxUID(int constant, String uid, String name, String shortname, boolean encapsulated,
            boolean fragmentedFrames) {
        // Entries made through this public constructor are never retired. They are not put into
        // entries either, so TransferSyntax.get and TransferSyntax.list do not see them.
        this(constant, uid, name, shortname, false, encapsulated, fragmentedFrames);
    }

    /**
     * This constructor is package-private, so retired entries can only be made inside this
     * package. Note that retired comes before encapsulated here, unlike in the public constructor.
     */
    TransferSyntaxUID(int constant, String uid, String name, String shortname, boolean retired, boolean encapsulated,
            boolean fragmentedFrames) {
        // TransferSyntax here resolves to the inherited UIDEntry type constant 3, not to the
        // TransferSyntax class. storageSOPClass is always false for transfer syntaxes.
        super(constant, uid, name, shortname, TransferSyntax, retired, false);
        this.encapsulated = encapsulated;
        this.fragmentedFrames = fragmentedFrames;
    }

    // ---------------------------------------------------------------------------------------------------------
    // I N T E R F A C E M E T H O D S
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Gets the value of the encapsulated attribute of this transfersyntax
     * 
     * @return true if this transfersyntax is encapsulated; false if not.
     */

    public boolean isEncapsulated() {
        return encapsulated;
    }

    /**
     * Gets the value of the fragmentedFrames attribute of this transfersyntax
     * 
     * @return true if this transfersyntax is fragmented frames; false if not.
     */
    public boolean isFragmentedFrames() {
        return fragmentedFrames;
    }
}
