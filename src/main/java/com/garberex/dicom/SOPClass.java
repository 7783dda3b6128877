/*
 * Fills the shared UID entries table with SOP class entries when this class is initialised, each
 * keyed by an int constant and carrying its dotted UID value. The named constants and their
 * SOPClassUID fields are built first, by static field initialisers in declaration order, each
 * through create. The static block then walks the STORAGE strings and registers one storage entry
 * per string at STORAGE_BASE plus its index. UID.load initialises this class before any look-up,
 * so UID.getUIDEntry finds these entries by constant or by dotted value even when a caller has
 * only used the inlined int constants.
 */
package com.garberex.dicom;

/**
 * The SOP classes: a package-wide unique int constant (0x1000 range) and a SOPClassUID entry for
 * each, registered in the UID table like the transfer syntaxes. The classes that callers name
 * have named constants; the storage SOP classes are registered from the table STORAGE, with
 * storage set.
 */
public class SOPClass extends UID {

    /**
     * The int is the key create stores the entry under in UID's table, and the value to pass to
     * UID.getUIDEntry(int); the matching UID field holds that same entry object.
     */
    public static final int Verification = 0x1001;

    /**
     * The last two arguments are the retired and storage flags, so this entry is registered as
     * current and as not a storage class.
     */
    public static final SOPClassUID VerificationUID = create(Verification, "1.2.840.10008.1.1",
            "Verification SOP Class", "Verification", false, false);

    public static final int StorageCommitmentPushModel = 0x1004;

    /**
     * The short name passed here is not the constant's name; the look-ups in UID go only by
     * constant or by dotted value, so the short name plays no part in them.
     */
    public static final SOPClassUID StorageCommitmentPushModelUID = create(StorageCommitmentPushModel,
            "1.2.840.10008.1.20.1", "Storage Commitment Push Model SOP Class", "StorageCommitmentPush", false,
            false);

    /**
     * Each query/retrieve model takes three consecutive constants in the order FIND, MOVE, GET:
     * 0x1010 to 0x1012 here, 0x1013 to 0x1015 for study root and 0x1016 to 0x1018 for
     * patient/study only.
     */
    public static final int PatientRootQueryRetrieveInformationModelFIND = 0x1010;

    /**
     * Registered under 0x1010, so UID.getUIDEntry(0x1010) and UID.getUIDEntry of this dotted value
     * both return this object.
     */
    public static final SOPClassUID PatientRootQueryRetrieveInformationModelFINDUID = create(
            PatientRootQueryRetrieveInformationModelFIND, "1.2.840.10008.5.1.4.1.2.1.1",
            "Patient Root Query/Retrieve Information Model - FIND", "PatientRootFIND", false, false);

    public static final int PatientRootQueryRetrieveInformationModelMOVE = 0x1011;

    public static final SOPClassUID PatientRootQueryRetrieveInformationModelMOVEUID = create(
            PatientRootQueryRetrieveInformationModelMOVE, "1.2.840.10008.5.1.4.1.2.1.2",
            "Patient Root Query/Retrieve Information Model - MOVE", "PatientRootMOVE", false, false);

    public static final int PatientRootQueryRetrieveInformationModelGET = 0x1012;

    public static final SOPClassUID PatientRootQueryRetrieveInformationModelGETUID = create(
            PatientRootQueryRetrieveInformationModelGET, "1.2.840.10008.5.1.4.1.2.1.3",
            "Patient Root Query/Retrieve Information Model - GET", "PatientRootGET", false, false);

    /**
     * The study root block continues straight on from the patient root block; a new model inserted
     * here would have to take constants not already in the table.
     */
    public static final int StudyRootQueryRetrieveInformationModelFIND = 0x1013;

    public static final SOPClassUID StudyRootQueryRetrieveInformationModelFINDUID = create(
            StudyRootQueryRetrieveInformationModelFIND, "1.2.840.10008.5.1.4.1.2.2.1",
            "Study Root Query/Retrieve Information Model - FIND", "StudyRootFIND", false, false);

    public static final int StudyRootQueryRetrieveInformationModelMOVE = 0x1014;

    public static final SOPClassUID StudyRootQueryRetrieveInformationModelMOVEUID = create(
            StudyRootQueryRetrieveInformationModelMOVE, "1.2.840.10008.5.1.4.1.2.2.2",
            "Study Root Query/Retrieve Information Model - MOVE", "StudyRootMOVE", false, false);

    public static final int StudyRootQueryRetrieveInformationModelGET = 0x1015;

    public static final SOPClassUID StudyRootQueryRetrieveInformationModelGETUID = create(
            StudyRootQueryRetrieveInformationModelGET, "1.2.840.10008.5.1.4.1.2.2.3",
            "Study Root Query/Retrieve Information Model - GET", "StudyRootGET", false, false);

    public static final int PatientStudyOnlyQueryRetrieveInformationModelFIND = 0x1016;

    /**
     * Here the retired argument is true, so create calls setRetired(true) on this entry and on the
     * MOVE and GET entries that follow; storage stays false for all three.
     */
    public static final SOPClassUID PatientStudyOnlyQueryRetrieveInformationModelFINDUID = create(
            PatientStudyOnlyQueryRetrieveInformationModelFIND, "1.2.840.10008.5.1.4.1.2.3.1",
            "Patient/Study Only Query/Retrieve Information Model - FIND", "PatientStudyOnlyFIND", true, false);

    /**
     * Named constants must stay below STORAGE_BASE (0x1100), or they would collide with the
     * constants the static block gives the storage classes.
     */
    public static final int PatientStudyOnlyQueryRetrieveInformationModelMOVE = 0x1017;

    public static final SOPClassUID PatientStudyOnlyQueryRetrieveInformationModelMOVEUID = create(
            PatientStudyOnlyQueryRetrieveInformationModelMOVE, "1.2.840.10008.5.1.4.1.2.3.2",
            "Patient/Study Only Query/Retrieve Information Model - MOVE", "PatientStudyOnlyMOVE", true, false);

    public static final int PatientStudyOnlyQueryRetrieveInformationModelGET = 0x1018;

    /**
     * This is the last named entry; it is created before the static block runs, because field
     * initialisers and static blocks run in the order they appear.
     */
    public static final SOPClassUID PatientStudyOnlyQueryRetrieveInformationModelGETUID = create(
            PatientStudyOnlyQueryRetrieveInformationModelGET, "1.2.840.10008.5.1.4.1.2.3.3",
            "Patient/Study Only Query/Retrieve Information Model - GET", "PatientStudyOnlyGET", true, false);

    /**
     * The storage SOP classes of PS3.6 (2022b): "UID keyword", " R" appended for a retired class.
     * The constants are STORAGE_BASE + index, so new classes go at the end.
     */
    private static final int STORAGE_BASE = 0x1100;

    /**
     * Each string is a dotted value, one space, a keyword with no spaces, and optionally one space
     * and R. The array index sets the constant, so the first string gets 0x1100 and the second
     * 0x1101; inserting or reordering strings shifts the constant of every later string. A keyword
     * can appear twice, as with NuclearMedicineImageStorage, once current and once retired with a
     * different value; both are kept because the keys are the constants. Strings with a DRAFT_ or
     * DICOS_ keyword have no R and are therefore registered as current.
     */
    private static final String[] STORAGE = {
            "1.2.840.10008.5.1.4.1.1.88.71 AcquisitionContextSRStorage",
            "1.2.840.10008.5.1.4.1.1.11.8 AdvancedBlendingPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.9.1.3 AmbulatoryECGWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.9.5.1 ArterialPulseWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.78.2 AutorefractionMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.131 BasicStructuredDisplayStorage",
            "1.2.840.10008.5.1.4.1.1.88.11 BasicTextSRStorage",
            "1.2.840.10008.5.1.4.1.1.9.4.1 BasicVoiceAudioWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.11.4 BlendingSoftcopyPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.9.8.1 BodyPositionWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.13.1.4 BreastProjectionXRayImageStorageForPresentation",
            "1.2.840.10008.5.1.4.1.1.13.1.5 BreastProjectionXRayImageStorageForProcessing",
            "1.2.840.10008.5.1.4.1.1.13.1.3 BreastTomosynthesisImageStorage",
            "1.2.840.10008.5.1.4.1.1.9.3.1 CardiacElectrophysiologyWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.481.19 CArmPhotonElectronRadiationRecordStorage",
            "1.2.840.10008.5.1.4.1.1.481.13 CArmPhotonElectronRadiationStorage",
            "1.2.840.10008.5.1.4.1.1.88.65 ChestCADSRStorage", "1.2.840.10008.5.1.4.1.1.88.69 ColonCADSRStorage",
            "1.2.840.10008.5.1.4.1.1.11.2 ColorSoftcopyPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.11.7 CompositingPlanarMPRVolumetricPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.88.34 Comprehensive3DSRStorage",
            "1.2.840.10008.5.1.4.1.1.88.33 ComprehensiveSRStorage",
            "1.2.840.10008.5.1.4.1.1.1 ComputedRadiographyImageStorage",
            "1.2.840.10008.5.1.4.1.1.90.1 ContentAssessmentResultsStorage",
            "1.2.840.10008.5.1.4.1.1.82.1 CornealTopographyMapStorage", "1.2.840.10008.5.1.4.1.1.2 CTImageStorage",
            "1.2.840.10008.5.1.4.1.1.200.2 CTPerformedProcedureProtocolStorage",
            "1.2.840.10008.5.1.4.1.1.66.3 DeformableSpatialRegistrationStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.7 DermoscopicPhotographyImageStorage",
            "1.2.840.10008.5.1.4.1.1.1.3 DigitalIntraOralXRayImageStorageForPresentation",
            "1.2.840.10008.5.1.4.1.1.1.3.1 DigitalIntraOralXRayImageStorageForProcessing",
            "1.2.840.10008.5.1.4.1.1.1.2 DigitalMammographyXRayImageStorageForPresentation",
            "1.2.840.10008.5.1.4.1.1.1.2.1 DigitalMammographyXRayImageStorageForProcessing",
            "1.2.840.10008.5.1.4.1.1.1.1 DigitalXRayImageStorageForPresentation",
            "1.2.840.10008.5.1.4.1.1.1.1.1 DigitalXRayImageStorageForProcessing",
            "1.2.840.10008.5.1.4.1.1.9.7.2 ElectromyogramWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.9.7.3 ElectrooculogramWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.104.2 EncapsulatedCDAStorage",
            "1.2.840.10008.5.1.4.1.1.104.5 EncapsulatedMTLStorage",
            "1.2.840.10008.5.1.4.1.1.104.4 EncapsulatedOBJStorage",
            "1.2.840.10008.5.1.4.1.1.104.1 EncapsulatedPDFStorage",
            "1.2.840.10008.5.1.4.1.1.104.3 EncapsulatedSTLStorage",
            "1.2.840.10008.5.1.4.1.1.2.1 EnhancedCTImageStorage",
            "1.2.840.10008.5.1.4.1.1.4.3 EnhancedMRColorImageStorage",
            "1.2.840.10008.5.1.4.1.1.4.1 EnhancedMRImageStorage",
            "1.2.840.10008.5.1.4.1.1.130 EnhancedPETImageStorage", "1.2.840.10008.5.1.4.1.1.88.22 EnhancedSRStorage",
            "1.2.840.10008.5.1.4.1.1.6.2 EnhancedUSVolumeStorage",
            "1.2.840.10008.5.1.4.1.1.12.1.1 EnhancedXAImageStorage",
            "1.2.840.10008.5.1.4.1.1.88.76 EnhancedXRayRadiationDoseSRStorage",
            "1.2.840.10008.5.1.4.1.1.12.2.1 EnhancedXRFImageStorage",
            "1.2.840.10008.5.1.4.1.1.88.35 ExtensibleSRStorage",
            "1.2.840.10008.5.1.4.1.1.9.4.2 GeneralAudioWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.9.1.2 GeneralECGWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.11.6 GrayscalePlanarMPRVolumetricPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.11.1 GrayscaleSoftcopyPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.9.2.1 HemodynamicWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.88.70 ImplantationPlanSRDocumentStorage",
            "1.2.840.10008.5.1.4.1.1.78.8 IntraocularLensCalculationsStorage",
            "1.2.840.10008.5.1.4.1.1.14.1 IntravascularOpticalCoherenceTomographyImageStorageForPresentation",
            "1.2.840.10008.5.1.4.1.1.14.2 IntravascularOpticalCoherenceTomographyImageStorageForProcessing",
            "1.2.840.10008.5.1.4.1.1.78.3 KeratometryMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.88.59 KeyObjectSelectionDocumentStorage",
            "1.2.840.10008.5.1.4.1.1.2.2 LegacyConvertedEnhancedCTImageStorage",
            "1.2.840.10008.5.1.4.1.1.4.4 LegacyConvertedEnhancedMRImageStorage",
            "1.2.840.10008.5.1.4.1.1.128.1 LegacyConvertedEnhancedPETImageStorage",
            "1.2.840.10008.5.1.4.1.1.78.1 LensometryMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.79.1 MacularGridThicknessAndVolumeReportStorage",
            "1.2.840.10008.5.1.4.1.1.88.50 MammographyCADSRStorage",
            "1.2.840.10008.5.1.4.1.1.91.1 MicroscopyBulkSimpleAnnotationsStorage",
            "1.2.840.10008.5.1.4.1.1.4 MRImageStorage", "1.2.840.10008.5.1.4.1.1.4.2 MRSpectroscopyStorage",
            "1.2.840.10008.5.1.4.1.1.9.6.2 MultichannelRespiratoryWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.7.2 MultiframeGrayscaleByteSecondaryCaptureImageStorage",
            "1.2.840.10008.5.1.4.1.1.7.3 MultiframeGrayscaleWordSecondaryCaptureImageStorage",
            "1.2.840.10008.5.1.4.1.1.7.1 MultiframeSingleBitSecondaryCaptureImageStorage",
            "1.2.840.10008.5.1.4.1.1.7.4 MultiframeTrueColorSecondaryCaptureImageStorage",
            "1.2.840.10008.5.1.4.1.1.11.11 MultipleVolumeRenderingVolumetricPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.20 NuclearMedicineImageStorage",
            "1.2.840.10008.5.1.4.1.1.78.7 OphthalmicAxialMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.8 OphthalmicOpticalCoherenceTomographyBscanVolumeAnalysisStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.7 OphthalmicOpticalCoherenceTomographyEnFaceImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.2 OphthalmicPhotography16BitImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.1 OphthalmicPhotography8BitImageStorage",
            "1.2.840.10008.5.1.4.1.1.81.1 OphthalmicThicknessMapStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.4 OphthalmicTomographyImageStorage",
            "1.2.840.10008.5.1.4.1.1.80.1 OphthalmicVisualFieldStaticPerimetryMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.30 ParametricMapStorage",
            "1.2.840.10008.5.1.4.1.1.88.73 PatientRadiationDoseSRStorage",
            "1.2.840.10008.5.1.4.1.1.88.75 PerformedImagingAgentAdministrationSRStorage",
            "1.2.840.10008.5.1.4.1.1.88.74 PlannedImagingAgentAdministrationSRStorage",
            "1.2.840.10008.5.1.4.1.1.128 PositronEmissionTomographyImageStorage",
            "1.2.840.10008.5.1.4.1.1.88.40 ProcedureLogStorage",
            "1.2.840.10008.5.1.4.1.1.11.3 PseudoColorSoftcopyPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.88.68 RadiopharmaceuticalRadiationDoseSRStorage",
            "1.2.840.10008.5.1.4.1.1.66 RawDataStorage", "1.2.840.10008.5.1.4.1.1.67 RealWorldValueMappingStorage",
            "1.2.840.10008.5.1.4.1.1.9.6.1 RespiratoryWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.481.15 RoboticArmRadiationStorage",
            "1.2.840.10008.5.1.4.1.1.481.20 RoboticRadiationRecordStorage",
            "1.2.840.10008.5.1.4.1.1.9.7.1 RoutineScalpElectroencephalogramWaveformStorage",
            "1.2.840.10008.5.1.4.34.7 RTBeamsDeliveryInstructionStorage",
            "1.2.840.10008.5.1.4.1.1.481.4 RTBeamsTreatmentRecordStorage",
            "1.2.840.10008.5.1.4.34.10 RTBrachyApplicationSetupDeliveryInstructionStorage",
            "1.2.840.10008.5.1.4.1.1.481.6 RTBrachyTreatmentRecordStorage",
            "1.2.840.10008.5.1.4.1.1.481.2 RTDoseStorage", "1.2.840.10008.5.1.4.1.1.481.1 RTImageStorage",
            "1.2.840.10008.5.1.4.1.1.481.9 RTIonBeamsTreatmentRecordStorage",
            "1.2.840.10008.5.1.4.1.1.481.8 RTIonPlanStorage",
            "1.2.840.10008.5.1.4.1.1.481.10 RTPhysicianIntentStorage", "1.2.840.10008.5.1.4.1.1.481.5 RTPlanStorage",
            "1.2.840.10008.5.1.4.1.1.481.16 RTRadiationRecordSetStorage",
            "1.2.840.10008.5.1.4.1.1.481.17 RTRadiationSalvageRecordStorage",
            "1.2.840.10008.5.1.4.1.1.481.21 RTRadiationSetDeliveryInstructionStorage",
            "1.2.840.10008.5.1.4.1.1.481.12 RTRadiationSetStorage",
            "1.2.840.10008.5.1.4.1.1.481.11 RTSegmentAnnotationStorage",
            "1.2.840.10008.5.1.4.1.1.481.3 RTStructureSetStorage",
            "1.2.840.10008.5.1.4.1.1.481.22 RTTreatmentPreparationStorage",
            "1.2.840.10008.5.1.4.1.1.481.7 RTTreatmentSummaryRecordStorage",
            "1.2.840.10008.5.1.4.1.1.7 SecondaryCaptureImageStorage",
            "1.2.840.10008.5.1.4.1.1.66.4 SegmentationStorage",
            "1.2.840.10008.5.1.4.1.1.11.10 SegmentedVolumeRenderingVolumetricPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.88.72 SimplifiedAdultEchoSRStorage",
            "1.2.840.10008.5.1.4.1.1.9.7.4 SleepElectroencephalogramWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.66.2 SpatialFiducialsStorage",
            "1.2.840.10008.5.1.4.1.1.66.1 SpatialRegistrationStorage",
            "1.2.840.10008.5.1.4.1.1.78.6 SpectaclePrescriptionReportStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.3 StereometricRelationshipStorage",
            "1.2.840.10008.5.1.4.1.1.78.4 SubjectiveRefractionMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.68.1 SurfaceScanMeshStorage",
            "1.2.840.10008.5.1.4.1.1.68.2 SurfaceScanPointCloudStorage",
            "1.2.840.10008.5.1.4.1.1.66.5 SurfaceSegmentationStorage",
            "1.2.840.10008.5.1.4.1.1.481.18 TomotherapeuticRadiationRecordStorage",
            "1.2.840.10008.5.1.4.1.1.481.14 TomotherapeuticRadiationStorage",
            "1.2.840.10008.5.1.4.1.1.66.6 TractographyResultsStorage",
            "1.2.840.10008.5.1.4.1.1.9.1.1 TwelveLeadECGWaveformStorage",
            "1.2.840.10008.5.1.4.1.1.6.1 UltrasoundImageStorage",
            "1.2.840.10008.5.1.4.1.1.3.1 UltrasoundMultiframeImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.1.1 VideoEndoscopicImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.2.1 VideoMicroscopicImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.4.1 VideoPhotographicImageStorage",
            "1.2.840.10008.5.1.4.1.1.78.5 VisualAcuityMeasurementsStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.1 VLEndoscopicImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.2 VLMicroscopicImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.4 VLPhotographicImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.3 VLSlideCoordinatesMicroscopicImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.6 VLWholeSlideMicroscopyImageStorage",
            "1.2.840.10008.5.1.4.1.1.11.9 VolumeRenderingVolumetricPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.5 WideFieldOphthalmicPhotographyStereographicProjectionImageStorage",
            "1.2.840.10008.5.1.4.1.1.77.1.5.6 WideFieldOphthalmicPhotography3DCoordinatesImageStorage",
            "1.2.840.10008.5.1.4.1.1.200.8 XAPerformedProcedureProtocolStorage",
            "1.2.840.10008.5.1.4.1.1.11.5 XAXRFGrayscaleSoftcopyPresentationStateStorage",
            "1.2.840.10008.5.1.4.1.1.13.1.1 XRay3DAngiographicImageStorage",
            "1.2.840.10008.5.1.4.1.1.13.1.2 XRay3DCraniofacialImageStorage",
            "1.2.840.10008.5.1.4.1.1.12.1 XRayAngiographicImageStorage",
            "1.2.840.10008.5.1.4.1.1.88.67 XRayRadiationDoseSRStorage",
            "1.2.840.10008.5.1.4.1.1.12.2 XRayRadiofluoroscopicImageStorage",
            "1.2.840.10008.5.1.1.30 HardcopyColorImageStorage R",
            "1.2.840.10008.5.1.1.29 HardcopyGrayscaleImageStorage R",
            "1.2.840.10008.5.1.4.1.1.5 NuclearMedicineImageStorage R",
            "1.2.840.10008.5.1.4.1.1.9 StandaloneCurveStorage R",
            "1.2.840.10008.5.1.4.1.1.10 StandaloneModalityLUTStorage R",
            "1.2.840.10008.5.1.4.1.1.8 StandaloneOverlayStorage R",
            "1.2.840.10008.5.1.4.1.1.129 StandalonePETCurveStorage R",
            "1.2.840.10008.5.1.4.1.1.11 StandaloneVOILUTStorage R", "1.2.840.10008.5.1.1.27 StoredPrintStorage R",
            "1.2.840.10008.5.1.4.1.1.6 UltrasoundImageStorage R",
            "1.2.840.10008.5.1.4.1.1.3 UltrasoundMultiframeImageStorage R",
            "1.2.840.10008.5.1.4.1.1.77.1 VLImageStorage R", "1.2.840.10008.5.1.4.1.1.77.2 VLMultiframeImageStorage R",
            "1.2.840.10008.5.1.4.1.1.12.3 XRayAngiographicBiPlaneImageStorage R",
            "1.2.840.10008.5.1.4.1.1.88.2 DRAFT_SRAudioStorage",
            "1.2.840.10008.5.1.4.1.1.88.4 DRAFT_SRComprehensiveStorage",
            "1.2.840.10008.5.1.4.1.1.88.3 DRAFT_SRDetailStorage", "1.2.840.10008.5.1.4.1.1.88.1 DRAFT_SRTextStorage",
            "1.2.840.10008.5.1.4.1.1.9.1 DRAFT_WaveformStorage",
            "1.2.840.10008.5.1.4.34.1 DRAFT_RTBeamsDeliveryInstructionStorage",
            "1.2.840.10008.5.1.4.1.1.501.1 DICOS_CTImageStorage",
            "1.2.840.10008.5.1.4.1.1.501.2.1 DICOS_DigitalXRayImageStorageForPresentation",
            "1.2.840.10008.5.1.4.1.1.501.2.2 DICOS_DigitalXRayImageStorageForProcessing",
            "1.2.840.10008.5.1.4.1.1.501.3 DICOS_ThreatDetectionReportStorage",
            "1.2.840.10008.5.1.4.1.1.501.4 DICOS_2DAITStorage", "1.2.840.10008.5.1.4.1.1.501.5 DICOS_3DAITStorage",
            "1.2.840.10008.5.1.4.1.1.501.6 DICOS_QuadrupoleResonanceStorage",
            "1.2.840.10008.5.1.4.1.1.601.1 DICONDE_EddyCurrentImageStorage",
            "1.2.840.10008.5.1.4.1.1.601.2 DICONDE_EddyCurrentMultiframeImageStorage"
    };

    static {
        // The static block reads STORAGE, so it has to stay below that declaration; the loop gives
        // index i the constant STORAGE_BASE + i, for example index 2 gets 0x1102.
        for (int i = 0; i < STORAGE.length; i++) {
            // split works on every single space, so "1.2.840.10008.5.1.1.30
            // HardcopyColorImageStorage R" yields three fields and a string with no R yields two.
            // A doubled space would yield an empty field, making f[1] empty and the entry count as
            // retired.
            String[] f = STORAGE[i].split(" ");
            // The keyword serves as both name and short name; any third field marks the entry
            // retired, whatever that field holds, and every entry from the table has storage set.
            // The returned object is not kept in a field, so these entries are reachable only
            // through the UID table.
            create(STORAGE_BASE + i, f[0], f[1], f[1], f.length > 2, true);
        }
    }

    /**
     * Shared by the field initialisers and the static block: builds the SOPClassUID, sets its
     * retired flag, registers it under the constant and returns it.
     */
    private static SOPClassUID create(int constant, String value, String name, String shortname, boolean retired,
            boolean storage) {
        // Like TransferSyntax.create: the entry is registered under its constant in the UID table.
        SOPClassUID sopClassUID = new SOPClassUID(constant, value, name, shortname, storage);
        // The constructor takes only the storage flag, so retired is set in a separate step before
        // the entry goes into the table.
        sopClassUID.setRetired(retired);
        // UID, the superclass, is initialised before this class, so entries already holds its map
        // here. put replaces any entry that already has the same constant, so a duplicate constant
        // would silently drop the earlier entry rather than fail.
        entries.put(Integer.valueOf(constant), sopClassUID);
        // The field initialisers keep this return value as their named SOPClassUID; the static
        // block discards it.
        return sopClassUID;
    }
}
