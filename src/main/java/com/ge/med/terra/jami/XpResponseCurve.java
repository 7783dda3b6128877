package com.ge.med.terra.jami;

/**
 * Defines an exponential curve for slowing the growth of the experience
 * point value.
 *
 */
public class XpResponseCurve {
    /** Delta bound of the linear segments
     */
    private double X1 = 100.0;
    /** Delta at which the exponential segment reaches the factor K2
     */
    private double X2 = 250.0;
    /** Range bonus multiplier below X1
     */
    private double K1 = 0.2;
    /** Growth factor of the exponential segment between X1 and X2
     */
    private double K2 = 3.0;

    /** Derived coefficient
     */
    private double A;

    /** Instantiates a new response curve.
     *
     * @param x1            the x1
     * @param x2            the x2
     * @param k1            the k1
     * @param k2            the k2
     */
    public XpResponseCurve(double x1, double x2, double k1, double k2) {
        X1 = x1;
        X2 = x2;
        K1 = k1;
        K2 = k2;

        init();
    }

    /** Instantiates a new response curve with defaults.
     */
    public XpResponseCurve() {
        init();
    }

    /**
     * Computes the exponential coefficient from the curve parameters.
     */
    private void init() {
        // Chosen so exp(A * (X2 - X1)) equals K2, so the exponential segments scale by K2 at delta
        // X2. Defaults give ln(3) / 150, about 0.0073. X1 equal to X2 divides by zero.
        A = Math.log(K2) / (X2 - X1);
    }

    /**
     * Maps a value and a delta onto the curve; results are rounded to
     * whole numbers.
     *
     * @param damage            the value
     * @param delta             the delta
     * @return the adjusted value
     */
    public double response(double damage, double delta) {

        //  explicit sign extraction just to keep the math general
        int sgn = 1;
        // Negative values are mirrored, delta included, so the curve is symmetric about zero; the
        // sign is restored on return.
        if(damage < 0.0) {
            damage = -damage;
            delta = -delta;
            sgn = -1;
        }

        double result = damage;

        //  non-negative deltas round down, negative deltas within X1 round up

        //  starting segment - direct offset
        if(delta <= X1 && delta >= 0) {
            result = Math.floor(damage + (K1 * delta));
         //  lower segment
        } else if(delta < 0 && delta >= -X1) {
            result = Math.ceil(damage + (K1 * delta));
        //  below -X1
        } else if(delta < -X1) {
            //  small values stay on the linear form
            if(damage <= K1 * X1) {
                // Here damage - K1 * X1 is not positive, so its log below would be undefined.
                result = Math.ceil(damage + (K1 * delta));
            //  otherwise exponential
            } else {
                // Meets the linear segment at delta -X1. Defaults, damage 100, delta -250: 80 / 3,
                // floored to 26.
                result = Math.floor(Math.exp(A * (delta + X1) + Math.log(damage - (K1 * X1))));
            }
        //  ahead bump
        } else if(delta > X1) {
            //  exponential growth continuing from the end of the linear segment
            result = Math.ceil(Math.exp(A * (delta - X1) + Math.log(damage + (K1 * X1))));
        }

        return result * sgn;
    }
}
