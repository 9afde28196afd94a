package com.lanralix.neurosdk.measure;

import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * In-place forward FFT of n points (n a power of 2), done by commons-math3.
 */
public class FFT {
    private final int n;

    public FFT(int n) {
        this.n = n;
    }

    /** Transforms the first n values of re and im in place. */
    public void fft(double[] re, double[] im) {
        double[][] data = {java.util.Arrays.copyOf(re, n), java.util.Arrays.copyOf(im, n)};
        FastFourierTransformer.transformInPlace(data, DftNormalization.STANDARD, TransformType.FORWARD);
        System.arraycopy(data[0], 0, re, 0, n);
        System.arraycopy(data[1], 0, im, 0, n);
    }
}
