/*
 * Builds the device settings frame. The frame starts with a four-byte mode header, then the z,
 * temp and pulse registration periods, then the accelerometer block and the ECG block. In tech
 * mode, 44 more bytes of raw field values follow. Each block is produced by its own settings
 * object and copied into one array at a running offset, so the block order here fixes the wire
 * layout.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class Settings {
	public boolean teraphy_mode = false; 
	public RegistrationSettings z = new RegistrationSettings();
	public RegistrationSettings temp = new RegistrationSettings();
	public RegistrationSettings pulse = new RegistrationSettings();
	public AccSettings acc = new AccSettings();
	public EcgSettings ecg = new EcgSettings();
	
	/**
	 * The header is 4 bytes, followed by three 4-byte registration blocks and then the acc and ecg
	 * sizes. The copy loops in toBytes index the array against exactly this sum, so a changed
	 * block size must be changed here too.
	 */
	private static final int SIZE_SETTINGS_MIN = 4 + 
			RegistrationSettings.SIZE_SETTINGS_REGISTRATION*3 + 
			AccSettings.SIZE_SETTINGS_ACC + 
			EcgSettings.SIZE_SETTINGS_ECG;
	/**
	 * The tech tail holds six uint32 fields and five float fields at 4 bytes each: 24 + 20 = 44.
	 */
	private static final int SIZE_SETTINGS_EXT = 44;
	
	private static final int SETTINGS_MODE_MASK_TERAPY = 1;
    private static final int SETTINGS_MODE_MASK_STREAM = 2;
    
    
    public long red_ir_current;
	public float temp_a;
	public float temp_b;
	public long z_contact;
	public float acc_x;
	public float acc_y;
	public float acc_z;
	public long z_wet;
	public long z2_tech;
	public long bat_min_max;
	public long gen_power;
	
	public byte[] toBytes(SelectedSettings selectedSettings, boolean isTechMode)
	{
		byte res[];
		int index;
		byte data[];
		
		// Only tech mode gets the extended array, because the tech fields below are written only
		// when isTechMode is set.
		if(!isTechMode)
		    res = new byte[SIZE_SETTINGS_MIN];
		else
			res = new byte[SIZE_SETTINGS_MIN + SIZE_SETTINGS_EXT];
				        
	    // Only the first header byte is set; bytes 1..3 stay zero from allocation. Bit value 1
	    // marks teraphy_mode.
	    res[0] = 0;	    	
        if(teraphy_mode)
	        res[0] = SETTINGS_MODE_MASK_TERAPY;
        // Blocks start after the 4-byte header. Each copy advances index by its block size, so the
        // next block follows with no gap.
        index = 4;
        //z
        data = z.toBytes(selectedSettings.needZ);
        for(int i = 0; i < RegistrationSettings.SIZE_SETTINGS_REGISTRATION; i++)
            res[index + i] = data[i];
        index += RegistrationSettings.SIZE_SETTINGS_REGISTRATION;
        //temp
        data = temp.toBytes(selectedSettings.needTemp);
        for(int i = 0; i < RegistrationSettings.SIZE_SETTINGS_REGISTRATION; i++)
            res[index + i] = data[i];
        index += RegistrationSettings.SIZE_SETTINGS_REGISTRATION;            	
        //pulse and spo2
        data = pulse.toBytes(selectedSettings.needPulseSpo);
        for(int i = 0; i < RegistrationSettings.SIZE_SETTINGS_REGISTRATION; i++)
            res[index + i] = data[i];
        index += RegistrationSettings.SIZE_SETTINGS_REGISTRATION;
        //acc
        data = acc.toBytes(selectedSettings);
        for(int i = 0; i < AccSettings.SIZE_SETTINGS_ACC; i++)
            res[index + i] = data[i];
        index += AccSettings.SIZE_SETTINGS_ACC;            	
        //ecg
        data = ecg.toBytes();
        for(int i = 0; i < EcgSettings.SIZE_SETTINGS_ECG; i++)
            res[index + i] = data[i];
        index += EcgSettings.SIZE_SETTINGS_ECG;
        
        // Tech fields start at offset SIZE_SETTINGS_MIN. uint32 values go low byte first and
        // floatToBytes reverses the float bytes, so both are little-endian. For example,
        // red_ir_current = 0x01020304 is written as 04 03 02 01.
        if(isTechMode)
        {
            //tech
            Transform.uint32ToBytes(red_ir_current, res, index); index += 4;
            Transform.floatToBytes(temp_a, res, index);
            Transform.floatToBytes(temp_b, res, index+4); index += 8;
            Transform.uint32ToBytes(z_contact, res, index); index += 4;
            Transform.floatToBytes(acc_x, res, index);
            Transform.floatToBytes(acc_y, res, index+4);
            Transform.floatToBytes(acc_z, res, index+8); index += 12;
            Transform.uint32ToBytes(z_wet, res, index); index += 4;
            Transform.uint32ToBytes(z2_tech, res, index); index += 4;
            Transform.uint32ToBytes(bat_min_max, res, index); index += 4;
            Transform.uint32ToBytes(gen_power, res, index);
        }
        
        
        return res;
	}
	
	
}
