package com.lanralix.neurosdk.neuro.protocol;

/** PLACEHOLDER so the tree compiles; the real class comes with the demo issue. */
public class DebuggerData {
    public static double[] ECGDEMO = new double[1000];
    public static long[] PULSOXIM_IR = new long[25], PULSOXIM_RED = new long[25];
}
