/*
 * Collects ECG sample values together with their sampling rate and start time. The rate is taken
 * from the client's load setting on initialize and on clearBeforeLoadData, and it is used to turn
 * the sample count into a duration text.
 */
package com.lanralix.neurosdk.data;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

/**
 * Data from ecg
 */

public class DataRecordEcg {
    /**
     * Real-time
     */
    public long ecgMeasureFreq = 250; // for empty value
    public ArrayList<Integer> ecgMeasureList = new ArrayList<Integer>();
    public long ecgMeasureStartTimeMs = NeyroxTools.getTimeNow();
    /**
     * Initialize with start time
     */
    public void initialize(long timeMs) {        ecgMeasureFreq = NBLEClient.getInstance().getEcgDataLoadFreq();
        // The list is emptied and the start time set; the rate was just reloaded from the client.
        ecgMeasureList.clear();
        ecgMeasureStartTimeMs = timeMs;
    }
    /**
     * Clear before loading
     */
    public void clearBeforeLoadData() {
        ecgMeasureList.clear();
        ecgMeasureFreq = NBLEClient.getInstance().getEcgDataLoadFreq();
    }
    /**
     * Add record
     */
    public void addEcgRecord(final ArrayList<Integer> datas) {
        // Appends in order; a null list throws.
        ecgMeasureList.addAll(datas);
    }
    /**
     * Get time
     */
    public String getEcgRealTimeS() {
        // size/freq is long division done before the cast, so the result is whole seconds: 1000
        // samples at 250 give "4 с", 1100 also give "4 с"; a rate of 0 throws ArithmeticException.
        return String.format("%.0f с", (double)(ecgMeasureList.size() / ecgMeasureFreq));
    }
    /**
     * getter/setter
     */
    public long getEcgMeasureFreq() {
        return ecgMeasureFreq;
    }
    public void setEcgMeasureFreq(long ecgMeasureFreq) {
        this.ecgMeasureFreq = ecgMeasureFreq;
    }
}
