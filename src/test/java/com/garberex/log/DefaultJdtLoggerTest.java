/*
 * Checks that DefaultJdtLogger's global level filters the messages of a logger obtained from Jdt's
 * factory, and that the output goes to the stream that was set, one "LEVEL message" line per call.
 * A level past OFF must be refused.
 */
package com.garberex.log;

import static org.junit.Assert.assertEquals;

import com.garberex.dicom.Jdt;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DefaultJdtLoggerTest {

    @Test
    public void levelAndOutputStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Level and stream are static, so both are restored in finally; the stream goes back to
        // System.out, not to whatever stream was set before.
        int old = DefaultJdtLogger.getLevel();
        DefaultJdtLogger.setOutputStream(out);
        try {
            DefaultJdtLogger.setLevel(DefaultJdtLogger.WARN);
            JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(getClass());
            log.info("quiet");
            log.warn("loud");
            log.error("louder");
            String nl = System.lineSeparator();
            assertEquals("WARN loud" + nl + "ERROR louder" + nl, out.toString());
        } finally {
            DefaultJdtLogger.setLevel(old);
            DefaultJdtLogger.setOutputStream(System.out);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownLevelIsRefused() {
        DefaultJdtLogger.setLevel(DefaultJdtLogger.OFF + 1);
    }
}
