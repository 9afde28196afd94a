package com.lanralix.neurosdk.neyrox;

import android.util.Log;

import com.lanralix.neurosdk.LogApp;

/**
 * The SDK's log calls. Lines go to the file kept by LogApp while logging is enabled, and to
 * android.util.Log while debug is enabled.
 */
public class NeyroxLog {
    private static final String TAG = "NeuroSDK";
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isEnabled() {
        return debugEnabled || LogApp.isLogEnabled();
    }

    public static void log(String s) {
        if (debugEnabled) Log.d(TAG, s);
        LogApp.d(s);
    }
}
