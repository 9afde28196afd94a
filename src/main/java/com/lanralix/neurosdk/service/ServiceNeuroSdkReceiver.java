/*
 * Broadcast receiver that matches intents carrying the SERVICE_START action and reads the sender's
 * package name from the packageName extra.
 */
package com.lanralix.neurosdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceNeuroSdkReceiver extends BroadcastReceiver {
    public static final String SERVICE_START = "com.neurosdkmodule.ServiceNeuroSdkReceiver.received";
    public static final String EXTRA_PACKAGE_NAME = "packageName";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(SERVICE_START)) {
            try {
                // A missing extra ends handling at once; any exception while reading it is caught
                // and dropped.
                String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                // Неисправимая ошибка: не указано имя проекта
                if (packageName == null)
                    return;
                if (!packageName.equals(""))
                    return;
            } catch (Exception ignored) {
            }
        }
    }
}
