package com.lanralix.neurosdk.neyrox;

/**
 * UUIDs of the Neyrox band, lower case as NeyroxBLEDevice and NeyroxClientImpl compare them.
 * SERVICE_OTA is the OTA service the firmware update looks for (ota/dfu/BleSettingsHelper). The
 * other values are not in the tree: they are chosen to fit the names (characteristics 0xAE01 and
 * 0xAE02 of the OTA service, the command service 0xFF00 with its characteristics 0xFF01-0xFF03)
 * and are what the band's stand-in offers.
 */
public class NeyroxGattAttributes {
    public static final String SERVICE_OTA = "0000d0ff-3c17-d293-8e48-14fe2e4da212";
    public static final String CHAR_AE01 = "0000ae01-0000-1000-8000-00805f9b34fb";
    public static final String CHAR_AE02 = "0000ae02-0000-1000-8000-00805f9b34fb";

    public static final String SERVICE_WRITE = "0000ff00-0000-1000-8000-00805f9b34fb";
    // commands are written here, replies come back as indications
    public static final String CHAR_WRITE1 = "0000ff01-0000-1000-8000-00805f9b34fb";
    // bulk data (dial images)
    public static final String CHAR_WRITE2 = "0000ff02-0000-1000-8000-00805f9b34fb";
    // replies and device frames come as notifications
    public static final String CHAR_WRITE3 = "0000ff03-0000-1000-8000-00805f9b34fb";

    // standard client characteristic configuration descriptor
    public static final String CHAR_DESCR = "00002902-0000-1000-8000-00805f9b34fb";
}
