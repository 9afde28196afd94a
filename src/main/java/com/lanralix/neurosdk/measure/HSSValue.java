/*
 * Holds one HSS measurement as public mutable fields with zero defaults, except hrv, which starts
 * at -1.
 */
package com.lanralix.neurosdk.measure;

/**
 * HSS measurement information
 *
 */
public class HSSValue {

    public double time_sec = 0;

    public int valueHSS = 0;
    public long time_ms = 0;

    public int t_start = 0;
    public int t_stop = 0;

    public double valueRRs = 0;
    public double valueRRms = 0;

    public int hrv = -1;

}
