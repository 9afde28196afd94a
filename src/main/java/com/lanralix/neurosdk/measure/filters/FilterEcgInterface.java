/*
 * Contract for block ECG filters: output size, block update, state reset.
 */
package com.lanralix.neurosdk.measure.filters;

public interface FilterEcgInterface {
    int getSize();
    double[] update(boolean isFirst, double[] ECG);
    void reset();
}
