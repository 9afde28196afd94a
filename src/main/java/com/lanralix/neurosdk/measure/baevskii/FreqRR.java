/*
 * Histogram bin of RR intervals: inclusive bounds min..max and a count.
 */
package com.lanralix.neurosdk.measure.baevskii;

public class FreqRR {
    public int min;
    public int max;
    public long cnt;
}
