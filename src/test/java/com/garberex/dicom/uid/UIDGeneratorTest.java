/*
 * Runs UIDGenerator's main with and without a prefix and checks the printed UID. It must start
 * with the given prefix (or 1.2.3.4.5.6.7.8.9. without one), be at most 64 characters long and
 * have no component with a leading zero. Two runs must print different UIDs, and a prefix such as
 * 1.02 must be refused.
 */
package com.garberex.dicom.uid;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.JdtTest;

import org.junit.Test;

public class UIDGeneratorTest {

    @Test
    public void mainPrintsNewUidUnderPrefix() throws Exception {
        String a = JdtTest.runMain(() -> UIDGenerator.main(new String[] {"1.2.40.0.13"})).trim();
        // The two runs are 2 ms apart and must still print different UIDs.
        Thread.sleep(2);
        String b = JdtTest.runMain(() -> UIDGenerator.main(new String[] {"1.2.40.0.13"})).trim();
        String c = JdtTest.runMain(() -> UIDGenerator.main(new String[0])).trim();
        assertTrue(a, a.startsWith("1.2.40.0.13.") && a.length() <= 64);
        assertTrue(a, a.matches("(0|[1-9]\\d*)(\\.(0|[1-9]\\d*))*"));
        assertNotEquals(a, b);
        assertTrue(c, c.startsWith("1.2.3.4.5.6.7.8.9.") && c.length() <= 64);
    }

    @Test(expected = IllegalArgumentException.class)
    public void prefixBreakingUidRulesIsRefused() {
        UIDGenerator.main(new String[] {"1.02"});
    }
}
