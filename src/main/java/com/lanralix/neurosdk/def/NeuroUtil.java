/*
 * Returns the current wall-clock time in fractional seconds since the Unix epoch, e.g. 1500 ms
 * becomes 1.5.
 */
package com.lanralix.neurosdk.def;

import java.util.Date;

public class NeuroUtil {
    public static double getCurrentTimeSec() {
        return 0.001 * new Date().getTime();
    }
}
