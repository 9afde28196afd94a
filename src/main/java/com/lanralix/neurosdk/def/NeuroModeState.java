package com.lanralix.neurosdk.def;

/***
 * Class to handle markers used to set states in programming the device.
 *
 */
public class NeuroModeState {
    /**
     * The mode is not set.
     */
    public static final int MODE_STATE_NONE = 0;
    /**
     * Mode started
     */
    public static final int MODE_STATE_START = 1;
    /**
     * @deprecated
     */
    public static final int MODE_STATE_RUN = 2;
    /**
     * Stops the mode
     */
    public static final int MODE_STATE_STOP = 3;
    /**
     * Mode stopped
     */
    public static final int MODE_STATE_STOPPED = 4;
    /**
     * Setting the mode generated an error
     */
    public static final int MODE_STATE_ERROR = 5;
    /**
     * @deprecated
     */
    public static final int MODE_STATE_INFO = 10;
    /**
     * Notification mode is set
     * @see NeuroNotification
     */
    public static final int MODE_STATE_NOTIFICATION = 128;

    /**
     * Program mode for ECG measurements
     */
    public static final int MODE_PROGRAM_ECG = 10;
    /**
     * @deprecated
     */
    public static final int MODE_PROGRAM_ACC = 20;
    /**
     * @deprecated
     */
    public static final int MODE_PROGRAM_PULSE = 21;
    /**
     * Program mode for EDA measurements
     */
    public static final int MODE_PROGRAM_EDA = 22;
    /**
     * Mode for device firmware development.
     * CUSTOM mode is a mode in which the measurements carried out by the device are immediately sent to the application, without any filtering, or subtraction.
     * ECG measurements are sent with maximum frequency (from 128 to 1024 Hz). Since this mode has such high node set frequency, the interval between transmitting data packets from the device to the application is 500 ms, regardless of what is specified in the SetImmediateMode command.
     *
     * @see NeuroTools
     * @see NeuroNotification#getProgramCustomSet()
     */
    public static final int MODE_PROGRAM_CUSTOM = 23;
    /**
     * Pattern mode for measurements.
     * @see NeuroTools
     */
    public static final int MODE_PROGRAM_LOAD_DATA = 24;

}
