package com.lanralix.neurosdk.measure;

import java.util.Arrays;
import java.util.List;

/**
 * Monotone cubic interpolation (cubic Hermite pieces with Fritsch-Carlson tangents): the curve
 * passes through every point and, between two points, never leaves the range of their values, so
 * a rhythmogram resampled with it gets no overshoot.
 */
public class SplineInterpolator {
    private final double[] x;
    private final double[] y;
    private final double[] m;

    private SplineInterpolator(double[] x, double[] y, double[] m) {
        this.x = x;
        this.y = y;
        this.m = m;
    }

    /**
     * x must rise strictly and have as many values as y, at least two; otherwise
     * IllegalArgumentException.
     */
    public static SplineInterpolator createMonotoneCubicSpline(List<Double> x, List<Double> y) {
        int n = x.size();
        if (n < 2 || y.size() != n) {
            throw new IllegalArgumentException("x and y must hold the same number of points, at least 2");
        }
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x.get(i);
            ys[i] = y.get(i);
        }
        // secant slopes of the pieces
        double[] d = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            if (!(xs[i + 1] > xs[i])) {
                throw new IllegalArgumentException("x must rise strictly");
            }
            d[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
        }
        // tangents: mean of the secants, 0 at a local extremum
        double[] m = new double[n];
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int i = 1; i < n - 1; i++) {
            m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
        }
        // shorten tangents that would make a piece overshoot
        for (int i = 0; i < n - 1; i++) {
            if (d[i] == 0) {
                m[i] = 0;
                m[i + 1] = 0;
            } else {
                double a = m[i] / d[i];
                double b = m[i + 1] / d[i];
                double h = a * a + b * b;
                if (h > 9) {
                    double t = 3 / Math.sqrt(h);
                    m[i] = t * a * d[i];
                    m[i + 1] = t * b * d[i];
                }
            }
        }
        return new SplineInterpolator(xs, ys, m);
    }

    /**
     * Value at t; outside the points the first or last value.
     */
    public double interpolate(double t) {
        int n = x.length;
        if (t <= x[0]) return y[0];
        if (t >= x[n - 1]) return y[n - 1];
        int i = Arrays.binarySearch(x, t);
        if (i >= 0) return y[i];
        i = -i - 2;
        double h = x[i + 1] - x[i];
        double s = (t - x[i]) / h;
        double s2 = s * s;
        double s3 = s2 * s;
        return (2 * s3 - 3 * s2 + 1) * y[i] + (s3 - 2 * s2 + s) * h * m[i]
                + (3 * s2 - 2 * s3) * y[i + 1] + (s3 - s2) * h * m[i + 1];
    }
}
