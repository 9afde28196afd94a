/*
 * Holds one Bluetooth scan result, with empty or zero defaults, and orders results by signal
 * strength so that sorting a list puts stronger devices first.
 */
package com.lanralix.neurosdk;

import android.bluetooth.BluetoothDevice;

// Class for a scanned bluetooth device
public class NeuroScanDeviceBean implements Comparable<NeuroScanDeviceBean> {
    private String deviceMac = "";
    private String deviceName = "";
    private int deviceRssi = 0;
    private String deviceNum = "";
    private BluetoothDevice device = null;

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }

    public void setDeviceRssi(int deviceRssi) {
        this.deviceRssi = deviceRssi;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }
    
    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
    
	// stronger signal first
	@Override
	public int compareTo(NeuroScanDeviceBean other) {
		// Example: RSSI -50 against -70 gives -((-50)-(-70)) = -20, so -50 sorts before -70; equal
		// RSSI values give 0.
		return -(getDeviceRssi() - other.getDeviceRssi());
	}
}
