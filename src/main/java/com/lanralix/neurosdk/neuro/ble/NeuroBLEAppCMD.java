/*
 * Pairs a command code with its payload bytes; the single-argument form fills the payload from
 * PrivateProtocol.getRequestData for that code.
 */
package com.lanralix.neurosdk.neuro.ble;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

public class NeuroBLEAppCMD {
    public int cmd;
    public byte[] data;

    public NeuroBLEAppCMD() {
    }
    public NeuroBLEAppCMD(int cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }
    public NeuroBLEAppCMD(int cmd) {
        this.cmd = cmd;
        this.data = PrivateProtocol.getRequestData(cmd);
    }
}
