/*
 * Packs the ECG parameters into a 16-byte block that Settings.toBytes copies into its packet.
 */
package com.lanralix.neurosdk.settings;

import com.lanralix.neurosdk.utils.Transform;

/**
 * Параметры для ЭКГ
 */
public class EcgSettings {
    public int period_sec = 180;
    public int time_long_sec = 15;
    public int freq = 1000;
    public int repeat_cnt = 0;
    public static int SIZE_SETTINGS_ECG = 16;
    /**
     * Writes period_sec, time_long_sec, freq and repeat_cnt as four little-endian uint32 values at
     * offsets 0, 4, 8 and 12, with no selection check. The default period of 180 becomes B4 00 00
     * 00.
     */
    public byte[] toBytes(){
        int i;
        byte[] res = new byte[SIZE_SETTINGS_ECG];
        byte[] data;
        data = Transform.bytesFromUint32(period_sec);
        for (i=0; i<4; i++) res[0+i] = data[i];
        data = Transform.bytesFromUint32(time_long_sec);
        for (i=0; i<4; i++) res[4 + i] = data[i];
        data = Transform.bytesFromUint32(freq);
        for (i=0; i<4; i++) res[8 + i] = data[i];
        data = Transform.bytesFromUint32(repeat_cnt);
        for (i=0; i<4; i++) res[12 + i] = data[i];
        return res;
    }
}
