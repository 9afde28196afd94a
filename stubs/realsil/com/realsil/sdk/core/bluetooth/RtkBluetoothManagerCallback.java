// Stand-in for the outside DFU library (no registry serves it): listener of RtkBluetoothManager.
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;

public class RtkBluetoothManagerCallback {

    public void onBleAclConnectionStateChanged(BluetoothDevice device, boolean state) {
    }

    public void onAclConnectionStateChanged(BluetoothDevice device, boolean state) {
    }
}
