package com.garberex.dicom;

/**
 * Keeps the version information of the toolkit. This class cannot be
 * instantiated or subclassed.
 */
class Version {

    /**
     * Private constructor to avoid that this class will be instantiated.
     */
    private Version() {
    }

    /**
     * Major version number.
     */
    static String getMajorVersion() {
        return "1";
    }

    /**
     * Minor version number.
     */
    static String getMinorVersion() {
        return "60";
    }

    /**
     * Gets a short version code.
     */
    static int getVersionCode() {
        return 1179;
    }

    /**
     * Gets a long version code.
     */
    static long getLongCode() {
        return 1150113194817L;
    }
}
