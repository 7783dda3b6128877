/*
 * Extended negotiation data for C-FIND on the three query/retrieve FIND models, as five flags:
 * relational queries, date-time matching, fuzzy semantic matching, timezone adjustment and
 * enhanced multi-frame conversion. getBytes() writes a one-byte form when only the first flag may
 * be set, and five bytes otherwise. fromBytes() reads either form, or any shorter one, back into
 * the flags.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.SOPClass;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.scu.impl.BasicExtendedNegotiation;

/**
 * Class for easy setting of the C-FIND specific Extended Negotiation 
 * parameters.
 *
 */
public class CFindExtendedNegotiation extends BasicExtendedNegotiation {

    /**
     * All flags start false, so a fresh instance encodes as the single byte 0.
     */
    private boolean relationalQueries                = false;
    private boolean dateTimeMatching                 = false;
    private boolean fuzzySemanticMatching            = false;
    private boolean timezoneQueryAdjustment          = false;
    private boolean enhancedMultiFrameImageConversion = false;

    /**
     * Creates an empty {@code CFindExtendedNegotiation} instance, e.g. for
     * reading extended negotiation from byte array.
     */
    public CFindExtendedNegotiation() {
        // No SOP class is set; this form is for filling the flags from bytes.
        super(null);
    }

    /**
     * Creates a C-FIND specific {@code CFindExtendedNegotiation} instance for
     * the given SOP Class.
     * @param sopClass Should be one of the Query/Retrieve Information Model
     *        SOP classes:
     *        <code>SOPClass.PatientRootQueryRetrieveInformationModelFINDUID</code> or
     *        <code>SOPClass.StudyRootQueryRetrieveInformationModelFINDUID</code> or
     *        <code>SOPClass.PatientStudyOnlyQueryRetrieveInformationModelFINDUID</code>.
     *  
     *        In case the SOP is one of the above, all parameters are set to
     *        false.
     */
    public CFindExtendedNegotiation(final SOPClassUID sopClass) {
        super(sopClass);

        // Only the patient-root, study-root and patient/study-only FIND models are accepted; any
        // other SOP class throws IllegalArgumentException.
        if (!(sopClass.equals(SOPClass.PatientRootQueryRetrieveInformationModelFINDUID)
             || sopClass.equals(SOPClass.StudyRootQueryRetrieveInformationModelFINDUID)
             || sopClass.equals(SOPClass.PatientStudyOnlyQueryRetrieveInformationModelFINDUID))) {
            throw new IllegalArgumentException(
                "specified SOP class is not of a query/retrieve information " + 
                "model C-FIND");
        }
    }

    public boolean isRelationalQueries() {
        return relationalQueries;
    }

    public void setRelationalQueries(boolean enableRelationalQueries)
    {
        this.relationalQueries = enableRelationalQueries;
    }

    public boolean isDateTimeMatching() {
        return dateTimeMatching;
    }

    public void setDateTimeMatching(boolean enableDateTimeMatching) {
        this.dateTimeMatching = enableDateTimeMatching;
    }

    public boolean isFuzzySemanticMatching() {
        return fuzzySemanticMatching;
    }

    public void setFuzzySemanticMatching(boolean enableFuzzySemanticMatching) {
        this.fuzzySemanticMatching = enableFuzzySemanticMatching;
    }

    public boolean isTimezoneQueryAdjustment() {
        return timezoneQueryAdjustment;
    }

    public void setTimezoneQueryAdjustment(boolean enableTimezoneQueryAdjustment) {
        this.timezoneQueryAdjustment = enableTimezoneQueryAdjustment;
    }

    public boolean isEnhancedMultiFrameImageConversion() {
        return enhancedMultiFrameImageConversion;
    }

    public void setEnhancedMultiFrameImageConversion(
            boolean enableEnhancedMultiFrameImageConversion) {
        this.enhancedMultiFrameImageConversion = enableEnhancedMultiFrameImageConversion;
    }

    @Override
    public byte[] getBytes() {
        // When the last four flags are all false, only the first byte is sent; with only
        // relational queries enabled the result is {1}.
        if (!dateTimeMatching && !fuzzySemanticMatching
                && !timezoneQueryAdjustment
                && !enhancedMultiFrameImageConversion) {
            return new byte[] { relationalQueries ? (byte) 1 : 0 };
        }

        // If any later flag is set, all five bytes are sent; date-time matching alone gives {0, 1,
        // 0, 0, 0}.
        return new byte[] { relationalQueries ? (byte) 1 : 0,
                dateTimeMatching ? (byte) 1 : 0,
                fuzzySemanticMatching ? (byte) 1 : 0,
                timezoneQueryAdjustment ? (byte) 1 : 0,
                enhancedMultiFrameImageConversion ? (byte) 1 : 0 };
    }

    @Override
    public void fromBytes(byte[] data) {
        // A null array leaves all flags unchanged.
        if (data == null) { // e.g. uninitialized
            return;
        }

        // Each flag is true only if its byte is present and exactly 1; missing bytes count as
        // false, so {1} sets only relational queries.
        relationalQueries = data.length > 0 ? (data[0] == 1) : false;
        dateTimeMatching = data.length > 1 ? (data[1] == 1) : false;
        fuzzySemanticMatching = data.length > 2 ? (data[2] == 1) : false;
        timezoneQueryAdjustment = data.length > 3 ? (data[3] == 1) : false;
        enhancedMultiFrameImageConversion = data.length > 4 ? (data[4] == 1)
                : false;
    }

}
