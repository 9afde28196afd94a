// Stand-in for the outside DFU library (no registry serves it): the settings of one update.
package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.gatt.GattConfig;

/**
 * The stand-in's transfer uses the band's address, the image file, the GATT settings and the
 * notification timeout. The rest (actions, battery, version and chip checks, link tuning) belong
 * to the band's side of a vendor update and are taken without effect.
 */
public class DfuConfig {
    private String address;
    private BinParameters binParameters;
    private GattConfig gattConfig;
    private int otaWorkMode;
    private int notificationTimeout = 10000;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BinParameters getBinParameters() {
        return binParameters;
    }

    public void setBinParameters(BinParameters binParameters) {
        this.binParameters = binParameters;
    }

    public GattConfig getGattConfig() {
        return gattConfig;
    }

    public void setGattConfig(GattConfig gattConfig) {
        this.gattConfig = gattConfig;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        this.otaWorkMode = otaWorkMode;
    }

    /**
     * How long, in ms, the band may take to confirm a write.
     */
    public int getNotificationTimeout() {
        return notificationTimeout;
    }

    public void setNotificationTimeout(int notificationTimeout) {
        this.notificationTimeout = notificationTimeout;
    }

    public void setLocalName(String localName) {
    }

    public void addErrorAction(int action) {
    }

    public void removeErrorAction(int action) {
    }

    public void addCompleteAction(int action) {
    }

    public void removeCompleteAction(int action) {
    }

    public void setSecretKey(byte[] key) {
    }

    public void setBreakpointResumeEnabled(boolean enabled) {
    }

    public void setAutomaticActiveEnabled(boolean enabled) {
    }

    public void setBatteryCheckEnabled(boolean enabled) {
    }

    public void setLowBatteryThreshold(int threshold) {
    }

    public void setBatteryLevelFormat(int format) {
    }

    public void setVersionCheckEnabled(boolean enabled) {
    }

    public void setVersionCheckMode(int mode) {
    }

    public void setIcCheckEnabled(boolean enabled) {
    }

    public void setSectionSizeCheckEnabled(boolean enabled) {
    }

    public void setThroughputEnabled(boolean enabled) {
    }

    public void setWaitActiveCmdAckEnabled(boolean enabled) {
    }

    public void setConParamUpdateLatencyEnabled(boolean enabled) {
    }

    public void setLatencyTimeout(int timeout) {
    }

    public void setHandoverTimeout(int timeout) {
    }

    public void setWaitDisconnectWhenEnterOtaMode(boolean enabled) {
    }

    public void setLogLevel(int level) {
    }

    public void setMtuUpdateEnabled(boolean enabled) {
    }

    public void setBufferCheckMtuUpdateMechanism(int mechanism) {
    }

    public void setFlowControlEnabled(boolean enabled) {
    }

    public void setFlowControlInterval(int interval) {
    }

    public void setFlowControlIntervalUnit(int unit) {
    }
}
