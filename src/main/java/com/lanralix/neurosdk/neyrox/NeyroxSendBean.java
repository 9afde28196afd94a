package com.lanralix.neurosdk.neyrox;

import java.util.Arrays;

/**
 * One queued request of NeyroxClientImpl: its command (dataType), the frame payload still to be
 * sent (willData) and the response. Multi-step requests (groupType other than 1) are re-armed with
 * resetGroup. The queue is sorted by sendPriority, higher first; equal priorities keep their order.
 */
public class NeyroxSendBean implements Comparable<NeyroxSendBean> {
    public int dataType;
    public int groupType;
    public int groupSize;
    public int collectDigits;
    public int sendPriority;
    public byte[] willData;
    public boolean dataSendFinish;
    public NeyroxBleDataResponse mDataResponse;

    private boolean frameSent = false;

    public NeyroxSendBean(byte[] data, int priority, NeyroxBleDataResponse response) {
        willData = data;
        sendPriority = priority;
        mDataResponse = response;
    }

    /**
     * The same command with the same payload for the same caller, still waiting to be sent.
     */
    public boolean isTheSameOf(NeyroxSendBean bean) {
        return !frameSent && dataType == bean.dataType && Arrays.equals(willData, bean.willData)
                && mDataResponse == bean.mDataResponse;
    }

    /**
     * The payload to send now, or null once it went out.
     */
    public byte[] willSendFrame() {
        if (frameSent) return null;
        frameSent = true;
        return willData;
    }

    /**
     * Next step of a multi-step request: another command and payload to send.
     */
    public void resetGroup(int type, byte[] data) {
        dataType = type;
        willData = data;
        collectStopReset();
    }

    /**
     * The payload goes out again (a retry).
     */
    public void collectStopReset() {
        frameSent = false;
        dataSendFinish = false;
    }

    @Override
    public int compareTo(NeyroxSendBean other) {
        return Integer.compare(other.sendPriority, sendPriority);
    }
}
