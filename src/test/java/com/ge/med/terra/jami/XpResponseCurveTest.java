/*
 * Checks XpResponseCurve.response at points in several segments of the default curve and at two
 * points of a curve built from four given parameters. The expected values must match exactly,
 * since the delta is 0.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XpResponseCurveTest {

    @Test
    public void defaultCurveSegments() {
        XpResponseCurve curve = new XpResponseCurve();
        assertEquals(110.0, curve.response(100, 50), 0);
        assertEquals(90.0, curve.response(100, -50), 0);
        assertEquals(26.0, curve.response(100, -250), 0);
        assertEquals(520.0, curve.response(100, 300), 0);
        // With both arguments negated, the result is the negation of the 110 given for (100, 50).
        assertEquals(-110.0, curve.response(-100, -50), 0);
    }

    @Test
    public void givenParameters() {
        XpResponseCurve curve = new XpResponseCurve(10, 20, 1, 2);
        assertEquals(10.0, curve.response(5, 5), 0);
        assertEquals(80.0, curve.response(30, 20), 0);
    }
}
