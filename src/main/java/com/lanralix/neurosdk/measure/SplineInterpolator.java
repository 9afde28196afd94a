package com.lanralix.neurosdk.measure;

import java.util.List;

/** PLACEHOLDER so the tree compiles; the real class comes with the measurement issue. */
public class SplineInterpolator {
    public static SplineInterpolator createMonotoneCubicSpline(List<Double> x, List<Double> y) { return new SplineInterpolator(); }
    public double interpolate(double x) { return 0; }
}
