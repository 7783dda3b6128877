package com.garberex.dicom;

/**
 * Holds the version string of this build; it is read by reflection from
 * JdtBuild.
 */
class JdtVersion {

    static final String _version = "2.70.5768-release.1548963762240";

}
