package com.lanralix.neurosdk.service;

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

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.neyrox.NeyroxLog;

/**
 * Сервис для работы с sdk
 *
 */
@SuppressWarnings({"unused" } )
public class ServiceNeuroSdk extends Service {
    /**
     * Сообщение, что сервис передал данные
     */
    public static String SERVICE_UPDATE_MESSAGE = ".service.update.message";
    /**
     * Сообщение, что сервис начал работать или завершил работу
     */
    public static String SERVICE_UPDATE_STATUS = ".service.update.status";
    /**
     * Ключевое слово, возвращаемое сервисом в случае успеха
     */
    public static final String RES_SUCCESS = "RES_SUCCESS";
    /**
     * Сервис не запущен
     */
    public static final int SERVICE_STATUS_STOPPED = 0;
    /**
     * Сервис запущен
     */
    public static final int SERVICE_STATUS_START = 501;
    /**
     * Сервис завершил работу
     */
    public static final int SERVICE_STATUS_FINISH = 502;
    /**
     * Текущее состояние сервиса
     */
    public static int serviceStatus = SERVICE_STATUS_STOPPED;
    /**
     * Ссылка на экземпляр сервиса
     */
    private static ServiceNeuroSdk instance = null;

    /**
     * Метод это проверки, созданли службу
     * @return true - если создана, false - если нет.
     */
    public static boolean isInstanceExists() {
        // Also resets serviceStatus to STOPPED when no instance exists, so a status left from a
        // destroyed service is cleared by this check.
        if (instance == null)
            serviceStatus = SERVICE_STATUS_STOPPED;
        return instance != null;
    }

    public static ServiceNeuroSdk getInstance() {
        return instance;
    }

    // The constructor publishes the instance and onDestroy clears it, so getInstance returns null
    // outside the service's lifetime.
    public ServiceNeuroSdk() {
        instance = this;
    }

    // The worker loop in startWorker runs while this is false.
    private volatile boolean needStopAll = false;
    /**
     * Не выполняет никаких действий
     * @param need - значение флага
     */
    public void setNeedStopAll(boolean need) {
    }

    /**
     * Метод определяет, возможно ли и разрешена ли в приложении работа в фоновом режиме
     *
     * @param appContext контекст приложения для вызывающей стороны
     * @return true, если работа в фоне допускается - можно создавать сервис и с флагом
     * "работа в фоне",
     * false - не допускается
     */
    public static boolean isServiceCanBeCreated(Context appContext) {
        if (appContext == null) {
            NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: appContext.getPackageName() == null");
            return false;
        }
        if (appContext.getPackageName() == null) {
            NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: appContext.getPackageName() == null");
            return false;
        }


        // Below API 34 the service may be created without any permission check here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            NeyroxLog.log("SDK: ServiceNeuroSdk can be created");
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            NeyroxLog.log("SDK: ServiceNeuroSdk can be created");
            return true;
        }

        // Проверка необходимых разрешений.
        boolean isGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // From API 34, four permissions must be granted: coarse location, fine location,
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN. They go with the location and connected-device
        // foreground service types passed to startForeground in onCreate on the same API levels.
        if (!isGranted) {
            NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: need ACCESS_COARSE_LOCATION");
            return false;
        }
        // Проверка необходимых разрешений.
        isGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!isGranted) {
            NeyroxLog.log("SDK: ERROR: ServiceNeuroSdk can not be created: need ACCESS_FINE_LOCATION");
            return false;
        }
        // Проверка необходимых разрешений.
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

    private boolean foregroundMode = false;
    private String serviceTitle = "Neyrox";

    @Override
    public void onCreate() {
        super.onCreate();
        NeyroxLog.log("ServiceNeuroSdk: onCreate()");
        Context context = this.getApplicationContext();

        // NBLEClient must be initialized before its packageName is read below.
        if (!NBLEClient.isInstanceExists()) {
            NBLEClient.getInstance().initClient(context, false);
        }

        // Broadcast action names become package-specific here. Intents built before onCreate use
        // the bare suffixes, so receivers should register only after the service is created.
        SERVICE_UPDATE_MESSAGE = NBLEClient.getInstance().packageName + ".neurosdk.serviceNeuroSdk.result";
        SERVICE_UPDATE_STATUS = NBLEClient.getInstance().packageName + ".neurosdk.serviceNeuroSdk.status";
        NBLEClient.getInstance().restoreServiceBroadcast();

        this.foregroundMode = ServiceNeuroSdkSettings.getInstance().isForegroundMode(context, NBLEClient.getInstance().packageName);
        this.serviceTitle = ServiceNeuroSdkSettings.getInstance().getTitle(context, NBLEClient.getInstance().packageName);
        int notifyId = ServiceNeuroSdkSettings.getInstance().getNotifyId(context, NBLEClient.getInstance().packageName);

        // Foreground mode needs API 26+ and the stored setting. Otherwise the service runs as a
        // plain started service and posts no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foregroundMode) {
            Notification notification;
            try {
                // A notification from the app's listener takes priority. A null result or an
                // exception falls back to the built-in notification below.
                ServiceNeuroSdkListener listener = NBLEClient.getInstance().getServiceListener();
                if (NBLEClient.getInstance().getServiceListener() != null) {
                    notification = listener.onNotificationCreate();
                } else
                    notification = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                notification = null;
            }

            if (notification == null) {
                // API 26+ requires a channel. Its id is the application package name, so repeated
                // creation reuses the same channel.
                NotificationChannel channel = new NotificationChannel(this.getApplicationContext().getPackageName(), "ServiceNeuroSdk", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("ServiceNeuroSdk");
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);

                // присвоение идентификатора канала к уведомлению
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel.getId());
                notification = notificationBuilder.setOngoing(true)
                        .setContentTitle(serviceTitle)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setChannelId(channel.getId())
                        .build();
            }
            try {
                // API 34 requires the foreground service types in this call, and they must match
                // the types declared for the service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    startForeground(notifyId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                else
                    startForeground(notifyId, notification);
                NeyroxLog.log("SDK: Service startForeground success");
            } catch (Exception ex) {
                // On failure the status is set to STOPPED and broadcast, so clients do not keep
                // waiting for the service.
                NeyroxLog.log("SDK: FATAL ERROR: service die on startForeground ");
                serviceStatus = SERVICE_STATUS_STOPPED;
                try {
                    Intent intent = new Intent(SERVICE_UPDATE_STATUS);
                    intent.setPackage(NBLEClient.getInstance().packageName);
                    getApplicationContext().sendBroadcast(intent);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing instance first makes isInstanceExists report false during shutdown.
        instance = null;
        notifyStopped();
        // Set after notifyStopped, which clears it, so the worker loop ends.
        needStopAll = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started; binding always throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as after a sticky restart, throws here, and the catch stops this
            // start id.
            PendingIntent pendingIntent = intent.getParcelableExtra("PENDING");
            startWorker(startId, pendingIntent);
            return super.onStartCommand(intent, flags, startId);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf(startId);
            return START_STICKY;
        }
    }

    // Resets the stop flag and status, then broadcasts SERVICE_UPDATE_STATUS to the client
    // package. A failed broadcast is only logged.
    private void notifyStopped() {
        needStopAll = false;
        serviceStatus = SERVICE_STATUS_STOPPED;
        try {
            Intent intent = new Intent(SERVICE_UPDATE_STATUS);
            intent.setPackage(NBLEClient.getInstance().packageName);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Each start command spawns its own thread. Only a thread that finds serviceStatus STOPPED
    // goes on; the others return and leave the service to it.
    private void startWorker(final int startId, final PendingIntent pendingIntent) {
        new Thread(new Runnable() {
            private int id;
            private PendingIntent pIntent;
            private boolean foreground;
            private boolean looping = false; // this thread runs the loop, so its end resets the service
            private int ticks = 0;
            private int listenerTicks = 0;
            private static final int TIMER_PERIOD_MS = 100;

            @Override
            public void run() {
                try {
                    id = startId;
                    pIntent = pendingIntent;
                    foreground = foregroundMode;

                    synchronized (ServiceNeuroSdk.class) {
                        if (ServiceNeuroSdk.serviceStatus != SERVICE_STATUS_STOPPED) {
                            return;
                        }
                        // The status is broadcast to the package before the loop starts. pIntent,
                        // if given, also receives result code SERVICE_STATUS_START.
                        serviceStatus = SERVICE_STATUS_START;
                        looping = true;
                    }
                    Intent intent = new Intent(SERVICE_UPDATE_STATUS);
                    intent.setPackage(NBLEClient.getInstance().packageName);
                    getApplicationContext().sendBroadcast(intent);
                    // Сообщение о начале работы сервиса, если в сервис был передан pIntent
                    if (pIntent != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setPackage(NBLEClient.getInstance().packageName);
                        pIntent.send(ServiceNeuroSdk.this, SERVICE_STATUS_START, resultIntent);
                    }

                    // With TIMER_PERIOD_MS = 100 and listenerTicks = 3, NBLEClient.onTimerAction
                    // runs about every 300 ms.
                    listenerTicks = 3;

                    while (!needStopAll) {
                        // Interrupts and other errors are swallowed, so one failed tick does not
                        // end the loop.
                        try {
                            Thread.sleep(TIMER_PERIOD_MS);
                            ticks += 1;
                            if (ticks >= listenerTicks) {
                                ticks = 0;
                                NBLEClient.getInstance().onTimerAction();
                            }
                        } catch (InterruptedException ignored) {

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // stopSelf() also covers the starts that came while this loop ran.
                    stopSelf();
                } catch (Exception ignored) {
                    // остановка выполняется в finally
                } finally {
                    // This block runs on both normal and error exit of the thread that ran the loop.
                    // It broadcasts a stopped status unless one is already set, then drops the
                    // foreground state.
                    if (looping && serviceStatus != SERVICE_STATUS_STOPPED)
                        notifyStopped();
                    try {
                        // STOP_FOREGROUND_REMOVE takes the notification off the screen as the
                        // service leaves the foreground.
                        if (looping && foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            stopForeground(STOP_FOREGROUND_REMOVE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
