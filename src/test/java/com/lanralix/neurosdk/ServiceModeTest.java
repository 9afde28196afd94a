/*
 * Drives ServiceNeuroSdk through NBLEClient.setServiceMode under Robolectric. The started service
 * goes to the foreground with either the listener's notification or one of its own, and it takes
 * over the tick that broadcasts MESSAGE_AUTO_SEARCH. On stop it hands that tick back to the
 * client's local timer. startSdk grants permissions, adds BLE, starts the client and counts
 * auto-search broadcasts in one shared counter. ServiceNeuroSdk.serviceStatus is a static field
 * that the tests poll with waitFor, and the second test sets the service's static title, listener
 * and foreground flag before building it.
 */
package com.lanralix.neurosdk;

import static com.lanralix.neurosdk.FwareSourceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts MESSAGE_AUTO_SEARCH broadcasts; the waitFor conditions read it to tell whether a tick
     * fired.
     */
    private final AtomicInteger searches = new AtomicInteger();

    private NBLEClient startSdk() {
        // Grants location and Bluetooth connect and scan permissions on the app's shadow before
        // the client starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Phone.withBle(app);
        NBLEClient client = NBLEClient.getInstance();
        client.initClient(app, false, true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                searches.incrementAndGet();
            }
        }, new IntentFilter(NBLEClient.MESSAGE_AUTO_SEARCH), Context.RECEIVER_NOT_EXPORTED);
        return client;
    }

    @Test
    public void serviceRunsInTheForegroundDrivesTheTickAndHandsBackToTheLocalTimer() throws Exception {
        NBLEClient client = startSdk();
        // The listener's notification and its id 7 are what the service must show in the
        // foreground, as checked below.
        Notification own = new Notification.Builder(app, "app").setContentTitle("Band link").build();
        client.setServiceMode(true, true, new ServiceNeuroSdk.ServiceListener() {
            public Notification onNotificationCreate() { return own; }
            public String getNotificationTitle() { return "Band link"; }
            public int getNotificationId() { return 7; }
        });
        // the app asks once more before the service runs
        client.setServiceMode(true, true);
        // Each of the two setServiceMode(true, ...) calls records a start of ServiceNeuroSdk, so
        // two start intents are queued.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServiceNeuroSdk.class.getName(), start.getComponent().getClassName());
        assertEquals(ServiceNeuroSdk.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Runs the first start by hand: create, then onStartCommand with start id 1.
        ServiceController<ServiceNeuroSdk> controller = Robolectric.buildService(ServiceNeuroSdk.class, start).create().startCommand(0, 1);
        ServiceNeuroSdk service = controller.get();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Band link", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The service must run as a foreground service of both the location and the
        // connected-device types.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                service.getForegroundServiceType());

        waitFor(() -> ServiceNeuroSdk.serviceStatus == ServiceNeuroSdk.SERVICE_STATUS_START, 5);
        // The second start, with id 2, is delivered only once the status is START, so it reaches a
        // running service.
        controller.startCommand(0, 2);
        Intent status = new Intent(ServiceNeuroSdk.SERVICE_UPDATE_STATUS).setPackage(app.getPackageName());
        // Waits for the package-scoped SERVICE_UPDATE_STATUS broadcast, then checks that some
        // receiver listens for it.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> status.getAction().equals(i.getAction())), 5);
        assertTrue(shadowOf(app).hasReceiverForIntent(status));

        // only the service's loop ticks now: it asks for the auto search
        client.setAutoConnection(true);
        // With the service running, turning on auto connection must yield exactly one search
        // broadcast from the service's loop.
        waitFor(() -> searches.get() == 1, 5);
        // the second start left the running service as it was
        assertEquals(ServiceNeuroSdk.SERVICE_STATUS_START, ServiceNeuroSdk.serviceStatus);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Turning service mode off ends the loop; the service must then stop itself, and the
        // recorded stop id is 0.
        client.setServiceMode(false, true);
        waitFor(() -> ServiceNeuroSdk.serviceStatus == ServiceNeuroSdk.SERVICE_STATUS_STOPPED, 5);
        // its loop's end stops it for both starts
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(service).getStopSelfId());
        client.setAutoConnection(true);
        // Once the service has stopped, the client's own timer asks for the next search, so the
        // count reaches 2.
        waitFor(() -> searches.get() == 2, 5);
        assertFalse(client.isInServiceMode());
    }

    @Test
    public void withoutAListenerTheServicePostsItsOwnNotification() {
        // These static settings are read when the service is created: with no listener it builds a
        // notification on a channel named after the package, titled "Neyrox".
        ServiceNeuroSdk.setServiceTitle("Neyrox");
        ServiceNeuroSdk.setServiceListener(null);
        ServiceNeuroSdk.setForegroundMode(true);
        ServiceNeuroSdk service = Robolectric.buildService(ServiceNeuroSdk.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getPackageName(), notification.getChannelId());
        assertEquals("Neyrox", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
