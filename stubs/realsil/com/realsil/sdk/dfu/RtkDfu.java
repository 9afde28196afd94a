// Stand-in for the outside DFU library (no registry serves it): the DFU library's entry point.
package com.realsil.sdk.dfu;

import android.content.Context;

public class RtkDfu {
    /**
     * When set, the DFU adapter logs every chunk it writes.
     */
    public static boolean DEBUG = false;

    public static void initialize(Context context, boolean debug) {
        DEBUG = debug;
    }
}
