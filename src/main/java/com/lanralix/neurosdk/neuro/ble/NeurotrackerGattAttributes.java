/*
 * Holds the GATT service, characteristic and descriptor UUID strings used to reach the tracker,
 * and a table that maps some of them to readable names for lookup.
 */
package com.lanralix.neurosdk.neuro.ble;

import java.util.HashMap;

public class NeurotrackerGattAttributes {

    /**
     * The static block below fills it once, before any lookup can run.
     */
    private static HashMap<String, String> attributes = new HashMap<>();

    /**
     * This is the standard Client Characteristic Configuration descriptor (0x2902), which is
     * written to turn notifications or indications on for a characteristic.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG   = "00002902-0000-1000-8000-00805f9b34fb";

    public static String CHAR_MANUFACTURER_NAME                     = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String CHAR_CURRENT_TIME_CURR_TIME                = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static String CHAR_PRIVATE                               = "dc9f8d76-1ee3-4f03-9e5c-c46461812782";
    /**
     * CHAR_NOTIFY, the current-time characteristic and the current-time service are not in the
     * name table, so lookup returns the default for them.
     */
    public static String CHAR_NOTIFY                                = "c75b772d-9bef-4ade-b649-4e2cff117608";
    // UUID Private Service & Characteristics for OTA project
    public static String CHAR_OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    public static String CHAR_OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
    public static String CHAR_UPLOAD_SLOT = "90d4d776-c2eb-46c4-aa92-7d53266d2052";
    public static String CHAR_BOOT_SLOT = "50b3095c-3d08-479d-91e9-5b389a7446eb";

    public static String SERVICE_DEVICE_INFO                    = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String SERVICE_CURRENT_TIME                   = "00001805-0000-1000-8000-00805f9b34fb";
    public static String SERVICE_PRIVATE                        = "4f66cbdc-89e4-487a-9324-f05a0ef37e7f";
    // UUID Private Service for OTA project
    public static String SERVICE_OTA_CONTROL = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    public static String SERVICE_SLOT_MANAGER = "1c387e11-4b12-4233-a330-0ef43ae12904";

    static {
        // Services.
        attributes.put(SERVICE_DEVICE_INFO, "Device Information Service");
        attributes.put(SERVICE_PRIVATE, "Private Service");
        attributes.put(SERVICE_OTA_CONTROL, "Service OTA Control");
        attributes.put(SERVICE_SLOT_MANAGER, "Service Slot Manager");
        // Characteristics.
        attributes.put(CHAR_MANUFACTURER_NAME, "Manufacturer Name String");
        attributes.put(CHAR_PRIVATE, "Private characteristics");
        // Characteristics for OTA project
        attributes.put(CHAR_OTA_CONTROL, "OTA Control characteristics");
        attributes.put(CHAR_OTA_DATA, "OTA Data characteristics");
        attributes.put(CHAR_UPLOAD_SLOT, "Upload Slot characteristics");
        attributes.put(CHAR_BOOT_SLOT, "Boot characteristics");
    }

    /**
     * Returns the registered name for an exact string match and defaultName otherwise. Keys are
     * lowercase, so an uppercase UUID string falls back to the default.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }


}
