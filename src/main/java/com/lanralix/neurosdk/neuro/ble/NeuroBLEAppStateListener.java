/*
 * Callbacks for device state, mode state, errors, handled commands and loaded data; the firmware
 * updater calls onGotCmd and onError.
 */
package com.lanralix.neurosdk.neuro.ble;

import java.util.HashMap;

// BLE Neuro Interface Work Listener
public interface NeuroBLEAppStateListener {
    void onDeviceStateChange(int newState);
    void onModeStateChange(int modeState);
    void onError(int error);
    void onGotCmd(int cmd);
    void onLoadData(int i, HashMap<String, Object> map);
}
