package com.garberex.dicom;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.Test;

public class JdtTest {

    /** Runs a main method and gives what it printed. */
    public static String runMain(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void mainPrintsVersionBuildAndBuildTime() {
        String out = runMain(() -> Jdt.main(new String[0]));
        assertTrue(out, out.contains("Version: 1.60"));
        assertTrue(out, out.contains("Build: 1179"));
        assertTrue(out, out.contains("Buildtime: " + new Date(1150113194817L)));
    }
}
