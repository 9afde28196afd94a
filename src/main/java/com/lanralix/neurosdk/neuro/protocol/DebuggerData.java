package com.lanralix.neurosdk.neuro.protocol;

/**
 * Demo signals of the simulated band, made by formula when the class loads.
 * ECGDEMO: ECG in millivolts at 1000 Hz, 8 normal beats (P, QRS and T waves as Gaussians) whose RR
 * interval swings 800 +- 48 ms with breathing; the trace replays seamlessly from its start.
 * PULSOXIM_IR, PULSOXIM_RED: pulse-oximeter counts at 25 Hz, 60 s of pulse waves at 75 beats per
 * minute; red pulses by half the relative depth of IR, which gives SpO2 about 98 %.
 */
public class DebuggerData {
    public static double[] ECGDEMO;
    public static long[] PULSOXIM_IR;
    public static long[] PULSOXIM_RED;

    // waves of one beat: amplitude mV, centre ms from the R peak, width ms
    private static final double[][] WAVES = {
            {0.15, -160, 25}, {-0.10, -30, 8}, {1.20, 0, 10}, {-0.25, 30, 8}, {0.30, 250, 40}};

    static {
        int beats = 8;
        int[] peaks = new int[beats];
        int len = 0;
        for (int k = 0; k < beats; k++) {
            peaks[k] = len;
            len += (int) Math.round(800 + 48 * Math.sin(2 * Math.PI * k / beats));
        }
        ECGDEMO = new double[len];
        for (int i = 0; i < len; i++) {
            for (int k = 0; k < beats; k++) {
                // the neighbours one trace length away make the wrap seamless
                for (int shift = -len; shift <= len; shift += len) {
                    for (double[] w : WAVES) {
                        double x = (i - peaks[k] - shift - w[1]) / w[2];
                        ECGDEMO[i] += w[0] * Math.exp(-0.5 * x * x);
                    }
                }
            }
        }

        int n = 25 * 60;
        PULSOXIM_IR = new long[n];
        PULSOXIM_RED = new long[n];
        for (int i = 0; i < n; i++) {
            double phase = (i % 20) / 20.0; // 20 samples a beat at 25 Hz
            // systolic peak and dicrotic wave; more blood absorbs more light, so the counts dip
            double pulse = Math.exp(-0.5 * Math.pow((phase - 0.25) / 0.08, 2))
                    + 0.4 * Math.exp(-0.5 * Math.pow((phase - 0.55) / 0.1, 2));
            PULSOXIM_IR[i] = Math.round(100000 * (1 - 0.01 * pulse));
            PULSOXIM_RED[i] = Math.round(80000 * (1 - 0.005 * pulse));
        }
    }
}
