/*
 * Three no-argument callbacks signalling a change to bin info, device info or the file path.
 */
package com.lanralix.neurosdk.ota.dfu;

public interface IOtaViewModelListener {
    void onBinInfoChange();
    void onDeviceInfoChange();
    void onFilePathChange();
}
