/*
 * Holds two series of computed points with a validity flag and a time. It gives the last or mean y
 * of each series, and each returns 0 when its series is empty.
 */
package com.lanralix.neurosdk.data;

import com.lanralix.neurosdk.measure.MeasDataPoint;

import java.util.ArrayList;

/**
 * One-time calculated measure result
 */

public class MeasResult {
    public ArrayList<MeasDataPoint> result = new ArrayList<MeasDataPoint>();
    public ArrayList<MeasDataPoint> result2 = new ArrayList<MeasDataPoint>();
    public boolean isValid = false;
    public long resultLastTime = 0;
    /**
     * Empties result and resets the flag and time; result2 keeps its points.
     */
    public void clear() {
        result.clear();
        isValid = false;
        resultLastTime = 0;
    }
    public double getLastValue() {
        if (result.size() == 0) return 0;
        return result.get(result.size()-1).getY();
    }
    public double getLastValue2() {
        if (result2.size() == 0) return 0;
        return result2.get(result2.size()-1).getY();
    }
    public double getAverageValue() {
        if (result.size() == 0) return 0;
        double sum = 0;
        for (int re=0; re<result.size(); re++) sum += result.get(re).getY();
        // Plain arithmetic mean of y: values 2, 4, 9 give 5.
        return sum / result.size();
    }
    public double getAverageValue2() {
        if (result2.size() == 0) return 0;
        double sum = 0;
        for (int re=0; re<result2.size(); re++) sum += result2.get(re).getY();
        return sum / result2.size();
    }
}
