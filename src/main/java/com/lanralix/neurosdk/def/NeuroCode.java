package com.lanralix.neurosdk.def;

/**
 * Class containing constant values of various types
 */
public class NeuroCode {
    /**
     * Indicates that the operation is completed successfully.
     */
    public static final int Code_OK = 0;
    /**
     * Indicates that the operation is completed with an error.
     */
    public static final int Code_Failed = 1;
    /**
     * Indicates that an operation has timed out.
     */
    public static final int Code_TimeOut = 2;
    /**
     * Code indicates that data has been received in full. Used when loading measurement data from a device.
     */
    public static final int Code_End = 3;
    /**
     * Indicates a connection error.
     */
    public static final int Code_GATT_ERROR = 4;
    /**
     * NeuroTracker device id
     */
    public static final int Code_DeviceNeurotracker = 10;
    /**
     * Neyrox device id
     */
    public static final int Code_DeviceNeyrox = 12;
    /**
     * Interrupted download from the device.
     */
    public static final int Code_LoadStop = 20;
    /**
     * Loading data from the device has started. Wait for the CODE_LOAD_DATA event to arrive.
     */
    public static final int Code_LoadStart = 21;
    /**
     * Called when loading data starts from the device and loading details are obtained. An object of type @ see {@link NeuroMeasureInfo} containing detailed information about the impending download should come.
     */
    public static final int Code_LoadHeader = 22;
    /**
     * @deprecated
     */
    public static final int Code_LoadRecordData = 23;
    /**
     * @deprecated
     */
    public static final int Code_LoadState = 24;

    /**
     * Key for error in processing an object
     */
    public static final String KEY_ERROR = "error";
    /**
     * Key for some data from the request
     */
    public static final String KEY_DATA = "data";
    /**
     * Key for the size of the data loaded from the device
     */
    public static final String KEY_SIZE = "size";
    /**
     * Key to get the device ID
     */
    public static final String KEY_ADDRESS = "address";
    /**
     * Key to get the start date of the load records
     */
    public static final String KEY_DATE_START = "date_start";
    /**
     * Key for getting the stage in loading or installing firmware
     */
    public static final String KEY_STEP = "step";
    /**
     * Device event key. May be in {@link NeuroCode#EVENT_TYPE_FIND_MOBILE}, {@link NeuroCode#EVENT_TYPE_MUSIC}, {@link NeuroCode#EVENT_TYPE_SOS}
     */
    public static final String KEY_TYPE = "type";

    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_UNKNOWN = -1;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_CALL = 0;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_SMS = 1;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_MAIL = 2;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_OTHER = 3;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_QQ = 4;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_WECHAT = 5;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_WEIBO = 6;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_TWITTER = 7;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_FACEBOOK = 8;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_MESSENGER = 3;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_WHATSAPP = 10;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_LINKEDIN = 11;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_INSTAGRAM = 12;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_SKYPE = 13;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_LINE = 14;
    /***
     *
     * Incoming messages. Located in notifications for Android.
     */
    public static final int CODE_MSG_TYPE_SNAPCHAT = 15;

    /***
     *
     * Firmware update error
     *
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_NO = 0;
    /***
     * Firmware update error
     *
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_FOLDER_IS_NOT_SET = 1;
    /***
     * Firmware update error
     *
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_FOLDER_ACCESS = 2;
    /***
     * Firmware update error
     *
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_NO_VERSION_FILE = 3;

    /***
     * Firmware update error.
     *
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_CONTENT = 4;
    /***
     * Firmware update error
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_INCORRECT_VERSION = 5;
    /***
     * Firmware update error
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_FILE_ACCESS = 6;
    /***
     * Firmware update error
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_SOURCE_ACCESS = 7;
    /***
     * Firmware update error
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_ALREADY_IN_FWARE = 8;
    /***
     * Firmware update error
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_DFU_ROUTINE = 9;
    /***
     * Firmware update error
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_ERROR_LOWER_BATTERY = 10;

    /***
     * Firmware update state
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_INIT = 11;
    /***
     * Firmware update state
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_READY_FOR_START = 12;
    /***
     * Firmware update state
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_UPDATE_APP = 13;
    /***
     * Firmware update state
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_UPDATE_UI = 14;
    /***
     * Firmware update state.
     *
     * Dont connect other devices.
     * @see NeuroCode#CODE_FWARE_ERROR_CONTENT
     */
    public static final int CODE_FWARE_RELOAD_DEVICE = 15;
    /***
     * File type. Local.
     */
    public static final int CODE_FWARE_FILE_FORMAT_LOCAL = 0;
    /***
     * File type. http
     */
    public static final int CODE_FWARE_FILE_FORMAT_HTTP = 1;
    /***
     * File type. https
     */
    public static final int CODE_FWARE_FILE_FORMAT_HTTPS = 2;
    /***
     * File content type for ECG
     */
    public static final int LOAD_DATA_TYPE_ECG = 0;
    /***
     * File content type for RR
     */
    public static final int LOAD_DATA_TYPE_RR = 1;
    /***
     * File content type for EDA
     */
    public static final int LOAD_DATA_TYPE_EDA = 2;
    /***
     * File content type for PPG
     */
    public static final int LOAD_DATA_TYPE_PPG = 3;
    /***
     * File content type for Baevskii
     */
    public static final int LOAD_DATA_TYPE_BAEVSKII = 4;
    /***
     * File content type for Spectrum
     */
    public static final int LOAD_DATA_TYPE_SPECTRUM = 5;
    /***
     * Event type for Neurotracker
     */
    public static final int EVENT_TYPE_SOS = 0;
    /***
     * Event type for Neurotracker
     */
    public static final int EVENT_TYPE_FIND_MOBILE = 1;
    /***
     * Event type for Neurotracker
     */
    public static final int EVENT_TYPE_MUSIC = 2;
}
