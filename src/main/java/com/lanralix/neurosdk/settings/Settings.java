/*
 * Builds the monitoring settings packet as a byte array: a 4-byte mode header, then the z, temp
 * and pulse periods, the accelerometer block and the ECG block, with optional technical fields
 * after them. Each sub-object serializes itself, and toBytes copies the pieces in a fixed order
 * while advancing an offset.
 */
package com.lanralix.neurosdk.settings;

import com.lanralix.neurosdk.utils.Transform;

/** Настройки мониторинга - какие, и с каким периодом измерять параметры*/
public class Settings {


    /**
     * 4 + 3*4 + 8 + 16 = 40 bytes. The header is at 0-3, z at 4-7, temp at 8-11, pulse at 12-15,
     * acc at 16-23 and ECG at 24-39.
     */
    private final static int SIZE_SETTINGS_MIN = 4+
            (RegistrationSettings.SIZE_SETTINGS_REGISTRATION*3)+
            AccSettings.SIZE_SETTINGS_ACC+
            EcgSettings.SIZE_SETTINGS_ECG;

    /**
     * 44 bytes of technical fields, so a tech packet is 84 bytes and its last field ends at byte
     * 83.
     */
    private final static int SIZE_SETTINGS_EXT = 4+8+4+12+4+4+4+4;

    private static final int SETTINGS_MODE_MASK_TERAPY = 1;
    private static final int SETTINGS_MODE_MASK_STREAM = 2;

    /** true - режим терапии, в первый байт пишется 1 */
    public boolean teraphy_mode = false;
    public RegistrationSettings z = new RegistrationSettings();
    public RegistrationSettings temp = new RegistrationSettings();
    public RegistrationSettings pulse = new RegistrationSettings();
    public AccSettings acc = new AccSettings();
    public EcgSettings ecg = new EcgSettings();

    public long red_ir_current;
    public float temp_a, temp_b;
    public long z_contact;
    public float acc_x, acc_y, acc_z;
    public long z_wet;
    public long z2_tech;
    public long bat_min_max;
    public long gen_power;


    /** isTech - дописать технические параметры */
    public  byte[] toBytes(SelectedSettings selectedSettings, boolean isTech){
        int i, sz;
        byte[] res;
        if (!isTech) res = new byte[SIZE_SETTINGS_MIN];
        else res = new byte[SIZE_SETTINGS_MIN + SIZE_SETTINGS_EXT];
        res[0] = 0;
        if (teraphy_mode){
            res[0] = SETTINGS_MODE_MASK_TERAPY;
        }
        // Header bytes 1-3 stay zero, and the blocks start at offset 4.
        sz = 4;
        byte[] data = z.toBytes(selectedSettings.needZ);
        for (i=0; i<RegistrationSettings.SIZE_SETTINGS_REGISTRATION; i++) res[sz+i] = data[i];
        sz+=RegistrationSettings.SIZE_SETTINGS_REGISTRATION;

        data = temp.toBytes(selectedSettings.needTemp);
        for (i=0; i<RegistrationSettings.SIZE_SETTINGS_REGISTRATION; i++) res[sz+i] = data[i];
        sz+=RegistrationSettings.SIZE_SETTINGS_REGISTRATION;

        // The pulse slot is switched by needPulseSpo.
        data = pulse.toBytes(selectedSettings.needPulseSpo);
        for (i=0; i<RegistrationSettings.SIZE_SETTINGS_REGISTRATION; i++) res[sz+i] = data[i];
        sz+=RegistrationSettings.SIZE_SETTINGS_REGISTRATION;

        data = acc.toBytes(selectedSettings);
        for (i=0; i<AccSettings.SIZE_SETTINGS_ACC; i++) res[sz+i] = data[i];
        sz+=AccSettings.SIZE_SETTINGS_ACC;

        data = ecg.toBytes();
        for (i=0; i<EcgSettings.SIZE_SETTINGS_ECG; i++) res[sz+i] = data[i];
        sz+=EcgSettings.SIZE_SETTINGS_ECG;

        // The write order must match the extension layout: red_ir_current at 40, temp_a and temp_b
        // at 44 and 48, z_contact at 52, acc_x to acc_z at 56-67, then z_wet, z2_tech, bat_min_max
        // and gen_power at 68, 72, 76 and 80. Floats are stored as little-endian IEEE bits.
        if (isTech){
            Transform.uint32ToBytes(red_ir_current, res, sz);
            sz+=4;
            Transform.floatToBytes(temp_a,res, sz);
            Transform.floatToBytes(temp_b,res, sz+4);
            sz+=8;
            Transform.uint32ToBytes(z_contact, res, sz);
            sz+=4;
            Transform.floatToBytes(acc_x,res, sz);
            Transform.floatToBytes(acc_y,res, sz+4);
            Transform.floatToBytes(acc_z,res, sz+8);
            sz+=12;
            Transform.uint32ToBytes(z_wet, res, sz);
            sz+=4;
            Transform.uint32ToBytes(z2_tech, res, sz);
            sz+=4;
            Transform.uint32ToBytes(bat_min_max, res, sz);
            sz+=4;
            Transform.uint32ToBytes(gen_power, res, sz);
        }
        return res;
    }


}
