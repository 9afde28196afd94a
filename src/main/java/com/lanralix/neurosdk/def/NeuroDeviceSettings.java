/*
 * Process-wide singleton that holds the device language, saved as an int in the app's private
 * SharedPreferences file PREFERENCES under the key LANGUAGE. initContext must run first, because
 * it supplies the Context that both saving and loading need, and it then loads the stored value.
 * The class also defines weather and sugar calibration codes, which nothing here uses.
 */
package com.lanralix.neurosdk.def;

import android.content.Context;
import android.content.SharedPreferences;

public class NeuroDeviceSettings {

    public static final String PREFERENCES = "com.lanralix.neurotracker.neuro.device.pref";
    public static final String LANGUAGE = "device.lang";

    private Context context;

    private static NeuroDeviceSettings instance = null;

    /**
     * Creates the shared instance on the first call; later calls return that same object along
     * with whatever context it was given.
     */
    public static NeuroDeviceSettings getInstance() {
        if (instance == null) {
            instance = new NeuroDeviceSettings();
        }
        return instance;
    }


    private NeuroDeviceSettings() {

    }

    public void initContext(Context context) {
        this.context = context;
        updateLanguage();
    }

    public static final int LANGUAGE_EN = 0;
    public static final int LANGUAGE_CHINESE = 1;
    public static final int LANGUAGE_RU = 2;
    public static final int LANGUAGE_GERMAN = 3;
    public static final int LANGUAGE_FRENCH = 4;
    public static final int LANGUAGE_JAP = 5;
    public static final int LANGUAGE_SPANISH = 6;
    public static final int LANGUAGE_ITALIAN = 7;
    public static final int LANGUAGE_PORTUGUESE = 8;
    public static final int LANGUAGE_KOREAN = 9;
    public static final int LANGUAGE_POLISH = 10;
    public static final int LANGUAGE_MALAY = 11;
    public static final int LANGUAGE_TRAD_CHINESS = 12; //Traditional Chinese

    /**
     * Upper bound for the clamping in setLanguage, tied to the last language code.
     */
    public static final int LANGUAGE_MAX = LANGUAGE_TRAD_CHINESS;

    private int language = LANGUAGE_RU;

    public int getLanguage() {
        return language;
    }

    /**
     * Clamps the value to the range LANGUAGE_EN to LANGUAGE_MAX before saving, so 15 becomes 12
     * and -3 becomes 0.
     */
    public void setLanguage(int value){
        if (value > LANGUAGE_MAX) {
            value = LANGUAGE_MAX;
        } else if (value < LANGUAGE_EN) {
            value = LANGUAGE_EN;
        }
        language = value;
        saveLanguage();
    }

    private void saveLanguage(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(LANGUAGE, language);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so nothing here waits for the write or reports a write failure.
        editor.apply();
    }

    public void updateLanguage() {
        // Falls back to LANGUAGE_RU when no value has been saved, which matches the field's
        // default.
        language = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(LANGUAGE, LANGUAGE_RU);
    }

    public static final int WEATHER_TYPE_UNKNOWN = 0;
    public static final int WEATHER_TYPE_SUNNY = 1;
    public static final int WEATHER_TYPE_CLOUDY = 2;
    public static final int WEATHER_TYPE_WIND = 3;
    public static final int WEATHER_TYPE_RAIN = 4;
    public static final int WEATHER_TYPE_SNOW = 5;
    public static final int WEATHER_TYPE_FOGGY = 6;

    public static final int SUGAR_CALIBRATION_TYPE_FASTING = 0;
    public static final int SUGAR_CALIBRATION_TYPE_AFTER_BREAKFAST = 1;
    public static final int SUGAR_CALIBRATION_TYPE_BEFORE_LUNCH = 2;
    public static final int SUGAR_CALIBRATION_TYPE_AFTER_LUNCH = 3;
    public static final int SUGAR_CALIBRATION_TYPE_BEFORE_DINNER = 4;
    public static final int SUGAR_CALIBRATION_TYPE_AFTER_DINNER = 5;

}
