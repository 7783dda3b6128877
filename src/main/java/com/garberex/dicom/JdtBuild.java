/*
 * Works out this library's version once, when the class loads, and stores it in static fields that
 * the package-private getters return. It tries three sources in turn: a static field read by
 * reflection, the package's Implementation-Version, and then each META-INF/MANIFEST.MF that the
 * class loader can see. The string it finds is split into major, minor, build, branch and an
 * optional build time. If no source gives a string, fixed fallback values are used. A malformed
 * string throws from the static initializer, so the class fails to load.
 */
package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Determines the version of this library: a 'major' and a 'minor' number, a
 * build number, a branch and a build time. The version is taken from the
 * JdtVersion class, the package or the manifest, in that order.
 */
class JdtBuild {

    /**
     * Static initializers run in text order, so LOG is already set when the static block below
     * logs through it.
     */
    private static JdtLogger LOG = Jdt.getJdtLoggerFactory().getJdtLogger(JdtBuild.class);
    private static String major, minor;
    private static int build;
    private static long buildTime;
    private static String branch;

    static {
        if (major == null) {
            String implementationVersion = null;

            try {
                implementationVersion = getImplementationVersionFromVersionClass();
            }
            catch (final Throwable ex) {
                LOG.debug("Unable to retrieve version from JdtVersion class, retrieving it from package");
            }

            if (implementationVersion == null) {
                implementationVersion = getImplementationVersionThroughPackage();
                if (implementationVersion == null) {
                    LOG.debug("Unable to retrieve 'Implementation-Version' attribute from package, retrieving it directly from manifest");
                    implementationVersion = getImplementationVersionFromManifestResource();
                    if (implementationVersion == null) {
                        LOG.debug("Unable to retrieve 'Jdt-Implementation-Version' attribute directly from manifest. Using 9.99.9999");
                    }
                }
            }


            if (implementationVersion != null) {
                // expected format: major.minor.build-branch.buildTime
                final String[] s = implementationVersion.split("\\.");
                if (s.length < 3) {
                    throw new RuntimeException("Unable to determine JDT version from manifest: " + implementationVersion);
                }

                major = s[0];
                minor = s[1];


                final int index = s[2].indexOf('-');
                if (index == -1) {
                    throw new RuntimeException("Unable to determine JDT version from manifest, no branch: " + implementationVersion);
                }
                final String buildS = s[2].substring(0, index);
                // Throws NumberFormatException if the text before the dash is not an integer, for
                // example "" when s[2] is "-main".
                build = Integer.parseInt(buildS);

                // At least one character must follow the dash: for "405-", index is 3 and the
                // length 4 is less than 5, so this throws.
                if (s[2].length() < index + 2) {
                    throw new RuntimeException("Unable to determine JDT version from manifest, no branch after dash: " + implementationVersion);
                }

                branch = s[2].substring(index + 1);
                // A missing fourth segment gives 0, and any segments after s[3] are ignored.
                buildTime = s.length > 3 ? Long.parseLong(s[3]) : 0;
            }
            else {
                major = "9";
                minor = "99";
                build = 9999;
                branch = "nobranch";
                buildTime = 0;
            }

        }
    }

    private static final String getImplementationVersionThroughPackage() {
        return JdtBuild.class.getPackage().getImplementationVersion();
    }

    private static final String getImplementationVersionFromManifestResource() {
        try {
            JdtBuild.class.getClassLoader();
            // Manifests are read in the class loader's resource order, and the first one that
            // carries the Jdt-specific attribute wins.
            Enumeration<URL> resources = JdtBuild.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                URL resourceURL = resources.nextElement();
                final Manifest manifest;
                try (InputStream in = resourceURL.openStream()) {
                    manifest = new Manifest(in);
                }

                final Attributes attr = manifest.getMainAttributes();
                if (attr != null) {
                    if (attr.getValue("Jdt-Implementation-Version") != null) {
                        return attr.getValue("Jdt-Implementation-Version");
                    }
                }
            }
            return null;
        }
        catch (Throwable th) {
            // Any failure while reading a manifest is logged and yields null, so the initializer
            // falls back to the default values.
            LOG.error(String.format("Exception while obtaining Implementation-Version attribute from META-INF/MANIFEST.MF directly: %s", th + ""), th);
        }
        return null;
    }

    private static String getImplementationVersionFromVersionClass() throws Exception {
        // The class is named by a string so that its absence only throws here; get(null) requires
        // the field to be static.
        final Class versionClass = Class.forName("com.garberex.dicom.JdtVersion");

        final Field versionField = versionClass.getDeclaredField("_version");
        return (String) versionField.get(null);


    }

    // prevent instances

    private JdtBuild() {
    }

    static String getMajorVersion() {
        return major;
    }

    static String getMinorVersion() {
        return minor;
    }

    static int getBuild() {
        return build;
    }

    static long getBuildTime() {
        return buildTime;
    }

    static String getBranch() {
        return branch;
    }
}
