/*
 * Checks SplineInterpolator.createMonotoneCubicSpline. On a step the curve stays flat where the
 * data is flat, rises between without overshoot and returns the end values outside the points. It
 * reproduces collinear points exactly, and it refuses a single point, lists of different lengths
 * or x values that do not increase.
 */
package com.lanralix.neurosdk.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SplineInterpolatorTest {

    @Test
    public void aStepIsFollowedWithoutOvershootAndALineExactly() {
        SplineInterpolator step = SplineInterpolator.createMonotoneCubicSpline(
                Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0), Arrays.asList(0.0, 0.0, 1.0, 1.0, 1.0));
        assertEquals(0, step.interpolate(0.5), 0);
        assertEquals(1, step.interpolate(3.5), 0);
        // Between (1, 0) and (2, 1) the step's curve is symmetric about the midpoint, so x = 1.5
        // gives 0.5.
        assertEquals(0.5, step.interpolate(1.5), 1e-12);
        double last = 0;
        // Each sample across the rise must be no lower than the one before it and never above 1.
        for (double t = 1; t <= 2; t += 0.05) {
            double v = step.interpolate(t);
            assertTrue(v >= last && v <= 1);
            last = v;
        }
        // outside the points: the end values
        assertEquals(0, step.interpolate(-1), 0);
        assertEquals(1, step.interpolate(9), 0);

        SplineInterpolator line = SplineInterpolator.createMonotoneCubicSpline(
                Arrays.asList(0.0, 0.7, 2.0, 2.5), Arrays.asList(1.0, 2.4, 5.0, 6.0));
        // The points lie on y = 1 + 2x, so x = 1.5 must give 4.0.
        assertEquals(4.0, line.interpolate(1.5), 1e-12);
    }

    @Test
    public void pointsThatMakeNoCurveAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> SplineInterpolator.createMonotoneCubicSpline(
                Arrays.asList(1.0), Arrays.asList(1.0)));
        assertThrows(IllegalArgumentException.class, () -> SplineInterpolator.createMonotoneCubicSpline(
                Arrays.asList(0.0, 1.0), Arrays.asList(1.0, 2.0, 3.0)));
        // A repeated x value (1.0 twice) does not increase, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> SplineInterpolator.createMonotoneCubicSpline(
                Arrays.asList(0.0, 1.0, 1.0), Arrays.asList(1.0, 2.0, 3.0)));
    }
}
