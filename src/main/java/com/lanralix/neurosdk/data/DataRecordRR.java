/*
 * Stores RR intervals as points whose x is seconds since the start time and whose y is the
 * interval. It gives range ends for those x values and a running variability value over the points
 * added since the last reset.
 */
package com.lanralix.neurosdk.data;

import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

/**
 * Data from RR
 */

public class DataRecordRR {
    /**
     * Real-time
     */
    public ArrayList<MeasDataPoint> rrMeasureList = new ArrayList<MeasDataPoint>();
    public long ecgMeasureStartTime = NeyroxTools.getTimeNow();
    /**
     * Initialize with start time
     */
    public void initialize(long timeMs) {
        rrMeasureList.clear();
        ecgMeasureStartTime = timeMs;
    }
    /**
     * Clear before loading
     */
    public void clearBeforeLoadData() {
        rrMeasureList.clear();
    }
    /**
     * Add record
     */
    public void addRRRealTimeData(final int rr, final long timeMs) {
        // x is the elapsed time in seconds: a timeMs 2500 ms after the start gives x = 2.5.
        rrMeasureList.add(new MeasDataPoint((timeMs - ecgMeasureStartTime)  * 0.001, rr));
    }
    /**
     * Get min time stamp
     */
    public double getMinRRX() {
        // An empty list gives 0, paired with the 1 from getMaxRRX to keep a non-empty range.
        if (0 == rrMeasureList.size()) return 0;
        return rrMeasureList.get(0).getX();
    }
    /**
     * Get max time stamp
     */
    public double getMaxRRX() {
        // The maximum is padded so it always exceeds the minimum: one point at x=3 gives 4,
        // several points add 0.1 to the last x.
        if (0 == rrMeasureList.size()) return 1;
        if (1 == rrMeasureList.size()) return 1 + rrMeasureList.get(0).getX();
        return 0.1 + rrMeasureList.get(rrMeasureList.size()-1).getX();
    }

    /**
     * Calculate HRV
     */
    public static final int HRV_ECG_RR_COUNT = 100;
    public int indexHRV = 0;
    public double getHRV() {
        // Returns 0 until at least 100 points exist past indexHRV; 0 also results when every
        // difference is skipped.
        if (rrMeasureList.size() - indexHRV < HRV_ECG_RR_COUNT) return 0;
        double hrv = 0;
        int hrv_count = 0;
        for (int r=1 + indexHRV; r<rrMeasureList.size(); r++) {
            // Mean absolute difference of neighbouring intervals, each truncated to int; y values
            // 800, 820, 790 give 20 and 30, mean 25, and any jump above 180 is left out of sum and
            // count.
            int drr = (int)Math.abs(rrMeasureList.get(r).getY() - rrMeasureList.get(r-1).getY());
            if (drr > 180) continue; // bad format
            hrv += drr;
            ++hrv_count;
        }
        if (hrv_count > 0) return hrv / hrv_count;
        return 0;
    }
    /**
     * Has required values for display
     */
    public boolean hasCurrentHRV() {
        return rrMeasureList.size() - indexHRV >= HRV_ECG_RR_COUNT;
    }
    public void resetCurrentHRV() {
        // Moves the window start to the current end, so hasCurrentHRV stays false until 100 new
        // points arrive.
        indexHRV = rrMeasureList.size();
    }
}
