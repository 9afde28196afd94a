/*
 * Checks NBLEClient start-up on the Robolectric phone. BLE support follows the package manager's
 * feature list or demo mode, and a scan that hits a SecurityException reports code 1 without
 * staying in the scanning state. Auto-connection settings survive a second initClient, after which
 * the local timer broadcasts the auto search, and calls made with no band connected answer 1.
 * NeuroBLETimer is also checked to stop after being started twice. Every test shares the
 * NBLEClient singleton from getInstance.
 */
package com.lanralix.neurosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import com.lanralix.neurosdk.def.NeuroParameterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NBLEClient client = NBLEClient.getInstance();

    @Test
    public void startFollowsThePhonesBleFeatureAndDemoMode() {

        // a phone without BLE: real mode says unsupported, demo mode supports it anyway
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        client.initClient(app, false, false);
        assertFalse(NBLEClient.isBLESupported());
        // Demo mode makes isBLESupported true even though the phone lacks the BLE feature.
        client.setDemoMode(true);
        assertTrue(NBLEClient.isBLESupported());

        Phone.withBle(app);
        client.initClient(app, false, false);
        assertTrue(NBLEClient.isBLESupported());
    }

    /** The phone from Android 12 on: discovery needs the BLUETOOTH_SCAN permission. */
    @Implements(BluetoothAdapter.class)
    public static class DiscoveryNeedsScanPermission extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Need BLUETOOTH_SCAN");
            return super.startDiscovery();
        }
    }

    @Test
    @Config(shadows = DiscoveryNeedsScanPermission.class)
    public void aSearchThatCannotStartTellsTheApp() {
        // The adapter is on and location permissions are granted, but BLUETOOTH_SCAN is not, so
        // startDiscovery throws inside startScanBle.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Phone.withBle(app);
        client.initClient(app, false, false);
        List<Integer> codes = new ArrayList<>();
        client.startScanBle((type, dev) -> codes.add(type), 10);
        // The failed start must reach the callback exactly once, with code 1, and must not leave
        // the client scanning.
        assertEquals(Arrays.asList(1), codes);
        assertFalse(client.isScanning());
    }

    @Test
    public void autoConnectionSurvivesANewStartAndTheTimerAsksForASearch() throws Exception {
        Phone.withBle(app);
        // nothing connected: the local timer's tick asks the app to search
        AtomicInteger searches = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                searches.incrementAndGet();
            }
        }, new IntentFilter(app.getPackageName() + ".ble_search.auto_search"), Context.RECEIVER_NOT_EXPORTED);
        client.initClient(app, false, false);
        client.setAutoConnection(true);
        client.setAutoConnectionDeviceMAC("AA:BB:CC:DD:EE:01");
        // Calling initClient again must keep the auto-connection flag and MAC set just before it.
        client.initClient(app, false, false);
        assertTrue(client.isAutoConnection());
        assertEquals("AA:BB:CC:DD:EE:01", client.getAutoConnectionDeviceMAC());

        // With no band connected, the local timer's tick sends one auto-search broadcast.
        FwareSourceTest.waitFor(() -> searches.get() == 1, 5);
        assertEquals(1, searches.get());

        // a band never found is refused; with no band the calls answer 1 and the searches go on
        List<Integer> codes = new ArrayList<>();
        // This MAC never came up in a scan, so connectBle refuses it with code 1.
        client.connectBle("12:34:56:78:9A:BC", codes::add);
        NeuroBLEDataResponse answer = (code, obj) -> codes.add(code);
        client.getRealParameterValue(NeuroParameterValue.PARAMETER_PULSE, answer);
        client.getSelfInspection(answer);
        client.settingLanguage(2, answer);
        // One code 1 each from connectBle, getRealParameterValue, getSelfInspection and
        // settingLanguage, in call order.
        assertEquals(Arrays.asList(1, 1, 1, 1), codes);
        // Setting auto connection again must produce a further search broadcast, showing the
        // searches continue after the refused calls.
        client.setAutoConnection(true);
        FwareSourceTest.waitFor(() -> searches.get() == 2, 5);
        assertEquals(2, searches.get());
    }

    @Test
    public void aTimerStartedTwiceStillStops() throws Exception {
        AtomicInteger ticks = new AtomicInteger();
        NeuroBLETimer timer = new NeuroBLETimer(app);
        timer.setOnTimerListener(ticks::incrementAndGet, 10);
        timer.startTimer();
        // Starting the timer a second time must not leave a second timer that outlives stopTimer.
        timer.startTimer();
        FwareSourceTest.waitFor(() -> ticks.get() > 2, 5);
        timer.stopTimer();
        int atStop = ticks.get();
        // After 500 ms the count may grow by at most the one tick that was already under way when
        // the timer stopped.
        Thread.sleep(500);
        // at most the tick under way when it was stopped
        assertTrue(ticks.get() <= atStop + 1);
    }
}
