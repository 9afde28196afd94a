package com.lanralix.neurosdk.ble;

/**
 * BLE gatt timeout listener
 */

public interface NBLEServiceTimeoutListener {
    /**
     * Timeout occured
     */
    void onTimeout(int error);
}
