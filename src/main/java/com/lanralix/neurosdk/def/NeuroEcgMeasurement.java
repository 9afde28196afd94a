/*
 * Holds one ECG-related reading: a type from the TYPE_ constants, a sample list, a value and a
 * timestamp, all fixed at construction and read through getters.
 */
package com.lanralix.neurosdk.def;

import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

/**
 * Data class to work with NeuroEventOnline.ECG_DATA.
 */
public class NeuroEcgMeasurement {
    public static final int TYPE_HRV = 0;
    public static final int TYPE_RR = 1;
    public static final int TYPE_ECG_DATA = 2;
    public static final int TYPE_ECG_STATUS = 3;

    private int type;
    private ArrayList<Integer> ecgData;
    private double value;
    private long timeMs;

    public NeuroEcgMeasurement(int type, ArrayList<Integer> ecgData, double value, long timeMs) {
        this.type = type;
        this.ecgData = ecgData;
        this.value = value;
        this.timeMs = timeMs;
    }

    /**
     * Takes the timestamp from NeyroxTools.getTimeNow() at construction. The list is kept and
     * returned by reference, not copied.
     */
    public NeuroEcgMeasurement(int type, ArrayList<Integer> ecgData, double value) {
        this.type = type;
        this.ecgData = ecgData;
        this.value = value;
        this.timeMs = NeyroxTools.getTimeNow();
    }

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public ArrayList<Integer> getEcgData() {
        return ecgData;
    }

    public long getTimeMs() {
        return timeMs;
    }
}
