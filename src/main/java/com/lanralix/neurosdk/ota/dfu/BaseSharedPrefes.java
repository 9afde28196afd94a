/*
 * Wraps an Android SharedPreferences store, either the app's default store or a named private one,
 * with typed setters that write synchronously through commit and getters that return the caller's
 * default when no store is set. Setters and clear go through getSharedPreferences, which rebuilds
 * the store lazily if the field has been nulled. contains and the getters read the field directly
 * instead. One static screen-dim wake lock is shared by every instance: acquireWakeLock creates
 * and acquires it only when none exists, and releaseWakeLock releases and clears it so a later
 * acquire can make a fresh one.
 */
package com.lanralix.neurosdk.ota.dfu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.realsil.sdk.core.utility.StringUtils;

public class BaseSharedPrefes {
    public Context context;
    public String prefsName;
    public SharedPreferences sharedPreferences;
    public static PowerManager.WakeLock wakeLock;

    public BaseSharedPrefes(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public BaseSharedPrefes(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
        this.sharedPreferences = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    public void acquireWakeLock() {
        PowerManager pm;
        // Because of the null check, a second acquire while the lock exists does nothing. The
        // lock's tag is the canonical class name of the context passed in.
        if (wakeLock == null && (pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE)) != null) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.context.getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // A lock that exists but is no longer held is neither released nor cleared, so the static
        // stays set and acquireWakeLock will not replace it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public SharedPreferences getSharedPreferences() {
        if (this.sharedPreferences == null) {
            // Same choice the constructors make: with no name the default store is used, otherwise
            // a private store with that name.
            if (StringUtils.isEmpty(this.prefsName)) {
                this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            } else {
                this.sharedPreferences = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
            }
        }
        return this.sharedPreferences;
    }

    public void clear() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear();
        // commit writes synchronously and returns a success flag, which is ignored here and in
        // every setter below.
        editor.commit();
    }

    public boolean contains(String key) {
        return this.sharedPreferences != null && this.sharedPreferences.contains(key);
    }

    public void set(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void set(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void set(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void set(String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return this.sharedPreferences == null ? defaultVal : this.sharedPreferences.getBoolean(key, defaultVal);
    }

    public String getString(String key, String defaultVal) {
        return this.sharedPreferences == null ? defaultVal : this.sharedPreferences.getString(key, defaultVal);
    }

    public Long getLong(String key, Long defaultVal) {
        // defaultVal is unboxed on both branches, so passing a null default throws
        // NullPointerException.
        return this.sharedPreferences == null ? defaultVal.longValue() : this.sharedPreferences.getLong(key, defaultVal.longValue());
    }

    public int getInt(String key, int defaultVal) {
        return this.sharedPreferences == null ? defaultVal : this.sharedPreferences.getInt(key, defaultVal);
    }
}
