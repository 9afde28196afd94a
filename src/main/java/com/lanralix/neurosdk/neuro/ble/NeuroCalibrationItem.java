/*
 * Plain data holder for one step: command byte, title, description, a needGraph flag, and a
 * mutable state that starts at NeuroNotifyData.STATE_NONE.
 */
package com.lanralix.neurosdk.neuro.ble;

public class NeuroCalibrationItem {
    public byte cmd;
    public String sTitle;
    public String sDescription;
    public int state;
    public boolean needGraph;

    public NeuroCalibrationItem(byte cmd, String sTitle, String sDescription, boolean needGraph) {
        this.cmd = cmd;
        this.sTitle = sTitle;
        this.sDescription = sDescription;
        this.state = NeuroNotifyData.STATE_NONE;
        this.needGraph = needGraph;
    }
}
