/*
 * Holds ECG recording settings and packs them into a 16-byte block with four 4-byte slots: period
 * at 0, duration at 4, frequency at 8 and repeat count at 12. The defaults are 180, 15, 1000 and
 * 0.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class EcgSettings {
    static public int SIZE_SETTINGS_ECG = 16;

    public int period_sec;
    public int time_long_sec;
    public int freq;
    public int repeat_cnt;

    public EcgSettings()
    {
        period_sec = 180;
        time_long_sec = 15;
        freq = 1000;
        repeat_cnt = 0;
    }

    public byte[] toBytes()
    {
        byte[] res = new byte[SIZE_SETTINGS_ECG];

        byte[] data = Transform.bytesFromUint32(period_sec);
        for (int i=0; i<4; i++) {
            res[0 + i] = data[i];
        }

        data = Transform.bytesFromUint32(time_long_sec);
        for (int i=0; i<4; i++) {
            res[4+i] = data[i];
        }

        data = Transform.bytesFromUint32(freq);
        for (int i=0; i<4; i++) {
            res[8+i] = data[i];
        }

        data = Transform.bytesFromUint32(repeat_cnt);
        for (int i=0; i<4; i++) {
            res[12+i] = data[i];
        }

        return res;
    }
}
