/*
 * Stores the SDK service options (title, foreground flag, notification id, service-enabled flag
 * and log flag) in one private SharedPreferences file per package name. Every setter and getter
 * opens that file by the same name, packageName + SET_PREFERENCES, so a value written under one
 * package name is only seen by reads that pass the same name. With a null context, setters do
 * nothing and getters return their default. Any exception is printed and swallowed, which leaves
 * the getters on their default. Callers reach the methods through one lazily created instance.
 */
package com.lanralix.neurosdk.service;

import android.content.Context;
import android.content.SharedPreferences;

public class ServiceNeuroSdkSettings {
    /**
     * Created by the first getInstance call; later calls return that same object.
     */
    private static ServiceNeuroSdkSettings instance = null;
    public static ServiceNeuroSdkSettings getInstance() {
        if (instance==null) instance = new ServiceNeuroSdkSettings();
        return instance;
    }
    private ServiceNeuroSdkSettings(){
    }

    /**
     * Suffix added to the package name to form the file name, e.g. package "my.app" gives
     * "my.app.neurosdk.serviceNeuroSdk.prefs". Because this is a mutable instance field, changing
     * it sends every later read and write to a different file.
     */
    public String SET_PREFERENCES = ".neurosdk.serviceNeuroSdk.prefs";

    /**
     * Keys inside that file; renaming one leaves values already stored under the old key unread.
     */
    public static final String SERVICE_TITLE = "title";
    public static final String SERVICE_FOREGROUND = "foreground";
    public static final String NOTIFY_ID = "notify_id";
    public static final String SERVICE_ENABLED = "enabled";
    public static final String SERVICE_LOG_ENABLED = "log_enabled";
    public void setTitle(Context ctx, String packageName, String title){
        if (ctx==null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(SERVICE_TITLE, title);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getter called right after sees the new value.
            editor.apply();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public String getTitle(Context ctx, String packageName){
        // "Neyrox" is returned for a null context, a missing key and a failed read alike.
        if (ctx==null) return "Neyrox";
        String res = "Neyrox";
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            res = sp.getString(SERVICE_TITLE, "Neyrox");
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }
    public void setForegroundMode(Context ctx, String packageName, boolean foregroundMode){
        if (ctx==null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SERVICE_FOREGROUND, foregroundMode);
            editor.apply();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public boolean isForegroundMode(Context ctx, String packageName){
        if (ctx==null) return false;
        boolean res = false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            res = sp.getBoolean(SERVICE_FOREGROUND, false);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    public void setNotifyId(Context ctx, String packageName, int id){
        if (ctx==null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(NOTIFY_ID, id);
            editor.apply();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public int getNotifyId(Context ctx, String packageName){
        // 110 is returned when no id has been stored, when the context is null or when reading
        // fails.
        if (ctx==null) return 110;
        int res = 110;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            res = sp.getInt(NOTIFY_ID, 110);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }
    public void setServiceModeEnabled(Context ctx, String packageName, boolean enabled){
        if (ctx==null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SERVICE_ENABLED, enabled);
            editor.apply();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public boolean isServiceModeEnabled(Context ctx, String packageName){
        if (ctx==null) return false;
        boolean res = false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            // Reads false until setServiceModeEnabled(true) has stored the key.
            res = sp.getBoolean(SERVICE_ENABLED, false);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }
    public void setNeyroxLogEnabled(Context ctx, String packageName, boolean enabled){
        if (ctx==null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SERVICE_LOG_ENABLED, enabled);
            editor.apply();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public boolean isNeyroxLogEnabled(Context ctx, String packageName){
        if (ctx==null) return false;
        boolean res = false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(packageName + SET_PREFERENCES, Context.MODE_PRIVATE);
            // A missing key reads as true here, while a null context or an exception gives false.
            res = sp.getBoolean(SERVICE_LOG_ENABLED, true);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }
}
