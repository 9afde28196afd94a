/*
 * Holds accelerometer settings and packs them into an 8-byte block. Bytes 0-3 hold the period, or
 * zero when movement measurement is not selected; bytes 4-7 always hold the level.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class AccSettings {
    static public int SIZE_SETTINGS_ACC = 8;

    public long period_s;
    public long level;

    public AccSettings()
    {
        period_s = 30;
        level = 300;
    }

    public byte[] toBytes(SelectedSettings selectedSettings)
    {
        byte[] res = new byte[SIZE_SETTINGS_ACC];

        byte[] data;
        if (selectedSettings.needAcc)
        {
            data = Transform.bytesFromUint32(period_s);
        } else
        {
            data = Transform.bytesFromUint32(0);
        }
        for (int i=0; i<4; i++) {
            res[0 + i] = data[i];
        }

        data = Transform.bytesFromUint32(level);
        for (int i=0; i<4; i++) {
            res[4+i] = data[i];
        }

        return res;
    }
}
