/*
 * Keeps the latest known status of a wristband: skin contact and wetness, battery state, level and
 * voltage, firmware version and model id. Each value is set and read through a getter and setter
 * pair. setDeviceId also normalises the raw id to one of two model ids, which isDeviceSupportEDA
 * then checks. Until the setters run, the states are unknown, the numbers are 0 and the firmware
 * version is empty.
 */
package com.lanralix.neurosdk.def;

public class NeuroDeviceInfo {

    public static final int STATE_SKIN_UNKNOWN = 0;
    public static final int STATE_SKIN_ON = 1;
    public static final int STATE_SKIN_OFF = 2;
    public static final int STATE_SKIN_IGNORE = 3;

    private int skinState = STATE_SKIN_UNKNOWN;
    private int skinWetState = STATE_SKIN_UNKNOWN;


    public int getSkinState() {
        return skinState;
    }

    public int getSkinWetState() {
        return skinWetState;
    }

    public void setSkinState(int state) {
        skinState = state;
    }

    public void setSkinWetState(int state) {
        skinWetState = state;
    }

    public boolean isSkinStateOn() {
        if (skinState == STATE_SKIN_ON) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wetness reuses the skin constants, so only STATE_SKIN_ON counts as wet; UNKNOWN, OFF and
     * IGNORE all give false.
     */
    public boolean isSkinWet() {
        if (skinWetState == STATE_SKIN_ON) {
            return true;
        } else {
            return false;
        }
    }

    public static final int STATE_BAT_UNKNOWN = 0;
    public static final int STATE_BAT_NORMAL = 1;
    public static final int STATE_BAT_LOW = 2;
    public static final int STATE_BAT_CHARGING = 3;
    public static final int STATE_BAT_FULL = 4;

    private int deviceBatteryState = STATE_BAT_UNKNOWN;
    private int deviceBatteryValue = 0;
    private int deviceBatteryVoltage = 0;

    public int getDeviceBatteryState() {
        return deviceBatteryState;
    }

    public int getDeviceBatteryValue() {
        return deviceBatteryValue;
    }

    public void setDeviceBatteryState(int state) {
        deviceBatteryState = state;
    }

    public void setDeviceBatteryValue(int value) {
        deviceBatteryValue = value;
    }

    public int getDeviceBatteryVoltage() {
        return deviceBatteryVoltage;
    }

    public void setDeviceBatteryVoltage(int voltage) {
        deviceBatteryVoltage = voltage;
    }

    private String sFwareVersion = "";

    public String getFwareVersion() {
        return sFwareVersion;
    }


    /**
     * Any value outside the five constants, for example 7, also returns "unknown".
     */
    public String getDeviceBatteryStateStr() {
        switch (deviceBatteryState) {
            case NeuroDeviceInfo.STATE_BAT_UNKNOWN:
                return "unknown";
            case NeuroDeviceInfo.STATE_BAT_NORMAL:
                return "normal";
            case NeuroDeviceInfo.STATE_BAT_LOW:
                return "low";
            case NeuroDeviceInfo.STATE_BAT_CHARGING:
                return "charging";
            case NeuroDeviceInfo.STATE_BAT_FULL:
                return "full";
        }
        return "unknown";
    }

    public void setFwareVersion(String version) {
        sFwareVersion = version;
    }

    private int deviceId = 0;

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Always stores one of two model ids. A raw id of 163, or any id other than the two known
     * ones, is mapped by name: a name containing "Neyrox Pro" gives PRO_184, and anything else
     * gives N1_171. For example, (999, "Neyrox Pro 2") stores PRO_184 and (999, "Band") stores
     * N1_171. sDevName is read only in these mapped cases, so it must be non-null there.
     */
    public void setDeviceId(int deviceId, String sDevName) {
        if (deviceId == 163) {  // device id from old Neyrox Pro
            if (sDevName.contains("Neyrox Pro")) {
                this.deviceId = WristbandModel.WRISTBAND_MODEL_NEYROX_PRO_184.getId();
            } else {
                this.deviceId = WristbandModel.WRISTBAND_MODEL_NEYROX_N1_171.getId();
            }
        } else {
            if (deviceId == WristbandModel.WRISTBAND_MODEL_NEYROX_PRO_184.getId()) {
                this.deviceId = deviceId;
            } else if (deviceId == WristbandModel.WRISTBAND_MODEL_NEYROX_N1_171.getId()) {
                this.deviceId = deviceId;
            } else {
                if (sDevName.contains("Neyrox Pro")) {
                    this.deviceId = WristbandModel.WRISTBAND_MODEL_NEYROX_PRO_184.getId();
                } else {
                    this.deviceId = WristbandModel.WRISTBAND_MODEL_NEYROX_N1_171.getId();
                }
            }
        }
    }

    /**
     * Compares the stored id with the PRO_184 and PRO_171 model ids; any other id gives false.
     */
    public boolean isDeviceSupportEDA() {
        if (deviceId == WristbandModel.WRISTBAND_MODEL_NEYROX_PRO_184.getId()
            || deviceId == WristbandModel.WRISTBAND_MODEL_NEYROX_PRO_171.getId()) {
            return true;
        } else {
            return false;
        }
    }
}
