// Stand-in for the outside DFU library (no registry serves it): its global GATT switches.
package com.realsil.sdk.core.bluetooth;

public class GlobalGatt {
    /**
     * When set, a GATT link that ends in an error or an abort is closed, not only disconnected.
     */
    public static boolean CLOSE_GATT_ENABLED = true;
}
