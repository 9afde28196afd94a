package com.lanralix.neurosdk;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanralix.neurosdk.neyrox.NeyroxLog;

/**
 * Background and frequent connection mode support is using with this service.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ServiceNeuroSdk extends Service {

    // These action names are rebuilt with the client package name as prefix, by NBLEClient.initClient
    // before it registers its receiver, and again in onCreate.
    public static String SERVICE_UPDATE_MESSAGE = "com.lanralix.neurosdk.serviceNeuroSdk.result";
    public static String SERVICE_UPDATE_STATUS = "com.lanralix.neurosdk.serviceNeuroSdk.status";

    public static final String RES_SUCCESS = "RES_SUCCESS";

    public static final int SERVICE_STATUS_STOPPED = 0;
    public static final int SERVICE_STATUS_START = 501;
    public static final int SERVICE_STATUS_FINISH = 502;

    // Shared by every start of the service. The worker thread sets it to START and resets it to
    // STOPPED in its finally block. A new worker runs its loop only while it is STOPPED.
    public static int serviceStatus = SERVICE_STATUS_STOPPED;

    private static String serviceTitle = "NeuroSdk";

    /**
     * The title of service. It appears in status bar.
     *
     * @param title The title of service. It appears in status bar.
     */
    public static void setServiceTitle(String title) {
        // A null title is stored as an empty string, so the fallback notification always gets a
        // non-null content title.
        if (title == null) {
            title = "";
        }
        serviceTitle = title;
    }

    // TIMER
    private static int periodTimerBleMs = 100;
    private static OnNeuroBLETimer listenerBleTimer = null;

    /**
     * Region of periodical interaction of background thread with GUI thread. The implementation of {@link OnNeuroBLETimer} interface is called from the service thread.
     *
     * @param listenerBleTimer Interface for interaction background threads and GUI thread
     * @param periodMs         Execution period in ms.
     */
    public static void setListenerBleTimer(OnNeuroBLETimer listenerBleTimer, int periodMs) {
        ServiceNeuroSdk.listenerBleTimer = listenerBleTimer;
        periodTimerBleMs = periodMs;
    }

    // The worker loop reads this every 10 ms. The worker's finally block sets it back to false, so
    // the next start is not stopped at once.
    private static volatile boolean needStopAll = false;

    /**
     * This method can be used to stop {@link ServiceNeuroSdk}.
     *
     * @param needStop true for stopping {@link ServiceNeuroSdk}
     */
    public static void setNeedStopAll(boolean needStop) {
        needStopAll = needStop;
    }


    /**
     * @hide
     * @hidden
     */
    public interface ServiceListener {
        public Notification onNotificationCreate();

        public String getNotificationTitle();

        public int getNotificationId();
    }

    private static ServiceListener serviceListener = null;

    /**
     * @param serviceListener object for update notification. Use only with an explicit reason.
     * @hide
     * @hidden
     */
    public static void setServiceListener(ServiceListener serviceListener) {
        ServiceNeuroSdk.serviceListener = serviceListener;
    }

    /**
     * @return object for update notification. Use only with explicit reason.
     * @see setServiceListener
     * @hide
     * @hidden
     */
    public static ServiceListener getServiceListener() {
        return serviceListener;
    }

    // onCreate reads this, and each worker thread copies it when it starts. A change made while
    // the service runs does not affect the current run.
    private static boolean foregroundMode = true;

    /**
     * Set true for enable frequent connection mode, false - background connection mode.
     *
     * @param foregroundMode true to start the service in foreground
     */
    public static void setForegroundMode(boolean foregroundMode) {
        ServiceNeuroSdk.foregroundMode = foregroundMode;
    }

    // Returns false if the context or its package name is null. Below Android 14 it always returns
    // true. From Android 14 all four permissions must be granted; they are checked in order and
    // only the first missing one is logged.
    public static boolean isServiceCanBeCreated(Context appContext) {
        if (appContext == null) {
            NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: appContext.getPackageName() == null");
            return false;
        }
        if (appContext.getPackageName() == null) {
            NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: appContext.getPackageName() == null");
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NeyroxLog.log("SDK: ServiceNeuroSdk can be created");
            return true; // can create in foreground service in every case
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NeyroxLog.log("SDK: ServiceNeuroSdk can be created");
            return true;
        } else {
            // Android 14 requires services be started only with necessary previous permission
            boolean isGranted = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: need ACCESS_COARSE_LOCATION");
                return false;
            }
            isGranted = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: need ACCESS_FINE_LOCATION");
                return false;
            }
            isGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: need BLUETOOTH_CONNECT");
                return false;
            }
            isGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: need BLUETOOTH_SCAN");
                return false;
            }
            NeyroxLog.log("SDK: ServiceNeuroSdk can be created");
            return true;
        }



    }


    // action names depend on the client's package name
    static void updateActionNames() {
        SERVICE_UPDATE_MESSAGE = NBLEClient.getInstance().packageName + ".neurosdk.serviceNeuroSdk.result";
        SERVICE_UPDATE_STATUS = NBLEClient.getInstance().packageName + ".neurosdk.serviceNeuroSdk.status";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updateActionNames();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundMode) {
                Context context = getApplicationContext();
                // Id 2 is used unless a service listener supplies its own id.
                int notifyId = 2;
                Notification notification = null;
                if (serviceListener != null) {
                    notification = serviceListener.onNotificationCreate();
                    notifyId = serviceListener.getNotificationId();
                    // The listener's title replaces the static title, and a null title becomes an
                    // empty string.
                    ServiceNeuroSdk.setServiceTitle(serviceListener.getNotificationTitle());
                }
                // Fallback when there is no listener or it returned null. The channel id is the
                // app's package name.
                if (notification == null) {
                    // just in case, if not setup notificationlistener
                    NotificationChannel notificationChannel = new NotificationChannel(
                            getApplicationContext().getPackageName(),
                            "ServiceNeuroSdk",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription("ServiceNeuroSdk");
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(notificationChannel);
                    NotificationCompat.Builder nb = new NotificationCompat.Builder(context, notificationChannel.getId());
                    notification = nb.setOngoing(true)
                            .setContentTitle(serviceTitle)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setChannelId(notificationChannel.getId())
                            .build();

                }
                // If startForeground throws, the status is set to STOPPED and broadcast, so
                // clients do not treat the service as running.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Android 14 requires the foreground service type
                        startForeground(notifyId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                    } else {
                        startForeground(notifyId, notification);
                    }
                    NeyroxLog.log("SDK: Service startForeground success");
                } catch (Exception ex) {
                    NeyroxLog.log("SDK: FATAL ERROR: service die on startForeground ");

                    try {
                        serviceStatus = ServiceNeuroSdk.SERVICE_STATUS_STOPPED;
                        // setPackage limits the broadcast to the client's own package.
                        Intent statusIntent = new Intent(ServiceNeuroSdk.SERVICE_UPDATE_STATUS);
                        statusIntent.setPackage(NBLEClient.getInstance().packageName);
                        getApplicationContext().sendBroadcast(statusIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If the system restarts the service with a null intent, this line throws. The catch
            // then stops this start id.
            PendingIntent pendingIntent = intent.getParcelableExtra("PENDING");
            startWorker(startId, pendingIntent);
            return super.onStartCommand(intent, flags, startId);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf(startId);
            return START_STICKY;
        }
    }

    // Each start command starts a new thread. Only the one that finds the status STOPPED runs the
    // timer loop.
    private void startWorker(final int startId, final PendingIntent pendingIntent) {
        new Thread(new Runnable() {
            private int id;                     // id of this start
            private PendingIntent pIntent;      // pending intent for information about status of this service
            private boolean foreground = false; // was the service started in foreground mode
            private boolean looping = false;    // this thread runs the loop, so its end resets the service
            private int ticks = 0;              // counter for emulate BLE timer into service
            private int listenerTicks = 0;      // ticks for periodical calling onTimerAction

            private static final int TIMER_PERIOD_MS = 10; // period of the service loop in ms

            public void run() { // when service startup
                try {
                    id = startId;
                    pIntent = pendingIntent;
                    foreground = foregroundMode;

                    // Another worker is already running: this start leaves it, its status and the
                    // service as they are.
                    synchronized (ServiceNeuroSdk.class) {
                        if (serviceStatus != ServiceNeuroSdk.SERVICE_STATUS_STOPPED) {
                            return;
                        }
                        serviceStatus = ServiceNeuroSdk.SERVICE_STATUS_START;
                        looping = true;
                    }
                    Intent statusIntent = new Intent(SERVICE_UPDATE_STATUS);
                    statusIntent.setPackage(NBLEClient.getInstance().packageName);
                    getApplicationContext().sendBroadcast(statusIntent);

                    // notify the caller that the service has started
                    if (pIntent != null) {
                        Intent intent = new Intent();
                        intent.setPackage(NBLEClient.getInstance().packageName);
                        // The caller receives SERVICE_STATUS_START as the result code.
                        pIntent.send(ServiceNeuroSdk.this, ServiceNeuroSdk.SERVICE_STATUS_START, intent);
                    }

                    // The loop period is 10 ms. For example, periodMs 100 gives 10 ticks, so
                    // onTimerAction runs every 100 ms. A period under 10 gives 0, and the listener
                    // then runs on every tick.
                    listenerTicks = periodTimerBleMs / TIMER_PERIOD_MS;
                    while (!needStopAll) {
                        try {
                            // Interrupts are ignored. An exception from the listener is printed
                            // and the loop keeps going, so only needStopAll ends it.
                            Thread.sleep(TIMER_PERIOD_MS);
                            ticks++;
                            if (ticks >= listenerTicks) {
                                ticks = 0;
                                if (listenerBleTimer != null) {
                                    listenerBleTimer.onTimerAction();
                                }
                            }
                        } catch (InterruptedException e) {

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // stopSelf() stops the service for every start, also those that came while
                    // this loop ran.
                    stopSelf();
                } catch (Exception ex) {
                    // the service is stopped here and its state is reset below
                    stopSelf();
                } finally {
                    // Only the thread that ran the loop resets, and only while the status is not
                    // already STOPPED, so the stop status is broadcast once.
                    if (looping && serviceStatus != ServiceNeuroSdk.SERVICE_STATUS_STOPPED) {
                        needStopAll = false;
                        serviceStatus = ServiceNeuroSdk.SERVICE_STATUS_STOPPED;
                        try {
                            Intent statusIntent = new Intent(SERVICE_UPDATE_STATUS);
                            statusIntent.setPackage(NBLEClient.getInstance().packageName);
                            getApplicationContext().sendBroadcast(statusIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Uses the mode copied when this thread started. REMOVE takes the service
                        // out of the foreground and its ongoing notification off the screen.
                        if (looping && foreground) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                stopForeground(STOP_FOREGROUND_REMOVE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    // Binding is not supported; the service is used only through start commands.
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
