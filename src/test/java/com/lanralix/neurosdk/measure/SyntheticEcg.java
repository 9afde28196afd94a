package com.lanralix.neurosdk.measure;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Test input: an ECG in mV with its R peaks (1 mV) at known times, with P and T waves, Q and S
 * dips, baseline wander and a little noise.
 */
public class SyntheticEcg {

    /** R peak times in s from 0.5 s on, RR = 810 + 30 sin(2 pi f t) ms: 780 to 840 ms. */
    public static List<Double> beats(double seconds, double f) {
        List<Double> beats = new ArrayList<>();
        for (double t = 0.5; t < seconds - 0.5; t += 0.81 + 0.03 * Math.sin(2 * Math.PI * f * t)) {
            beats.add(t);
        }
        return beats;
    }

    /** The ECG at fs samples a second; tWave is the T wave's height in mV. */
    public static double[] ecg(List<Double> beats, int fs, double seconds, double tWave) {
        Random noise = new Random(1);
        double[] y = new double[(int) (seconds * fs)];
        int first = 0;
        for (int i = 0; i < y.length; i++) {
            double t = (double) i / fs;
            while (first < beats.size() - 1 && beats.get(first) < t - 0.5) first++;
            double v = 0.1 * Math.sin(2 * Math.PI * 0.3 * t) + 0.01 * noise.nextGaussian();
            for (int k = first; k < beats.size() && beats.get(k) < t + 0.3; k++) {
                double d = t - beats.get(k);
                v += 0.15 * wave(d + 0.16, 0.025) - 0.1 * wave(d + 0.025, 0.008) + wave(d, 0.01)
                        - 0.25 * wave(d - 0.025, 0.008) + tWave * wave(d - 0.28, 0.05);
            }
            y[i] = v;
        }
        return y;
    }

    /** As BaevResult takes a record: x in s, y in mV. */
    public static ArrayList<MeasDataPoint> points(double[] ecg, int fs) {
        ArrayList<MeasDataPoint> points = new ArrayList<>();
        for (int i = 0; i < ecg.length; i++) points.add(new MeasDataPoint((double) i / fs, ecg[i]));
        return points;
    }

    private static double wave(double d, double width) {
        return Math.exp(-d * d / (2 * width * width));
    }
}
