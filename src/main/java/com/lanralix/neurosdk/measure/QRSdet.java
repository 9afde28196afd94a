package com.lanralix.neurosdk.measure;

import java.util.Arrays;

/**
 * Real-time QRS detector, one ECG sample per qrsDetect call. All state is static, so it serves one
 * stream at a time (HSSSearch offline, HSSSearchOnline live).
 *
 * Each sample is smoothed over 20 ms; the slope over 10 ms is squared and averaged over 100 ms.
 * A peak of this energy ends when the energy falls to half of it (or 250 ms later). The first 2 s
 * only learn the signal's level; then a peak is a beat when it reaches the threshold, set at a
 * quarter of the way from the running noise peak level up to the running QRS peak level, and
 * noise otherwise. Peaks within 200 ms of a beat are skipped. When no beat comes for 1.66 mean RR,
 * the largest noise peak since the beat is taken if it reaches half the threshold; if none does,
 * the QRS level is halved, so the detector follows a signal that grew smaller. The R peak is the
 * sample furthest from the line between the ends of the energy window.
 */
public class QRSdet {
    // Below this slope (input units per 10 ms) nothing counts as a QRS: a flat or only
    // quantisation-noisy signal gives no beats. Callers feed about 3600 per mV or up to 10000 per
    // record range, so this is well under 0.01 mV per 10 ms.
    private static final double MIN_SLOPE = 25;

    private static int sampleRate = 250;
    private static int smoothLen, slopeLag, winLen, refractory, timeout, learnLen, bufLen;
    private static double minEnergy;

    private static int[] raw;
    private static double[] smooth, energy;

    private static int n;
    private static long sumRaw;
    private static double sumEnergy, lastE;
    private static boolean tracking;
    private static double cand;
    private static int candAt;
    private static double learnMax, qrsLevel, noiseLevel, rrAvg;
    private static int lastBeatAt, searchFrom;
    private static double best;
    private static int bestR;

    /**
     * Sets the sample rate and takes the buffers; the state is reset by qrsDetect(0, 1).
     */
    public static void qrsDetInitAll(int sampleRate) {
        QRSdet.sampleRate = sampleRate;
        smoothLen = Math.max(1, (int) Math.round(0.02 * sampleRate));
        slopeLag = Math.max(1, (int) Math.round(0.01 * sampleRate));
        winLen = Math.max(1, (int) Math.round(0.1 * sampleRate));
        refractory = (int) Math.round(0.2 * sampleRate);
        timeout = (int) Math.round(0.25 * sampleRate);
        learnLen = 2 * sampleRate;
        bufLen = smoothLen + slopeLag + winLen + timeout + 2;
        double slope = MIN_SLOPE * slopeLag / (0.01 * sampleRate);
        minEnergy = slope * slope / 2;
        raw = new int[bufLen];
        smooth = new double[bufLen];
        energy = new double[bufLen];
        reset();
    }

    /**
     * With init == 1 resets the detector and returns 0. Otherwise takes one sample and returns 0,
     * or, when it has just found a beat, the number of samples back from this one to its R peak.
     */
    public static int qrsDetect(int datum, int init) {
        if (init == 1) {
            reset();
            return 0;
        }
        if (raw == null) return 0;
        int i = n % bufLen;
        // the first sample fills the history, so no slope shows at the start
        if (n == 0) {
            Arrays.fill(raw, datum);
            Arrays.fill(smooth, datum);
            sumRaw = (long) datum * smoothLen;
        }
        sumRaw += datum - raw[(n - smoothLen + bufLen) % bufLen];
        raw[i] = datum;
        smooth[i] = (double) sumRaw / smoothLen;
        double d = smooth[i] - smooth[(n - slopeLag + bufLen) % bufLen];
        sumEnergy += d * d - energy[(n - winLen + bufLen) % bufLen];
        energy[i] = d * d;
        double e = Math.max(0, sumEnergy) / winLen;

        int delay = 0;
        if (tracking) {
            if (e > cand) {
                cand = e;
                candAt = n;
            } else if (e < cand / 2 || n - candAt > timeout) {
                tracking = false;
                delay = onPeak(cand, candAt);
            }
        } else if (e > lastE) {
            tracking = true;
            cand = e;
            candAt = n;
        }
        lastE = e;

        if (delay == 0 && n >= learnLen && n - searchFrom > 1.66 * rrAvg) {
            if (best >= minEnergy && best >= threshold() / 2) {
                delay = beat(best, bestR);
            } else {
                qrsLevel /= 2;
                searchFrom = n;
                best = 0;
            }
        }
        n++;
        return delay;
    }

    /**
     * Releases the buffers; qrsDetInitAll takes them again.
     */
    public static void QRSDet_finalize() {
        raw = null;
        smooth = null;
        energy = null;
    }

    private static void reset() {
        n = 0;
        sumRaw = 0;
        sumEnergy = 0;
        lastE = 0;
        tracking = false;
        cand = 0;
        candAt = 0;
        learnMax = 0;
        qrsLevel = 0;
        noiseLevel = 0;
        rrAvg = sampleRate;
        lastBeatAt = -sampleRate;
        searchFrom = learnLen;
        best = 0;
        bestR = 0;
        if (energy != null) Arrays.fill(energy, 0);
    }

    private static double threshold() {
        return Math.max(minEnergy, noiseLevel + 0.25 * (qrsLevel - noiseLevel));
    }

    /** Sorts one energy peak; returns the delay to its R peak when it is a beat, else 0. */
    private static int onPeak(double peak, int at) {
        if (n < learnLen) {
            learnMax = Math.max(learnMax, peak);
            qrsLevel = learnMax;
            return 0;
        }
        if (at - lastBeatAt < refractory) return 0;
        int r = rPeak(at);
        if (peak >= threshold()) return beat(peak, r);
        noiseLevel += (peak - noiseLevel) / 8;
        if (peak > best) {
            best = peak;
            bestR = r;
        }
        return 0;
    }

    private static int beat(double peak, int r) {
        qrsLevel += (peak - qrsLevel) / 8;
        int rr = r - lastBeatAt;
        if (lastBeatAt >= 0 && rr < 3 * sampleRate) rrAvg += (rr - rrAvg) / 8;
        lastBeatAt = r;
        searchFrom = r;
        best = 0;
        return n - r;
    }

    /** The sample within the energy window of the peak at 'at' that lies furthest from its ends' line. */
    private static int rPeak(int at) {
        int from = Math.max(0, at - winLen - slopeLag - smoothLen + 2);
        double a = raw[from % bufLen];
        double b = raw[at % bufLen];
        int r = at;
        double far = -1;
        for (int k = from; k <= at; k++) {
            double base = a + (b - a) * (k - from) / Math.max(1, at - from);
            double dist = Math.abs(raw[k % bufLen] - base);
            if (dist > far) {
                far = dist;
                r = k;
            }
        }
        return r;
    }
}
