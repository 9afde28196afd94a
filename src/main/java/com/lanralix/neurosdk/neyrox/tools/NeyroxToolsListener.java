package com.lanralix.neurosdk.neyrox.tools;

public interface NeyroxToolsListener {
    /**
     * Receives a result of the given type (NeyroxTools.TYPE_RR or TYPE_HRV) together with its value
     * and time in ms.
     */
    void onGotData(int type, float value, long timeMs);
}
