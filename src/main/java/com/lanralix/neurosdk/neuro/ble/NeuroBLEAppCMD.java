package com.lanralix.neurosdk.neuro.ble;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

/**
 * One queued request: the command code and the bytes to send for it.
 */
public class NeuroBLEAppCMD {
    public int mRequestLastCmd;
    public byte[] mass;

    public NeuroBLEAppCMD() {
    }
    public NeuroBLEAppCMD(int mRequestLastCmd, byte[] mass) {
        this.mRequestLastCmd = mRequestLastCmd;
        this.mass = mass;
    }
    /**
     * The payload is built from the code by PrivateProtocol.getRequestData.
     */
    public NeuroBLEAppCMD(int mRequestLastCmd) {
        this.mRequestLastCmd = mRequestLastCmd;
        this.mass = PrivateProtocol.getRequestData(mRequestLastCmd);
    }
}
