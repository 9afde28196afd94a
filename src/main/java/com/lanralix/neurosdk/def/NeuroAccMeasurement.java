/*
 * Holds one accelerometer reading: a type, three axis sample lists, a single value and a
 * timestamp. Values are set only by a constructor and read through getters. The lists are stored
 * and returned as the same objects, so a change made on either side is seen by the other.
 */
package com.lanralix.neurosdk.def;

import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

/**
 * Data class to work with NeuroEventOnline.ACC_DATA.
 */
public class NeuroAccMeasurement {
    /**
     * Values for type; the constructors accept any int without checking it.
     */
    public static final int TYPE_ACC_DATA = 0;
    public static final int TYPE_ACC_FREQ = 1;

    private int type;
    private ArrayList<Integer> xData;
    private ArrayList<Integer> yData;
    private ArrayList<Integer> zData;
    private double value;
    private long timeMs;

    public NeuroAccMeasurement(int type, ArrayList<Integer> xData, ArrayList<Integer> yData, ArrayList<Integer> zData, double value, long timeMs) {
        this.type = type;
        this.xData = xData;
        this.yData = yData;
        this.zData = zData;
        this.value = value;
        this.timeMs = timeMs;
    }

    /**
     * Stamps the reading with NeyroxTools.getTimeNow() at construction instead of taking a time.
     */
    public NeuroAccMeasurement(int type, ArrayList<Integer> xData, ArrayList<Integer> yData, ArrayList<Integer> zData, double value) {
        this.type = type;
        this.xData = xData;
        this.yData = yData;
        this.zData = zData;
        this.value = value;
        this.timeMs = NeyroxTools.getTimeNow();
    }
    /**
     * Value-only form: it creates three empty lists, so the axis getters return empty lists rather
     * than null.
     */
    public NeuroAccMeasurement(int type, double value) {
        this.type = type;
        this.xData = new ArrayList<>();
        this.yData = new ArrayList<>();
        this.zData = new ArrayList<>();
        this.value = value;
        this.timeMs = NeyroxTools.getTimeNow();
    }

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public ArrayList<Integer> getxData() {
        return xData;
    }

    public ArrayList<Integer> getyData() {
        return yData;
    }

    public ArrayList<Integer> getzData() {
        return zData;
    }

    public long getTimeMs() {
        return timeMs;
    }

}
