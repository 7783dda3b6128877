/*
 * Runs each licence-check main class in a child JVM whose classpath holds only the main classes,
 * and expects both to print the missing-key message while still exiting with status 0.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Both licence checks run as a user runs them: a child JVM on target/classes, where no jdt.key is. */
public class LicenceCheckTest {

    private static String run(String mainClass) throws Exception {
        // Only the code source of Jdt goes on the child classpath, so no test resources can supply
        // a key file.
        String classes = new File(Jdt.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, mainClass)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void withoutKeyFileBothChecksStop() throws Exception {
        // Guards the premise of the test: with a jdt.key visible here the expected message would
        // not be certain.
        assertNull(Jdt.class.getResource("/jdt.key"));
        for (String main : new String[] {"com.garberex.dicom.LicenseChecker", "com.garberex.dicom.Sleutel"}) {
            String out = run(main);
            assertTrue(main + ": " + out, out.contains("Unable to find key file 'jdt.key' in classpath"));
        }
    }
}
