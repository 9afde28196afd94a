package com.lanralix.neurosdk.neyrox.tools;

public interface NeyroxToolsListener {
    /**
     * Receives a data_ch1 value together with rr_interval and rr_unixts.
     */
    void onGotData(int data_ch1, float rr_interval, long rr_unixts);
}
