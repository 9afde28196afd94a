/*
 * Runs the SDK end to end in one JUnit test on Robolectric's Android. It registers the Bluetooth
 * LE feature, gives the SDK its listeners, scans, connects and starts ECG, then waits until the
 * online-data listener sees PARAMETER_HRV_PPG. The SDK answers through callbacks, so the test
 * thread runs the main looper in runMainThreadUntil and polls two volatile flags that the
 * callbacks set. It then sets the pack size, probes for stored records, loads record 0 until the
 * end code arrives, completes the load and disconnects.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroScanDeviceBean;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroEcgMeasurement;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK in demo mode, as an app uses it: start it with a state listener and an online-data
 * listener, scan, connect to the first band found, measure ECG until the first HRV value arrives
 * (it takes 100 RR intervals, about 90 s), stop, and load the stored ECG record.
 * Robolectric plays the phone; run it with: mvn -B -ntp test -Dtest=DemoExample
 */
@RunWith(RobolectricTestRunner.class)
public class DemoExample {
    /**
     * Set inside SDK callbacks and polled by runMainThreadUntil; volatile so that a write from
     * whichever thread runs a callback is seen by the next poll.
     */
    private volatile boolean hrvArrived, loadDone;
    /**
     * Running count of samples from ECG data frames; only the RR log line reads it.
     */
    private int ecgSamples;

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        FeatureInfo ble = new FeatureInfo(); // the phone has Bluetooth LE
        ble.name = PackageManager.FEATURE_BLUETOOTH_LE;
        // Done before initClient, so the feature is present from the SDK's start.
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(ble);

        NBLEClient sdk = NBLEClient.getInstance();
        // Set before initClient, so no state change or error from start-up is missed.
        sdk.setStateListener(new NeuroBLEAppStateListener() {
            public void onDeviceStateChange(int state) { System.out.println("device state " + state); }
            public void onModeStateChange(int state) { }
            public void onError(int error) { System.out.println("error " + error); }
            public void onGotCmd(int cmd) { }
            public void onLoadData(int event, HashMap<String, Object> data) { }
        });
        // Arguments follow initClient(context, btDebug, demoMode): no Bluetooth debug, demo mode
        // on.
        sdk.initClient(context, false, true);
        sdk.setCurrentDataOnlineListener(new CurrentDataOnlineListener() {
            public void gotDataOnline(ArrayList<NeuroParameterValue> values) {
                for (NeuroParameterValue v : values) {
                    System.out.println("parameter " + v.getShortString());
                    // Only this parameter ends the ECG wait; every other value is just printed.
                    if (v.parameter == NeuroParameterValue.PARAMETER_HRV_PPG) hrvArrived = true;
                }
            }
            public void onDataEnd() { }
            public void onEvent(int action, Object param) { }
        });

        List<NeuroScanDeviceBean> found = new ArrayList<>();
        // The scan callback appends each band reported, and found.get(0) below needs at least one;
        // with none it throws IndexOutOfBoundsException.
        sdk.startScanBle((type, device) -> found.add(device), 10);
        sdk.stopScanBle();
        System.out.println("found " + found.size() + " bands, connecting to " + found.get(0).getDeviceMac());
        // The connect answer is only printed; the code goes straight on to start ECG without
        // waiting for it.
        sdk.connectBle(found.get(0).getDeviceMac(), code -> System.out.println("connect answered " + code));

        // Each callback carries either a block of ECG samples or one RR interval; objects of any
        // other class are skipped.
        sdk.ecgMeasureStart((code, obj) -> {
            if (!(obj instanceof NeuroEcgMeasurement)) return;
            NeuroEcgMeasurement m = (NeuroEcgMeasurement) obj;
            if (m.getType() == NeuroEcgMeasurement.TYPE_ECG_DATA) ecgSamples += m.getEcgData().size();
            if (m.getType() == NeuroEcgMeasurement.TYPE_RR)
                System.out.println("RR " + (int) m.getValue() + " ms, ECG samples so far " + ecgSamples
                        + " at " + sdk.getEcgDataOnlineFreq() + " Hz");
        });
        // Waits at most 150 s, above the roughly 90 s the first HRV needs; on timeout the test
        // still stops and goes on to the load.
        runMainThreadUntil(() -> hrvArrived, 150_000);
        // A null response is allowed: the client's wrap turns it into no callback.
        sdk.ecgMeasureStop(null);

        sdk.setDataLoadSettings(5000); // samples per pack
        sdk.dataLoadProbe(0, (code, count) -> System.out.println("stored ECG records: " + count));
        // Codes read here: 22 announces a record and its size, 23 carries one pack under data, 20
        // ends the load; index 0 is the record probed above.
        sdk.dataLoadStart(0, (code, obj) -> {
            Map<?, ?> data = (Map<?, ?>) obj;
            if (code == 22) System.out.println("loading ECG record of " + data.get("size") + " samples");
            if (code == 23) System.out.println("  pack of " + ((List<?>) data.get("data")).size() + " samples");
            if (code == 20) loadDone = true;
        });
        // Up to 10 s for the load; dataLoadComplete and the disconnect follow whether or not
        // loadDone was set.
        runMainThreadUntil(() -> loadDone, 10_000);
        sdk.dataLoadComplete(0, null);
        sdk.disconnectBle();
    }

    /** The app's main thread: here the test thread runs Android's main looper while it waits. */
    private static void runMainThreadUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        // Ends on the condition or the deadline, whichever comes first; the condition is checked
        // before the first idle, so one that is already true returns without running the looper.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // idle runs the tasks queued on the main looper so far, on this thread.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets other threads post work between passes; the deadline is checked once
            // per pass, so a wait can overrun by about one pass.
            Thread.sleep(50);
        }
    }
}
