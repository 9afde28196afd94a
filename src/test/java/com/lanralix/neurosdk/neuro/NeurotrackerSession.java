package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lanralix.neurosdk.Phone;
import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.stubs.NeurotrackerBandStandIn;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * An app that finds the Neurotracker band's stand-in and connects to it through NBLEClient. The
 * SDK keeps singletons, so each scenario is a test class of its own (a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NeurotrackerSession {
    static final String MAC = "C0:00:00:00:12:34";

    final Application app = RuntimeEnvironment.getApplication();
    final NBLEClient client = NBLEClient.getInstance();
    final NeurotrackerBandStandIn band = new NeurotrackerBandStandIn(MAC, "Neurotracker", "Band maker");
    /** what the app hears: "state 6", "mode 1", "cmd 7", "error 2", "load 20", "data end" ... */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<NeuroParameterValue> values = Collections.synchronizedList(new ArrayList<>());

    final NeuroBLEAppStateListener listener = new NeuroBLEAppStateListener() {
        public void onDeviceStateChange(int state) { events.add("state " + state); }
        public void onModeStateChange(int state) { events.add("mode " + state); }
        public void onError(int error) { events.add("error " + error); }
        public void onGotCmd(int cmd) { events.add("cmd " + cmd); }
        public void onLoadData(int i, HashMap<String, Object> map) { events.add("load " + i); }
    };

    /** Starts the SDK, scans, connects, and waits for the start-up chain to read the user data. */
    void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Phone.withBle(app);

        client.initClient(app, false, false);
        client.setStateListener(listener);
        NBLEApp.getInstance().setStateListener(listener);
        client.setCurrentDataOnlineListener(new CurrentDataOnlineListener() {
            public void gotDataOnline(ArrayList<NeuroParameterValue> list) { values.addAll(list); }
            public void onDataEnd() { events.add("data end"); }
            public void onEvent(int action, Object param) { }
        });
        client.startScanBle((code, found) -> events.add("found " + found.getDeviceMac()), 10);
        band.advertise(app);
        waitFor(() -> events.contains("found " + MAC));
        client.connectBle(MAC, code -> events.add("connect " + code));
        waitFor(() -> events.contains("cmd 7"));
    }

    /** Runs the main looper (broadcasts, the band's answers) while the SDK's timer works. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
