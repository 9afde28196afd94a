/*
 * Serializes accelerometer settings into an 8-byte little-endian block that Settings.toBytes
 * copies into its packet.
 */
package com.lanralix.neurosdk.settings;

import com.lanralix.neurosdk.utils.Transform;

public class AccSettings {
    public long period_s = 30;
    public long level = 300;
    public static int SIZE_SETTINGS_ACC = 8;

    /**
     * Bytes 0-3 hold period_s, or 0 when needAcc is false; bytes 4-7 always hold level. The
     * defaults give 1E 00 00 00 2C 01 00 00.
     */
    public  byte[] toBytes(SelectedSettings selectedSettings){
        int i;
        byte[] res = new byte[SIZE_SETTINGS_ACC];
        byte[] data;
        if (selectedSettings.needAcc){
            data = Transform.bytesFromUint32(period_s);
        }
        else {
            data = Transform.bytesFromUint32(0);
        }
        for (i=0; i<4; i++) res[0+i] = data[i];
        data = Transform.bytesFromUint32(level);
        for (i=0; i<4; i++) res[4+i] = data[i];
        return res;
    }

}
