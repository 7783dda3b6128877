/*
 * Checks the global switches of Jdt: what its main method prints, how system properties set the
 * switches, and the setter that keeps person names as read. The switches are read when the classes
 * load, so one test starts a child JVM that runs this class's own main and compares the single
 * line it prints. runMain captures standard output for the in-process check.
 */
package com.garberex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garberex.log.DefaultJdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class JdtTest {

    /** Runs a main method and gives what it printed. */
    public static String runMain(Runnable main) {
        // The old stream is put back in finally, so a failing main cannot leave System.out
        // redirected for later tests.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed reaches the buffer before it is turned into a
        // string.
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        // Decoded with the platform default charset, the same one the PrintStream used to encode.
        return out.toString();
    }

    @Test
    public void mainPrintsVersionBuildAndBuildTime() {
        String out = runMain(() -> Jdt.main(new String[0]));
        assertTrue(out, out.contains("Version: 1.60"));
        assertTrue(out, out.contains("Build: 1179"));
        // Both sides use Date.toString, so the expected build time is formatted in the same local
        // time zone as the printed one.
        assertTrue(out, out.contains("Buildtime: " + new Date(1150113194817L)));
    }

    /** Prints the switches as a JVM started with system properties sees them. */
    public static void main(String[] args) {
        // Printed without a newline, so the parent can compare the whole output with one
        // space-separated string.
        System.out.print(Jdt.isFixDA() + " " + Jdt.isWriteDefaultGroupLengths() + " " + Jdt.isReadIncompleteTag()
                + " " + Jdt.getMaxDataElementLength() + " " + DefaultJdtLogger.getLevel());
    }

    private static String location(Class c) throws Exception {
        // Resolves the directory or jar the class was loaded from, for building the child
        // classpath.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** The properties are read once, when the classes load: only a child JVM shows them. */
    @Test
    public void switchesFromSystemProperties() throws Exception {
        // The child runs this test class, which imports JUnit, so the classpath needs the main
        // classes, the test classes and the JUnit jar found through Test.class.
        String cp = location(Jdt.class) + File.pathSeparator + location(JdtTest.class) + File.pathSeparator
                + location(Test.class);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdt.types.fixda=TRUE",
                "-Djdt.io.grouplengths=yes", "-Djdt.io.readincompletetag=true", "-Djdt.io.maxdataelementlength=1000",
                "-Djdt.defaultjdtlogger.level=WARN", "-cp", cp, JdtTest.class.getName()).redirectErrorStream(true).start();
        // Standard error is merged so any failure text shows in the assertion message; all output
        // is read before waitFor so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        // only "true" counts as true, also for a switch whose default is true
        assertEquals("true false true 1000 " + DefaultJdtLogger.WARN, out);
    }

    @Test
    public void keepPNSetterKeepsTheNameAsRead() {
        assertEquals("Doe", new Person("Doe^^").toDICOMString());
        // The switch is static and global; the finally block resets it so later tests see the
        // default.
        Jdt.setKeepPN(true);
        try {
            assertEquals("Doe^^", new Person("Doe^^").toDICOMString());
        } finally {
            Jdt.setKeepPN(false);
        }
    }
}
