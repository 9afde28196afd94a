/*
 * Provides static helpers over one SharedPreferences file named by SETTINGS_PREFERENCES. Typed
 * setters write through apply() and drop any exception, and a boolean getter falls back to a
 * preset. The save methods read calibration fields from PrivateProtocol.settings, split the packed
 * 32-bit pairs into their 16-bit halves, and store them under the key constants. The function-flag
 * methods use the static context set by setContext, so setContext must run first; until then they
 * store nothing and read false.
 */
package com.lanralix.neurosdk.def;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

public class NeuroSettings {

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously. Any
     * exception, such as from a null context, is swallowed, so a failed write is silently lost.
     * The other setters below follow the same pattern.
     */
    public static void settingsSetValue(Context context, String key, int value)
    {
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putInt(key, value);
            currEditor.apply();
        } catch (Exception ignored) {
        }
    }

    public static void settingsSetValue(Context context, String key, float value)
    {
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putFloat(key, value);
            currEditor.apply();
        } catch (Exception ignored) {
        }
    }

    public static void settingsSetValue(Context context, String key, boolean value)
    {
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putBoolean(key, value);
            currEditor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the preset when the key is missing. It also returns the preset on any exception,
     * including the ClassCastException raised when the key holds a non-boolean value.
     */
    public static boolean settingsGetValue(Context context, String key, boolean preset_value)
    {
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
            return currPreferences.getBoolean(key, preset_value);
        } catch (Exception ex) {
            return preset_value;
        }
    }

    public static void settingsSetValue(Context context, String key, String value)
    {
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putString(key, value);
            currEditor.apply();
        } catch (Exception ignored) {
        }
    }

    public static void settingsSetValue(Context context, String key, long value)
    {
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putLong(key, value);
            currEditor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The upper 16 bits hold RED and the lower 16 bits hold IR. For example, 0x00C80064 is stored
     * as RED 200 and IR 100.
     */
    public static void savePulsoximSettings(Context context) {
        long IRCurrent = (PrivateProtocol.settings.red_ir_current & 0xffff);
        long REDCurrent = (PrivateProtocol.settings.red_ir_current >> 16);
        NeuroSettings.settingsSetValue(context, CURRENT_RED, (int) REDCurrent);
        NeuroSettings.settingsSetValue(context, CURRENT_IR, (int) IRCurrent);
    }
    public static void saveAccSettings(Context context) {
        NeuroSettings.settingsSetValue(context, ACC_X, PrivateProtocol.settings.acc_x);
        NeuroSettings.settingsSetValue(context, ACC_Y, PrivateProtocol.settings.acc_y);
        NeuroSettings.settingsSetValue(context, ACC_Z, PrivateProtocol.settings.acc_z);
    }
    public static void saveTempSettings(Context context) {
        NeuroSettings.settingsSetValue(context, TEMP_A, PrivateProtocol.settings.temp_a);
        NeuroSettings.settingsSetValue(context, TEMP_B, PrivateProtocol.settings.temp_b);
    }
    /**
     * The halves are in the opposite order to what the names might suggest: the upper 16 bits are
     * the minimum and the lower 16 bits the maximum. For example, 0x0CE41068 gives min 3300 and
     * max 4200.
     */
    public static void saveBatSettings(Context context) {
        long maxV = (PrivateProtocol.settings.bat_min_max & 0xffff);
        long minV = (PrivateProtocol.settings.bat_min_max >> 16);
        NeuroSettings.settingsSetValue(context, BAT_MIN, (int) minV);
        NeuroSettings.settingsSetValue(context, BAT_MAX, (int) maxV);
    }
    /**
     * Each value goes through its own apply() call. The three impedance and power fields are cast
     * to int before storing, so any fraction or higher bits are dropped.
     */
    public static void saveCalibrationSettings(Context context) {
        savePulsoximSettings(context);
        saveAccSettings(context);
        saveTempSettings(context);
        saveBatSettings(context);
        NeuroSettings.settingsSetValue(context, Z_CONTACT, (int) PrivateProtocol.settings.z_contact);
        NeuroSettings.settingsSetValue(context, Z_WET, (int) PrivateProtocol.settings.z_wet);
        NeuroSettings.settingsSetValue(context, GEN_POWER, (int) PrivateProtocol.settings.gen_power);
    }

    /**
     * Every helper in this class reads and writes this single preferences file.
     */
    public static final String
            SETTINGS_PREFERENCES = "com.lanralix.neurotracker.workpref"; // Settings preferences.
    public static final String
            CURRENT_RED = "currentred";
    public static final String
            CURRENT_IR = "currentir";
    public static final String
            TEMP_A = "tempa";
    public static final String
            TEMP_B = "tempb";
    public static final String
            ACC_X = "acc_x";
    public static final String
            ACC_Y = "acc_y";
    public static final String
            ACC_Z = "acc_z";
    public static final String
            Z_CONTACT = "z_contact";
    public static final String
            Z_WET = "z_wet";
    public static final String
            Z2_TECH = "z2_tech";
    public static final String
            BAT_MIN = "bat_min";
    public static final String
            BAT_MAX = "bat_max";
    public static final String
            GEN_POWER = "gen_power";

    /**
     * Only the function-flag methods read this; the typed setters and save methods take their
     * context as an argument.
     */
    public static Context mainContext = null;
    public static void setContext(Context aContext){
        mainContext = aContext;
    }

    public static final String FUNCTION = "device_function_";

    /**
     * Writes false rather than deleting the key, so getFunction cannot tell a removed flag from
     * one that was never set.
     */
    public static void removeFunction(String theParamName){
        if (mainContext == null) return;
        NeuroSettings.settingsSetValue(mainContext, FUNCTION+theParamName, false);
    }

    /**
     * Any nonzero value counts as enabled. For example, putFunction("Temp", 2) stores true under
     * "device_function_Temp".
     */
    public static void putFunction(String theParamName, int aValue){
        if (mainContext == null) return;
        NeuroSettings.settingsSetValue(mainContext, FUNCTION+theParamName, aValue != 0);
    }

    /**
     * Returns false when no context is set, when the key is absent, or when the stored value
     * cannot be read as a boolean.
     */
    public static boolean getFunction(String theParamName){
        if (mainContext == null) return false;
        return NeuroSettings.settingsGetValue(mainContext, FUNCTION+theParamName, false);
    }

}
