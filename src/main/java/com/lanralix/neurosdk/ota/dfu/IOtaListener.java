/*
 * Declares four callbacks: connecting a Bluetooth device with an auto-connect flag, initializing,
 * handling a pending active image and starting the OTA process.
 */
package com.lanralix.neurosdk.ota.dfu;

import android.bluetooth.BluetoothDevice;

public interface IOtaListener {
    void connectRemoteDevice(BluetoothDevice remoteDevice, boolean autoConnect);
    void initialize();
    void onPendingActiveImage();

    void startOtaProcess();
}
