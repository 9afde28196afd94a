/*
 * Holds one PPG reading: a type, infrared, red and green sample lists, a value and a timestamp,
 * set by a constructor and read through getters.
 */
package com.lanralix.neurosdk.def;

import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

/**
 * Data class to work with NeuroEventOnline.PPG_DATA.
 */
public class NeuroPPGMeasurement {
    /**
     * Values for type; neither constructor checks that type is one of them.
     */
    public static final int TYPE_PPG_DATA = 0;
    public static final int TYPE_PPG_STATUS = 1;

    private int type;
    private ArrayList<Integer> irData;
    private ArrayList<Integer> redData;
    private double value;
    private long timeMs;
    private ArrayList<Integer> greenData;

    public NeuroPPGMeasurement(int type, ArrayList<Integer> irData, ArrayList<Integer> redData, ArrayList<Integer> greenData, double value, long timeMs) {
        this.type = type;
        this.irData = irData;
        this.redData = redData;
        this.greenData = greenData;
        this.value = value;
        this.timeMs = timeMs;
    }

    /**
     * Timestamps the reading with NeyroxTools.getTimeNow(). Unlike the accelerometer and EDA
     * holders, this class has no value-only constructor, so each list is whatever the caller
     * passes, kept by reference.
     */
    public NeuroPPGMeasurement(int type, ArrayList<Integer> irData, ArrayList<Integer> redData, ArrayList<Integer> greenData, double value) {
        this.type = type;
        this.irData = irData;
        this.redData = redData;
        this.greenData = greenData;
        this.value = value;
        this.timeMs = NeyroxTools.getTimeNow();
    }

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public ArrayList<Integer> getIrData() {
        return irData;
    }

    public ArrayList<Integer> getRedData() {
        return redData;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public ArrayList<Integer> getGreenData() {
        return greenData;
    }
}
