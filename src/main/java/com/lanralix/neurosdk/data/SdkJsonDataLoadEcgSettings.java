/*
 * Carries three values for loading ECG data: pack size, frequency and a start time in
 * milliseconds.
 */
package com.lanralix.neurosdk.data;

public class SdkJsonDataLoadEcgSettings {
    public int packSize;
    public int freq;
    public long timeStartMs;
    public SdkJsonDataLoadEcgSettings(int _packSize, int _freq, long _timeStartMs){
        packSize = _packSize;
        freq = _freq;
        timeStartMs = _timeStartMs;
    }
}
