/*
 * Enumerates three device-type constants for choosing a BLE client.
 */
package com.lanralix.neurosdk;

public enum NeuroBLEClientType {
    DEVICE_TYPE_DEBUGGER,
    DEVICE_TYPE_NEUROTRACKER,
    DEVICE_TYPE_YCBLE
}
