/*
 * Holds one measurement period for a channel and encodes it as 4 little-endian bytes.
 */
package com.lanralix.neurosdk.settings;

import com.lanralix.neurosdk.utils.Transform;

public class RegistrationSettings {
    public long period_s = 30;
    public static int SIZE_SETTINGS_REGISTRATION = 4;
    /**
     * When isNeed is false, the bytes encode 0 instead of period_s.
     */
    public  byte[] toBytes(boolean isNeed){
        byte[] data;
        if (isNeed){
            data = Transform.bytesFromUint32(period_s);
        }
        else {
            data = Transform.bytesFromUint32(0);
        }
        return data;
    }

}
