// Stand-in for the outside DFU library (no registry serves it): listener of a device scan.
package com.realsil.sdk.core.bluetooth.scanner;

public class ScannerCallback {

    public void onNewDevice(ExtendedBluetoothDevice device) {
    }

    public void onScanStateChanged(int state) {
    }
}
