package com.lanralix.neurosdk.neyrox;

/** PLACEHOLDER so the tree compiles; the real class comes with the Neyrox protocol issue. */
public class NeyroxSendBean implements Comparable<NeyroxSendBean> {
    public int dataType, groupType, groupSize, collectDigits, sendPriority;
    public byte[] willData;
    public boolean dataSendFinish;
    public NeyroxBleDataResponse mDataResponse;
    public NeyroxSendBean(byte[] data, int level, NeyroxBleDataResponse response) { }
    public boolean isTheSameOf(NeyroxSendBean b) { return false; }
    public byte[] willSendFrame() { return null; }
    public void resetGroup(int dataType, byte[] data) { }
    public void collectStopReset() { }
    public int compareTo(NeyroxSendBean o) { return 0; }
}
