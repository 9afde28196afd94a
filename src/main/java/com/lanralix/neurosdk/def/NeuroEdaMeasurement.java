/*
 * Holds one EDA reading: a type, two sample lists z1 and z2, a value and a timestamp, set by a
 * constructor and read through getters. The lists are stored and returned as the same objects,
 * without copying.
 */
package com.lanralix.neurosdk.def;

import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

/**
 * Data class to work with NeuroEventOnline.EDA_DATA.
 */
public class NeuroEdaMeasurement {
    public static final int TYPE_EDA_DATA = 0;
    public static final int TYPE_EDA_FREQ = 1;

    private int type;
    private ArrayList<Integer> z1Data;
    private ArrayList<Integer> z2Data;
    private double value;
    private long timeMs;

    public NeuroEdaMeasurement(int type, ArrayList<Integer> z1Data, ArrayList<Integer> z2Data, double value, long timeMs) {
        this.type = type;
        this.z1Data = z1Data;
        this.z2Data = z2Data;
        this.value = value;
        this.timeMs = timeMs;
    }

    /**
     * Uses NeyroxTools.getTimeNow() as the timestamp instead of a supplied time.
     */
    public NeuroEdaMeasurement(int type, ArrayList<Integer> z1Data, ArrayList<Integer> z2Data, double value) {
        this.type = type;
        this.z1Data = z1Data;
        this.z2Data = z2Data;
        this.value = value;
        this.timeMs = NeyroxTools.getTimeNow();
    }
    /**
     * Value-only form: both lists start empty, so getZ1Data and getZ2Data return empty lists
     * rather than null.
     */
    public NeuroEdaMeasurement(int type, double value) {
        this.type = type;
        this.z1Data = new ArrayList<>();
        this.z2Data = new ArrayList<>();
        this.value = value;
        this.timeMs = NeyroxTools.getTimeNow();
    }

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public ArrayList<Integer> getZ1Data() {
        return z1Data;
    }

    public ArrayList<Integer> getZ2Data() {
        return z2Data;
    }

    public long getTimeMs() {
        return timeMs;
    }

}
