/*
 * Stores the SDK's configuration in one private SharedPreferences file: per-measurement intervals,
 * the chip scheme, maximum waveform capture lengths, ECG and EDA sampling frequencies, and DFU
 * auto-upgrade checks. A process-wide singleton holds an Android Context that init must supply
 * first. Until then, setters return without doing anything and getters return their built-in
 * defaults. Every accessor opens the same file by name. Any exception is printed and swallowed, so
 * a getter then falls back to its default. Writes go through apply, which updates the in-memory
 * values at once and writes to disk in the background.
 */
package com.lanralix.neurosdk.neyrox;

import android.content.Context;
import android.content.SharedPreferences;

public class NeyroxSettings {

    /**
     * Created lazily on the first getInstance call, and then shared by every caller.
     */
    private static NeyroxSettings instance = null;
    public static NeyroxSettings getInstance()
    {
        if (instance == null)
            instance = new NeyroxSettings();
        return instance;
    }

    /**
     * Null until init runs. Each method checks it first, so calls made earlier are silently
     * ignored or answered with defaults.
     */
    private  Context context = null;

    /**
     * Name of the preferences file used by every accessor here. MEAS_INTERVAL_MIN is only a key
     * prefix; the measurement id is appended to it.
     */
    public static final String SET_PREFERENCES = "com.lanralix.neurosdk.ycclient.interval";
    public static final String MEAS_INTERVAL_MIN = "interval";

    //芯片采集波形的最大时长,单位s, 默认180s
    public static final String ECG_TIME_LONG_S = "ecg_time_long_s";
    /**
     * Each capture-length key is read with a default of 180 seconds when it has never been
     * written.
     */
    public static final String PPG_TIME_LONG_S = "ppg_time_long_s";
    public static final String ACC_TIME_LONG_S = "acc_time_long_s";
    public static final String EDA_TIME_LONG_S = "eda_time_long_s";

    //ecg
    public static final String ECG_FREQ = "ecg_freq";
    //eda 只有z2用此变量
    public static final String EDA_FREQ_Z2 = "eda_freq_z2";

    // DFU 自动升级配置项
    public static final String KEY_DFU_BATTERY_CHECK          = "switch_dfu_battery_check";       // 自动升级前检查电量
    public static final String KEY_DFU_VERSION_CHECK          = "switch_dfu_version_check";        // 自动升级前检查版本
    /**
     * Read with a default of 30 when unset; stored exactly as given, with no range check.
     */
    public static final String KEY_DFU_BATTERY_LOW_THRESHOLD  = "dfu_battery_low_threshold";   // 电量低于此值不自动升级

    private NeyroxSettings()
    {
    }

    /**
     * Must be called before any other method here, or all settings fall back to defaults.
     */
    public void init(Context context)
    {
        this.context = context;
    }

    /**
     * The key is the prefix plus the measurement id, so each measurement type keeps its own value.
     * For example, meas 2 and minute 10 store 10 under "interval2".
     */
    public void setMeasureInterval(int meas, int minute)
    {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(MEAS_INTERVAL_MIN + meas, minute);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored int is widened to double. The result is 1 if no context is set, if the key is
     * absent, or if reading throws.
     */
    public double getMeasureInterval(int meas)
    {
        if (context == null)
            return 1;
        int min = 1;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            min = sp.getInt(MEAS_INTERVAL_MIN + meas, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return min;
    }

    /**
     * @param scheme   选用的方案
     */
    public void saveChipScheme(int scheme) {
        // Uses the literal key "scheme" rather than a named constant, so the getter below must use
        // the same string.
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("scheme" , scheme);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no context is set, when nothing was saved, or on error.
     */
    public int getChipScheme() {
        if (context == null)
            return 0;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return  sp.getInt("scheme" , 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void saveEcgTimeLongS(int timeLongS)
    {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(ECG_TIME_LONG_S, timeLongS);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three exit paths share the same 180-second default, so a change to the default must be
     * made in each of them.
     */
    public int getEcgTimeLongS()
    {
        if (context == null)
            return 180;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(ECG_TIME_LONG_S, 180);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 180;
    }

    public void saveEcgFreq(int freq) {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(ECG_FREQ, freq);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default of 250 is returned when no context is set, the key is missing, or the read
     * fails.
     */
    public int getEcgFreq() {
        if (context == null)
            return 250;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(ECG_FREQ, 250);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 250;
    }

    public void savePPGTimeLongS(int timeLongS)
    {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(PPG_TIME_LONG_S, timeLongS);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors getEcgTimeLongS, but for the PPG key; the default is also 180.
     */
    public int getPPGTimeLongS()
    {
        if (context == null)
            return 180;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(PPG_TIME_LONG_S, 180);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 180;
    }

    public void saveAccTimeLongS(int timeLongS)
    {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(ACC_TIME_LONG_S, timeLongS);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the accelerometer key; the default is 180.
     */
    public int getAccTimeLongS()
    {
        if (context == null)
            return 180;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(ACC_TIME_LONG_S, 180);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 180;
    }

    public void saveEdaTimeLongS(int timeLongS)
    {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(EDA_TIME_LONG_S, timeLongS);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the EDA key; the default is 180.
     */
    public int getEdaTimeLongS()
    {
        if (context == null)
            return 180;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(EDA_TIME_LONG_S, 180);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 180;
    }

    /**
     * Z2用
     */
    public void saveEdaFreqZ2(int freq) {
        if (context == null)
            return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(EDA_FREQ_Z2, freq);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default is 75000, repeated on all three return paths.
     */
    public int getEdaFreqZ2() {
        if (context == null)
            return 75000;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(EDA_FREQ_Z2, 75000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 75000;
    }

    /**
     * The edit is built, written and applied in one chained call.
     */
    public void setDfuBatteryCheckEnabled(boolean enabled) {
        if (context == null) return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_DFU_BATTERY_CHECK, enabled).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checking is on by default: true is returned when unset, when no context is set, or on error.
     */
    public boolean isDfuBatteryCheckEnabled() {
        if (context == null) return true;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_DFU_BATTERY_CHECK, true); // 默认开启
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void setDfuVersionCheckEnabled(boolean enabled) {
        if (context == null) return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_DFU_VERSION_CHECK, enabled).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the battery check, this defaults to true on every fallback path.
     */
    public boolean isDfuVersionCheckEnabled() {
        if (context == null) return true;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_DFU_VERSION_CHECK, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void setDfuLowBatteryThreshold(int percent) {
        if (context == null) return;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            sp.edit().putInt(KEY_DFU_BATTERY_LOW_THRESHOLD, percent).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 30 unless a value was stored through setDfuLowBatteryThreshold.
     */
    public int getDfuLowBatteryThreshold() {
        if (context == null) return 30;
        try {
            SharedPreferences sp = context.getSharedPreferences(SET_PREFERENCES, Context.MODE_PRIVATE);
            return sp.getInt(KEY_DFU_BATTERY_LOW_THRESHOLD, 30); // 默认30%
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 30;
    }
}
