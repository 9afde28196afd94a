/*
 * Drives the SDK's demo mode end to end through the NBLEClient singleton under Robolectric. It
 * covers scanning, connecting, capability and info queries, settings, live ECG, parameters and
 * history, and the switch back to the real BLE path. Each test records what an app would hear:
 * state and connect answers as strings in events, live values in online, and command answers in
 * answers. These lists are synchronized wrappers because the callbacks can come from threads other
 * than the test's. Setup resets NBLEApp before initClient so a single receiver is registered, and
 * teardown disconnects and detaches it because the singletons survive between tests.
 */
package com.lanralix.neurosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.ble.NBLEService;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroEcgMeasurement;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.def.WristbandModel;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppCMD;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppCMDQueue;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.protocol.DebuggerData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Demo mode as an app drives it through NBLEClient (the load of a stored record: DataLoadTest). */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    /**
     * The first demo device's address, so connect() selects demo device number 1, as the scan and
     * connect tests check.
     */
    private static final String MAC = "00:00:00:00:00:01";
    private final NBLEClient client = NBLEClient.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<NeuroParameterValue> online = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> answers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Shared response handler. Every answer is stored as {code, object} in call order, so
     * answerObject(i) reads the result of the i-th call.
     */
    private final NeuroBLEDataResponse answer = (code, obj) -> answers.add(new Object[]{code, obj});

    @Before
    public void startSdkInDemoMode() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.withBle(app);
        client.setStateListener(new NeuroBLEAppStateListener() {
            public void onDeviceStateChange(int s) { events.add("device " + s); }
            public void onModeStateChange(int s) { events.add("mode " + s); }
            public void onError(int e) { events.add("error " + e); }
            public void onGotCmd(int c) { events.add("cmd " + c); }
            public void onLoadData(int i, HashMap<String, Object> map) { events.add("load " + i); }
        });
        NBLEApp.getInstance().reset(); // its receiver goes to this test's Application
        // The third argument true starts in demo mode.
        // aNewStartInRealModeLetsTheBleLayerTellBandsApart passes false to leave it.
        client.initClient(app, false, true);
        client.setCurrentDataOnlineListener(new CurrentDataOnlineListener() {
            public void gotDataOnline(ArrayList<NeuroParameterValue> list) { online.addAll(list); }
            public void onDataEnd() { }
            public void onEvent(int action, Object param) { }
        });
    }

    /** The SDK's singletons outlive the test's Application: unplug the band's receiver and the BLE layer's from it. */
    @After
    public void stopSdk() {
        client.disconnectBle();
        NBLEApp.getInstance().setAppImpl(null);
        NBLEApp.getInstance().reset();
    }

    /** Runs the main looper (broadcasts, posted work) until the condition holds or time is up. */
    private static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Unlike FwareSourceTest.waitFor, this returns the result instead of asserting, so a
        // caller that only needs time to pass can ignore it.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper delivers the broadcasts and posted runnables that Robolectric
            // holds back. The sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private void connect() {
        client.connectBle(MAC, r -> events.add("connect " + r));
    }

    private Object answerObject(int i) {
        return answers.get(i)[1];
    }

    /** The band's services discovered, as the BLE layer's receiver hears it; returns the connect answers that follow. */
    private List<String> answersToServicesDiscovered() throws InterruptedException {
        // Cleared first so that only the connect answers produced by this broadcast are returned.
        events.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Addressed to this app's package, so only its own receivers get the intent, as when the
        // GATT layer reports discovered services.
        app.sendBroadcast(new Intent(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED).setPackage(app.getPackageName()));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("connect")), 1000);
        // Streaming over a synchronizedList needs manual locking on the list, because the wrapper
        // does not guard the stream's iteration.
        synchronized (events) {
            return events.stream().filter(e -> e.startsWith("connect")).collect(Collectors.toList());
        }
    }

    @Test
    public void scanListsTheDemoDevices() throws InterruptedException {
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        // A null device means the scan reported an error, recorded with its type. Otherwise the
        // MAC and the device number are recorded.
        client.startScanBle((type, dev) -> found.add(dev == null ? "error " + type : dev.getDeviceMac() + " " + dev.getDeviceNum()), 30);
        assertTrue(client.isScanning());
        // The demo list arrives before startScanBle returns, which is why it can be compared with
        // no wait.
        assertEquals(List.of(MAC + " 1", "00:00:00:00:00:02 2", "00:00:00:00:00:03 3"), found);
        // the scan restarts after 15 s, still the demo's
        assertTrue(waitFor(() -> found.size() >= 6, 17000));
        // The second round must repeat the first three devices in the same order.
        assertEquals(found.subList(0, 3), found.subList(3, 6));
        assertTrue(client.isScanning());
        client.stopScanBle();
        assertFalse(client.isScanning());
    }

    @Test
    public void connectGivesState6AndTheStateListenerHearsTheBand() throws InterruptedException {
        connect();
        // Checked immediately after connectBle, so the demo connects synchronously. The connect
        // answer precedes the device event, which is why an exact list can be compared.
        assertEquals(6, client.connectState());
        assertTrue(client.isDeviceSelected());
        assertEquals("1", client.getSelectedDeviceItem().getDeviceNumber());
        assertEquals(List.of("connect 0", "device 6"), events);
        // the demo band's state poll reaches the app's listener as mode events
        assertTrue(waitFor(() -> events.contains("mode 10"), 3000));
        client.disconnectBle();
        assertEquals(3, client.connectState());
        assertTrue(events.contains("device 3"));
    }

    @Test
    public void leavingDemoModeLetsTheBleLayerTellBandsApart() throws InterruptedException {
        connect(); // hands the app's connect response to the BLE layer
        // Turning demo mode off after connecting keeps the app's connect response in place. The
        // next services-discovered broadcast is therefore judged by the real band check.
        client.setDemoMode(false);
        events.clear();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED).setPackage(app.getPackageName()));
        // Waits for the first event only, since the assertion looks at index 0.
        waitFor(() -> !events.isEmpty(), 1000);
        // a band of no known kind is refused (1), no longer taken for the demo's (10)
        assertEquals("connect 1", events.get(0));
    }

    @Test
    public void aNewStartInRealModeLetsTheBleLayerTellBandsApart() throws InterruptedException {
        connect();
        // Re-initializing the same singleton with false must move the BLE layer off the demo
        // answer, and exactly one answer is expected.
        client.initClient(RuntimeEnvironment.getApplication(), false, false);
        assertEquals(List.of("connect 1"), answersToServicesDiscovered());
    }

    @Test
    public void aNewStartAfterAResetAnswersTheAppOnce() throws InterruptedException {
        connect(); // hands the app's connect response to the BLE layer
        // The reset drops the receiver registered in setup, so the following initClient registers
        // the only one.
        NBLEApp.getInstance().reset();
        client.initClient(RuntimeEnvironment.getApplication(), false, true);
        // one receiver hears it, and it has the app's connect response
        assertEquals(List.of("connect 10"), answersToServicesDiscovered());
    }

    @Test
    public void capabilitiesAndDeviceInfoAreTheDemos() {
        connect();
        // Read straight after connect with no wait, so the demo fills capabilities and device info
        // during connectBle.
        NeuroBLECapabilities caps = client.getCapabilities();
        assertEquals(1, caps.getEcgMode());
        assertTrue(caps.isHasSupportSelfTest() && caps.isHasFwareUpdate() && caps.isHasMeasurement(17));
        assertEquals("demo_v1.0", client.getDeviceInfo().getFwareVersion());
        assertEquals(WristbandModel.WRISTBAND_MODEL_NEYROX_PRO_184.getId(), client.getDeviceInfo().getDeviceId());
    }

    @Test
    public void settingsAnswerAndDoNotLoop() throws InterruptedException {
        connect();
        client.settingUserInfo(180, 75, 0, 30, answer);
        client.settingLanguage(1, answer);
        client.setMeasureInterval(2, 5, answer);
        client.getMeasureInterval(2, answer);
        // All four calls answer synchronously through the shared handler, in call order. Index 3
        // is getMeasureInterval, which returns the 5 just set, as a double.
        assertEquals(4, answers.size());
        for (Object[] a : answers) assertEquals(0, a[0]);
        assertEquals(5.0, (double) answerObject(3), 0);
        client.setMeasureSettings();
        // the band's timer takes command 8 from the queue; it must not come back
        waitFor(() -> false, 600);
        // Copied to an array because the band's timer may change the queue while it is checked.
        // Null slots are skipped.
        for (Object c : NeuroBLEAppCMDQueue.queue.toArray())
            assertFalse(c != null && ((NeuroBLEAppCMD) c).cmd == 8);
    }

    @Test
    public void ecgMeasurementDeliversSamplesRrAndHrv() throws InterruptedException {
        connect();
        List<NeuroEcgMeasurement> ecg = Collections.synchronizedList(new ArrayList<>());
        client.ecgMeasureStart((code, obj) -> { if (obj != null) ecg.add((NeuroEcgMeasurement) obj); });
        // HRV needs 100 RR intervals of at least 0.8 s each
        assertTrue(waitFor(() -> online.stream().anyMatch(p -> p.parameter == 17), 120_000));
        client.ecgMeasureStop(null);
        List<Integer> samples = new ArrayList<>();
        List<Double> rr = new ArrayList<>();
        synchronized (ecg) {
            for (NeuroEcgMeasurement m : ecg) {
                // ECG packets and RR packets arrive through the same callback and are told apart
                // by their type.
                if (m.getType() == NeuroEcgMeasurement.TYPE_ECG_DATA) samples.addAll(m.getEcgData());
                if (m.getType() == NeuroEcgMeasurement.TYPE_RR) rr.add(m.getValue());
            }
        }
        assertEquals(250, client.getEcgDataOnlineFreq());
        // Ties the delivered samples to the DebuggerData.ECGDEMO table scaled by 1000. The largest
        // sample must equal its first entry times 1000, truncated to int.
        assertEquals((int) (DebuggerData.ECGDEMO[0] * 1000), (int) Collections.max(samples));
        // RR values are in ms: from 800 up to but not including 1500, consistent with the 0.8 s
        // minimum the HRV wait relies on.
        assertTrue(rr.size() >= 100 && rr.stream().allMatch(v -> v >= 800 && v < 1500));
        double hrv = online.stream().filter(p -> p.parameter == 17).findFirst().get().value;
        assertTrue("HRV " + hrv, hrv > 0 && hrv < 180);
        // the app takes the stored record (DataLoadTest loads one), so none is left for other tests
        client.dataLoadComplete(0, null);
        client.dataLoadComplete(1, null);
    }

    @Test
    public void parametersAndHistoryComeBack() throws InterruptedException {
        connect();
        // Answer 0 is the start of measuring parameter 2. Answer 1 is the map holding its current
        // value, which the demo gives as 80.0.
        client.paramMeasureStart(2, answer);
        client.getRealParameterValue(2, answer);
        assertEquals(80.0, ((Map<?, ?>) answerObject(1)).get(NeuroParameterValue.KEY_VALUE));
        assertTrue(client.isDataHistoryEnabled());
        online.clear();
        // Cleared so the wait below only sees values pushed after this request.
        client.getDataHistory(answer);
        for (Object[] a : answers) assertEquals(0, a[0]);
        // the band then sends every parameter at once, not a minute later
        assertTrue(waitFor(() -> online.stream().anyMatch(p -> p.parameter == 2), 2000));
        online.clear();
        // getSavedHistory delivers through the online listener before returning, since online is
        // checked right after the call. After deleteHistory the same call adds nothing.
        client.getSavedHistory();
        assertTrue(online.stream().anyMatch(p -> p.parameter == 2 && p.value >= 70 && p.value <= 80));
        client.deleteHistory();
        online.clear();
        client.getSavedHistory();
        assertTrue(online.isEmpty());
    }
}
