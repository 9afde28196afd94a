/*
 * Gives the DFU code one process-wide object for reading its update options. Most getters read a
 * preference key through the BaseSharedPrefes accessors, each with a fixed fallback. The
 * battery-check, low-battery-threshold and version-check getters instead forward to
 * NeyroxSettings.getInstance() and never touch this object's preferences. initialize(Context) must
 * run before getInstance(). Until then getInstance() logs a warning and returns null, so a getter
 * called on that result fails. The methods shown here only read values and never write them.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.Context;

import com.lanralix.neurosdk.neyrox.NeyroxSettings;
import com.lanralix.neurosdk.ota.dfu.BaseSharedPrefes;
import com.realsil.sdk.core.logger.ZLogger;

/**
 * Singleton wrapper for the DFU settings stored in SharedPreferences, beside BleSettingsHelper,
 * BinParametersSettingsHelper and FunctionSettingsHelper. The battery check, the low-battery
 * threshold and the version check are the ones NeyroxSettings keeps (and FwareSettings writes), so
 * the SDK's firmware settings reach the DFU.
 *
 * Kotlin callers use both SettingsHelper.instance and SettingsHelper.getInstance().
 */
public class SettingsHelper extends BaseSharedPrefes {
    /**
     * Preference key names. Changing one of these strings makes its getter miss any value already
     * stored under the old name and fall back to its default.
     */
    private static final String KEY_DFU_CHIP_TYPE_CHECK = "switch_dfu_chip_type_check";
    private static final String KEY_DFU_IMAGE_SECTION_SIZE_CHECK = "switch_dfu_image_section_size_check";
    private static final String KEY_DFU_VERSION_CHECK_MODE = "dfu_version_check_mode";
    private static final String KEY_DFU_AES_KEY = "dfu_aes_key";
    private static final String KEY_DFU_BREAKPOINT_RESUME = "switch_dfu_breakpoint_resume";
    private static final String KEY_DFU_AUTOMATIC_ACTIVE = "switch_dfu_automatic_active";
    private static final String KEY_DFU_BATTERY_LEVEL_FORMAT = "dfu_battery_level_format";
    private static final String KEY_DFU_THROUGHPUT = "switch_dfu_throughput";
    private static final String KEY_DFU_ACTIVE_AND_RESET_ACK = "switch_dfu_active_and_reset_ack";
    private static final String KEY_DFU_CONNECTION_PARAMETER_LATENCY = "switch_dfu_connection_parameter_latency";
    private static final String KEY_DFU_CONNECTION_PARAMETER_LATENCY_TIMEOUT = "dfu_connection_parameter_latency_timeout";
    private static final String KEY_DFU_HANDOVER_TIMEOUT = "dfu_handover_timeout";
    private static final String KEY_DFU_WAIT_DISCONNECT_WHEN_ENTER_OTA_MODE = "switch_dfu_wait_disconnect_when_enter_ota_mode";
    private static final String KEY_DFU_ERROR_ACTION_DISCONNECT = "switch_dfu_error_action_disconnect";
    private static final String KEY_DFU_ERROR_ACTION_REFRESH_DEVICE = "switch_dfu_error_action_refresh_device";
    private static final String KEY_DFU_COMPLETE_ACTION_REMOVE_BOND = "switch_dfu_complete_action_remove_bond";
    private static final String KEY_DFU_DATA_NOTIFICATION_TIMEOUT = "dfu_data_notification_timeout";
    private static final String KEY_DFU_FLOW_CONTROL = "switch_dfu_flow_control";
    private static final String KEY_DFU_FLOW_CONTROL_INTERVAL = "dfu_flow_control_interval";
    private static final String KEY_DFU_FLOW_CONTROL_INTERVAL_UNIT = "dfu_flow_control_interval_unit";

    /**
     * Volatile so that the double-checked locking in initialize publishes a fully built object to
     * other threads. It stays null until initialize has run.
     */
    public static volatile SettingsHelper instance;

    private SettingsHelper(Context context) {
        super(context);
    }

    /**
     * The unsynchronized first check skips the lock once the object exists. The second check,
     * inside the lock, stops two racing threads from both constructing it. Calls after the first
     * are ignored even with another context. Only the application context is kept, so passing an
     * Activity does not hold that Activity.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (SettingsHelper.class) {
                if (instance == null) {
                    instance = new SettingsHelper(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Never creates the object: before initialize it only warns and returns null.
     */
    public static SettingsHelper getInstance() {
        if (instance == null) {
            ZLogger.w("not initialized, please call SettingsHelper.initialize(Context context) first");
        }
        return instance;
    }

    /**
     * Reads NeyroxSettings on every call rather than a key of this object. A value written through
     * the SDK's firmware settings is therefore seen on the next call, with nothing copied into
     * these preferences.
     */
    public boolean isDfuBatteryCheckEnabled() {
        return NeyroxSettings.getInstance().isDfuBatteryCheckEnabled();
    }

    public int getDfuLowBatteryThreshold() {
        return NeyroxSettings.getInstance().getDfuLowBatteryThreshold();
    }

    public boolean isDfuVersionCheckEnabled() {
        return NeyroxSettings.getInstance().isDfuVersionCheckEnabled();
    }

    /**
     * The second argument is the fallback handed to the base class when nothing is stored under
     * the key, here 0.
     */
    public int getDfuVersionCheckMode() {
        return getInt(KEY_DFU_VERSION_CHECK_MODE, 0);
    }

    public boolean isDfuChipTypeCheckEnabled() {
        return getBoolean(KEY_DFU_CHIP_TYPE_CHECK, false);
    }

    public boolean isDfuImageSectionSizeCheckEnabled() {
        return getBoolean(KEY_DFU_IMAGE_SECTION_SIZE_CHECK, false);
    }

    public String getDfuAesKey() {
        return getString(KEY_DFU_AES_KEY, "");
    }

    public boolean isDfuBreakpointResumeEnabled() {
        return getBoolean(KEY_DFU_BREAKPOINT_RESUME, false);
    }

    /**
     * Only two switches here fall back to true: this one and isDfuErrorActionDisconnectEnabled. An
     * unset preference therefore turns automatic activation on, while every other switch reads
     * false.
     */
    public boolean isDfuAutomaticActiveEnabled() {
        return getBoolean(KEY_DFU_AUTOMATIC_ACTIVE, true);
    }

    public int getDfuBatteryLevelFormat() {
        return getInt(KEY_DFU_BATTERY_LEVEL_FORMAT, 0);
    }

    public boolean isDfuThroughputEnabled() {
        return getBoolean(KEY_DFU_THROUGHPUT, false);
    }

    public boolean isDfuActiveAndResetAckEnabled() {
        return getBoolean(KEY_DFU_ACTIVE_AND_RESET_ACK, false);
    }

    public boolean isDfuConnectionParameterLatencyEnabled() {
        return getBoolean(KEY_DFU_CONNECTION_PARAMETER_LATENCY, false);
    }

    /**
     * Falls back to 10000 when unset, the same fallback as the handover and data-notification
     * timeouts below.
     */
    public int getDfuConnectionParameterLatencyTimeout() {
        return getInt(KEY_DFU_CONNECTION_PARAMETER_LATENCY_TIMEOUT, 10000);
    }

    public int getDfuHandoverTimeout() {
        return getInt(KEY_DFU_HANDOVER_TIMEOUT, 10000);
    }

    public boolean isDfuWaitDisconnectWhenEnterOtaModeEnabled() {
        return getBoolean(KEY_DFU_WAIT_DISCONNECT_WHEN_ENTER_OTA_MODE, false);
    }

    public boolean isDfuErrorActionDisconnectEnabled() {
        return getBoolean(KEY_DFU_ERROR_ACTION_DISCONNECT, true);
    }

    public boolean isDfuErrorActionRefreshDeviceEnabled() {
        return getBoolean(KEY_DFU_ERROR_ACTION_REFRESH_DEVICE, false);
    }

    public boolean isDfuCompleteActionRemoveBondEnabled() {
        return getBoolean(KEY_DFU_COMPLETE_ACTION_REMOVE_BOND, false);
    }

    /**
     * How long, in ms, the band may take to confirm a write of the image.
     */
    public int getDfuDataNotificationTimeout() {
        return getInt(KEY_DFU_DATA_NOTIFICATION_TIMEOUT, 10000);
    }

    public boolean isDfuFlowControlEnabled() {
        return getBoolean(KEY_DFU_FLOW_CONTROL, false);
    }

    /**
     * Read independently of isDfuFlowControlEnabled, so turning the switch off does not zero this
     * value or its unit. Both fall back to 0.
     */
    public int getDfuFlowControlInterval() {
        return getInt(KEY_DFU_FLOW_CONTROL_INTERVAL, 0);
    }

    public int getDfuFlowControlIntervalUnit() {
        return getInt(KEY_DFU_FLOW_CONTROL_INTERVAL_UNIT, 0);
    }
}
