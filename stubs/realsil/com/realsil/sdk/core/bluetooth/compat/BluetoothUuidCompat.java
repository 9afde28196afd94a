// Stand-in for the outside DFU library (no registry serves it): well-known Bluetooth service UUIDs.
package com.realsil.sdk.core.bluetooth.compat;

import android.os.ParcelUuid;

public class BluetoothUuidCompat {
    /**
     * HID over GATT, the Bluetooth SIG's service 0x1812.
     */
    public static final ParcelUuid HOGP = ParcelUuid.fromString("00001812-0000-1000-8000-00805f9b34fb");
}
