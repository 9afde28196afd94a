/*
 * Callbacks through which the host app supplies the service's foreground notification.
 */
package com.lanralix.neurosdk.service;

import android.app.Notification;

public interface ServiceNeuroSdkListener {
    Notification onNotificationCreate();
    String getNotificationTitle();
    int getNotificationId();
}
