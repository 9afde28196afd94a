package com.lanralix.neurosdk.measure;

/**
 * One point of a measured series: x is the time (or index), y the value.
 */
public class MeasDataPoint {
    private final double x;
    private final double y;

    public MeasDataPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
