package com.lanralix.neurosdk.def;

/***
 * Class containing constant values for generating device modes.
 * Starts a certain mode for a device.
 */
public class NeuroAppMode {
    /**
     * Mode not installed
     */
    public static final int APP_MODE_NONE = 0;
    /**
     * Notification mode running. Used to create an alert on the device, as well as to fill in the time and basic data when synchronizing the device with the phone.
     * @see NeuroNotification
     */
    public static final int APP_MODE_NOTIFY = 1;
    /**
     * Programming mode has started. The mode is stored on the device. Only after starting for one of the basic measurements, switching the mode to a different one is allowed.
     * @see NeuroProgram
     */
    public static final int APP_MODE_PROGRAM = 2;
    /**
     * Pattern mode started. The mode is stored on the device. Only after starting for one of the basic measurements, switching the mode to a different one is allowed.
     * It is used for a single one-time measurement of data on the device with a subsequent unload of data for analysis in the application.
     * @see NeuroPattern
     */
    public static final int APP_MODE_PATTERN = 3;

    /**
     * This is static, so one mode is shared by the whole process. It starts at APP_MODE_NONE and
     * is held only in memory.
     */
    private static int mode = APP_MODE_NONE;

    /***
     * Returns the current installed mode
     * @return int installed mode
     * @see NeuroAppMode
     */
    public static int getMode() {
        return mode;
    }

    /***
     * Sets the current selected mode
     */
    public static void setMode(int mode) {
        NeuroAppMode.mode = mode;
    }
}
