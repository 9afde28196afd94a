/*
 * Holds spectrum text, title and a frequency limit; clear restores empty strings and 0.4.
 */
package com.lanralix.neurosdk.measure.baevskii;

public class SpectrViewInfo {
    public String sSpectrText = "";
    public String sSpectrTitle = "";
    public double limitHerz = 0.4;
    public void clear() {
        sSpectrText = "";
        sSpectrTitle = "";
        limitHerz = 0.4;
    }
}
