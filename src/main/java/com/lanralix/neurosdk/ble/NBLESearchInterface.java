/*
 * Declares starting a BLE scan that reports to a listener, stopping it, and asking whether one
 * runs.
 */
package com.lanralix.neurosdk.ble;

import com.lanralix.neurosdk.NeuroBLEScanResponse;

/**
 * Интерфейс поиска BLE устройств
 *
 */
public interface NBLESearchInterface {

      void startScanBle(NeuroBLEScanResponse scanResponse, int timeoutSec);
    void stopScanBle();
    boolean isScanning();
}
