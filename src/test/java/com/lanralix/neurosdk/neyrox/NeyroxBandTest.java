package com.lanralix.neurosdk.neyrox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lanralix.neurosdk.Phone;
import com.lanralix.neurosdk.FwareSourceTest;
import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.NeuroScanDeviceBean;
import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroAccMeasurement;
import com.lanralix.neurosdk.def.NeuroEcgMeasurement;
import com.lanralix.neurosdk.def.NeuroEdaMeasurement;
import com.lanralix.neurosdk.def.NeuroPPGMeasurement;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.measure.EcgStorage;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;
import com.lanralix.neurosdk.neyrox.tools.NeyroxToolsFilter;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.stubs.NeyroxBandStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Neyrox band's jobs through NBLEClient, as an app calls it, against the band's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NeyroxBandStandIn.AtItsAddress.class, NeyroxBandStandIn.BusyLink.class})
public class NeyroxBandTest {
    private static int macIndex = 0;

    private final NBLEClient client = NBLEClient.getInstance();
    private NeyroxBandStandIn band;
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> connectCodes = new ArrayList<>();
    private final List<Object> got = new ArrayList<>();
    private final List<NeuroParameterValue> online = new ArrayList<>();
    private int historyEnds = 0;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Phone.withBle(app);
        NBLEApp.getInstance().reset();
        client.initClient(app, false, false);
        client.setStateListener(new NeuroBLEAppStateListener() {
            public void onDeviceStateChange(int newState) { states.add(newState); }
            public void onModeStateChange(int modeState) { }
            public void onError(int error) { }
            public void onGotCmd(int cmd) { }
            public void onLoadData(int i, HashMap<String, Object> map) { }
        });
        client.setCurrentDataOnlineListener(new CurrentDataOnlineListener() {
            public void gotDataOnline(ArrayList<NeuroParameterValue> list) { online.addAll(list); }
            public void onDataEnd() { historyEnds++; }
            public void onEvent(int action, Object param) { }
        });

        String mac = String.format("C0:00:00:00:00:%02X", ++macIndex);
        band = new NeyroxBandStandIn(mac, "Neyrox Pro");
        band.deviceId = 0x21;
        band.fwMajor = 2;
        band.fwMinor = 7;
        band.battery = 64;
        band.chipScheme = 1;
        List<NeuroScanDeviceBean> found = new ArrayList<>();
        client.startScanBle((type, dev) -> found.add(dev), 10);
        band.advertise(app);
        idle();
        assertEquals(mac, found.get(0).getDeviceMac());

        client.connectBle(mac, connectCodes::add);
        idle();
    }

    @After
    public void disconnect() {
        client.disconnectBle();
        idle();
        NBLEApp.getInstance().reset(); // the BLE layer's receiver leaves this test's Application
    }

    @Test
    public void connectsReadsDeviceInfoAndDisconnects() {
        // one answer and one state 6, when the band is ready
        assertEquals(Arrays.asList(0), connectCodes);
        assertEquals(Arrays.asList(6), states);
        assertEquals(6, client.connectState());
        assertTrue(client.isDeviceSelected());
        assertEquals(64, client.getDeviceInfo().getDeviceBatteryValue());
        assertEquals(0x21, client.getDeviceInfo().getDeviceId());
        assertEquals("2.7", client.getDeviceInfo().getFwareVersion());
        assertEquals(1, NeyroxSettings.getInstance().getChipScheme());
        // the link-up set the band's clock
        assertEquals(8, band.told.get(0x100).length);

        client.disconnectBle();
        idle();
        assertEquals(3, client.connectState());
        assertEquals(3, (int) states.get(states.size() - 1));
    }

    @Test
    public void settingsReachTheBand() {
        client.settingLanguage(2, (code, obj) -> got.add("language:" + code));
        client.settingUserInfo(180, 75, 1, 30, (code, obj) -> got.add("user:" + code));
        client.settingHandWear(true);
        client.setMeasureInterval(NeuroParameterValue.PARAMETER_PULSE, 15, (code, obj) -> got.add("interval:" + code));
        idle();
        assertEquals(Arrays.asList("language:0", "user:0", "interval:0"), got);
        assertArrayEquals(new byte[]{2}, band.told.get(0x112));
        assertArrayEquals(new byte[]{(byte) 180, 75, 1, 30}, band.told.get(0x103));
        assertArrayEquals(new byte[]{0}, band.told.get(0x108));
        assertArrayEquals(new byte[]{2, 15}, band.told.get(0x10c));
        client.getMeasureInterval(NeuroParameterValue.PARAMETER_PULSE, (code, obj) -> got.add(obj));
        assertEquals(15.0, got.get(3));
    }

    @Test
    public void messagesAndWeathersReachTheBand() {
        band.screenCount = 5;
        int start = band.received.size();
        for (String text : new String[]{"first", "second", "see you at six"}) {
            client.sendMessageToDevice(2, "Anna", text, (code, obj) -> got.add(text + ":" + code));
        }
        client.sendTodayWeather("18", "30", "25", 1, (code, obj) -> got.add("today:" + code));
        client.sendTomorrowWeather("-3", "4", "1", 5, (code, obj) -> got.add("tomorrow:" + code));
        idle();
        // each caller hears its own answer once, and each message reaches the band
        got.sort(null);
        assertEquals(Arrays.asList("first:0", "second:0", "see you at six:0", "today:0", "tomorrow:0"), got);
        assertEquals(3, band.received.subList(start, band.received.size()).stream().filter(c -> c == 0x308).count());
        // the text is cut to what the band's screen shows
        assertEquals("\u0002\u0004\u0000Anna\u0005\u0000see y", new String(band.told.get(0x308), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{2, 2, 0, '2', '5', 0, 2, 0, '1', '8', 1, 2, 0, '3', '0', 4, 2, 0, 1, 0},
                band.told.get(0x312));
        assertArrayEquals(new byte[]{2, 1, 0, '1', 0, 2, 0, '-', '3', 1, 1, 0, '4', 4, 2, 0, 5, 0},
                band.told.get(0x313));
    }

    @Test
    public void aLongMessageWhoseFirstWriteIsRefusedReachesTheBandWhole() {
        band.screenCount = 300;
        String text = String.join("", Collections.nCopies(30, "0123456789"));
        client.sendMessageToDevice(2, "Anna", text, (code, obj) -> got.add(code));
        // the link is busy as the message's first part goes out
        band.refusedWrites = 1;
        idle();
        assertEquals(Arrays.asList(0), got);
        assertEquals("\u0002\u0004\u0000Anna,\u0001" + text, new String(band.told.get(0x308), StandardCharsets.UTF_8));
    }

    @Test
    public void calibrationsReachTheBand() {
        client.sendBPMCalibration(125, 82, (code, obj) -> got.add("bpm:" + code));
        client.sendBloodSugarCalibration(5.6f, 2, (code, obj) -> got.add("sugar:" + code));
        idle();
        assertEquals(Arrays.asList("bpm:0", "sugar:0"), got);
        assertArrayEquals(new byte[]{125, 82}, band.told.get(0x303));
        assertArrayEquals(new byte[]{5, 6, 2}, band.told.get(0x331));
    }

    @Test
    public void aFrameTheBandSendsOnItsOwnLeavesThePendingRequestsTheirAnswers() {
        // the band tells the app something (device control, ECG/PPG status) just as the app asks
        // for its self-test
        band.send(0x400, new byte[]{1});
        band.send(0x314, new byte[]{1});
        client.getSelfInspection((code, obj) -> got.add("self:" + code));
        client.sendBPMCalibration(125, 82, (code, obj) -> got.add("bpm:" + code));
        idle();
        assertEquals(Arrays.asList("self:0", "bpm:0"), got);
    }

    @Test
    public void selfInspectionGivesTheBandsSelfTest() {
        band.selfTest = new int[]{0, 0b11011111, 1};
        client.getSelfInspection((code, obj) -> got.add(obj));
        idle();
        HashMap result = (HashMap) got.get(0);
        assertEquals(0, result.get("code"));
        assertEquals(0, result.get("ECG"));
        assertEquals(1, result.get("PPG"));
        assertEquals(1, result.get("EDA"));
    }

    @Test
    public void liveParametersReachTheApp() {
        band.liveValues.put(NeuroParameterValue.PARAMETER_PULSE, new int[]{72});
        band.liveValues.put(NeuroParameterValue.PARAMETER_BPM, new int[]{121, 79});
        List<Object> real = new ArrayList<>();
        client.getRealParameterValue(NeuroParameterValue.PARAMETER_PULSE, (code, obj) -> real.add(obj));
        client.paramMeasureStart(NeuroParameterValue.PARAMETER_PULSE, (code, obj) -> got.add("pulse:" + code));
        client.paramMeasureStart(NeuroParameterValue.PARAMETER_BPM, (code, obj) -> got.add("bpm:" + code));
        idle();
        assertEquals(72.0, ((HashMap) real.get(0)).get(NeuroParameterValue.KEY_VALUE));
        assertEquals(Arrays.asList("pulse:0", "bpm:0"), got);
        assertEquals(2, online.size());
        assertEquals("121/79", online.get(1).getValue());
    }

    private static int[] ecg(int n, int first, int second) {
        int[] s = new int[n];
        // R peaks at 250 Hz, first and second samples apart in turn
        for (int beat = 10, k = 0; beat < n - 10; beat += k++ % 2 == 0 ? first : second) {
            for (int j = -4; j <= 4; j++) s[beat + j] = 8000 - 1800 * Math.abs(j);
        }
        return s;
    }

    @Test
    public void ecgStreamsTheSamplesAndIsStoredForLoading() {
        int[] samples = ecg(250 * 85, 195, 205);
        band.samples.put(2, samples);
        List<Integer> ecg = new ArrayList<>();
        List<NeuroEcgMeasurement> rr = new ArrayList<>();
        client.dataLoadProbe(0, (code, obj) -> got.add(obj));
        NeuroBLEDataResponse measurement = (code, obj) -> {
            if (obj instanceof NeuroEcgMeasurement) {
                NeuroEcgMeasurement m = (NeuroEcgMeasurement) obj;
                if (m.getType() == NeuroEcgMeasurement.TYPE_ECG_DATA) ecg.addAll(m.getEcgData());
                else rr.add(m);
            } else got.add(code);
        };
        client.ecgMeasureStart(measurement);
        idle();
        assertArrayEquals(new byte[]{1, 2, (byte) 180, 0, 0, 0, (byte) 250, 0}, band.told.get(0x11b));
        // frames of 366 bytes come in three notifications and are put together again
        assertEquals(samples.length, ecg.size());
        // RR of the peaks handed to the band (205 and 195 samples apart), HRV after 100 of them
        assertEquals(820, rr.get(0).getValue(), 0);
        assertEquals(780, rr.get(1).getValue(), 0);
        assertEquals(NeuroEcgMeasurement.TYPE_HRV, rr.get(100).getType());
        assertEquals(40, rr.get(100).getValue(), 0);
        assertEquals(NeuroParameterValue.PARAMETER_HRV_ECG, online.get(0).parameter);
        // the HRV carries the time the other live values carry, the RR lie within the session
        assertTrue(Math.abs(NeyroxTools.getTimeNow() - online.get(0).getTimeMs()) < 120_000);
        for (MeasDataPoint p : EcgStorage.getInstance().getLastRRMeasureList()) assertTrue(p.getX() > 0 && p.getX() < 85);
        client.ecgMeasureStop((code, obj) -> got.add(code));
        idle();
        assertEquals(Arrays.asList(0, 0), got.subList(1, 3));
        client.dataLoadProbe(0, (code, obj) -> got.add(obj));
        assertEquals((int) got.get(0) + 1, got.get(3));
        client.dataLoadStart(0, (code, obj) -> {
            if (code == 22) got.add(((HashMap) obj).get("size"));
        });
        client.dataLoadStop(null);
        assertEquals(samples.length, got.get(4));

        // a second session at the same rate starts its own RR search
        band.samples.put(2, ecg(250 * 20, 150, 150));
        rr.clear();
        client.ecgMeasureStart(measurement);
        idle();
        assertEquals(600, rr.get(0).getValue(), 0);
    }

    @Test
    public void ecgFilterKeepsASlowWaveAt250And125Hz() {
        for (int rate : new int[]{250, 125}) {
            NeyroxToolsFilter filter = new NeyroxToolsFilter(rate, 1);
            int max = 0;
            // a 0.7 Hz wave, above the 0.5 Hz high-pass; its last 10 of 20 s
            for (int i = 0; i < rate * 20; i++) {
                int out = filter.update((int) (1000 * Math.sin(2 * Math.PI * 0.7 * i / rate)));
                if (i >= rate * 10) max = Math.max(max, out);
            }
            assertTrue(rate + " Hz: " + max, max > 600);
        }
    }

    @Test
    public void ppgAccAndEdaStartStreamAndStop() {
        band.samples.put(10, new int[]{100, 200, 300, 101, 201, 301});
        band.samples.put(11, new int[]{-5, 6, 1000});
        band.samples.put(12, new int[]{70000, 80000});
        client.ppgMeasureStart((code, obj) -> got.add(obj instanceof NeuroPPGMeasurement
                ? ((NeuroPPGMeasurement) obj).getGreenData() : code));
        idle();
        client.ppgMeasureStop((code, obj) -> got.add(code));
        idle();
        client.accMeasureStart((code, obj) -> got.add(obj instanceof NeuroAccMeasurement
                ? ((NeuroAccMeasurement) obj).getxData() : code));
        idle();
        client.accMeasureStop((code, obj) -> got.add(code));
        idle();
        client.edaMeasureStart((code, obj) -> got.add(obj instanceof NeuroEdaMeasurement
                ? ((NeuroEdaMeasurement) obj).getZ2Data() : code));
        idle();
        client.edaMeasureStop((code, obj) -> got.add(code));
        idle();
        assertEquals(Arrays.asList(Arrays.asList(300, 301), 0, 0, Arrays.asList(-5), 0, 0, Arrays.asList(80000), 0, 0),
                got);
        assertTrue(!client.isMeasureEnabled(2));
    }

    @Test
    public void historyIsFetchedAndDeleted() {
        band.history.add(new long[]{1_700_000_000L, 61});
        band.history.add(new long[]{1_700_000_600L, 64});
        assertTrue(client.isDataHistoryEnabled());
        client.getDataHistory((code, obj) -> got.add(code));
        idle();
        assertEquals(0, got.get(0));
        assertEquals(1, historyEnds);
        assertEquals(1_700_000_600_000L, online.get(1).getTimeMs());
        assertEquals(64.0, online.get(1).value, 0);
        client.deleteHistory();
        idle();
        assertTrue(band.history.isEmpty());
    }

    @Test
    public void queueSendsOneFrameAtATimeByPriorityAndRetriesOnTimeout() {
        int start = band.received.size();
        band.silentFrames = 1;
        client.settingLanguage(2, (code, obj) -> got.add(code));
        client.settingHandWear(true);
        client.ecgMeasureStop(null);
        idle();
        assertEquals(Arrays.asList(0x112), band.received.subList(start, band.received.size()));
        // the CRC-16/CCITT-FALSE of the frame, low byte first
        assertArrayEquals(new byte[]{1, 0x12, 7, 0, 2, 0x40, (byte) 0xe8},
                shadowOf(NBLEDeviceAccess.getInstance().getBluetoothGatt()).getLatestWrittenBytes());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NeyroxClientImpl.TIMEOUT_CHAR_WRITE_MS));
        // resent, then the stop (priority 3) before the hand setting (priority 2)
        assertEquals(Arrays.asList(0x112, 0x112, 0x302, 0x108), band.received.subList(start, band.received.size()));
        assertEquals(Arrays.asList(0), got);

        // an unanswered ECG stop is sent again
        start = band.received.size();
        band.silentFrames = 1;
        client.ecgMeasureStop((code, obj) -> got.add(code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(Arrays.asList(0x302, 0x302), band.received.subList(start, band.received.size()));
        assertEquals(Arrays.asList(0, 0), got);
    }

    @Test
    public void refusedRequestIsAnErrorAndDroppedLinkDisconnects() {
        band.refuse = true;
        client.getSelfInspection((code, obj) -> {
            got.add(code);
            got.add(obj);
        });
        idle();
        assertNotEquals(0, got.get(0));
        assertNull(got.get(1));

        int codes = connectCodes.size();
        band.dropLink();
        idle();
        assertEquals(3, client.connectState());
        assertEquals(3, (int) states.get(states.size() - 1));
        assertEquals(1, (int) connectCodes.get(codes));
    }

    @Test
    public void firmwareUpdateSendsTheAppThenTheUiImageToTheBand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] appImage = new byte[150], uiImage = new byte[90];
        new Random(1).nextBytes(appImage);
        new Random(2).nextBytes(uiImage);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Object[] e : new Object[][]{{"version.json", new byte[]{'{', '}'}}, {"app_2.8.bin", appImage}, {"ui_2.8.bin", uiImage}}) {
                out.putNextEntry(new ZipEntry("pro_2.8/" + e[0]));
                out.write((byte[]) e[1]);
            }
        }
        HttpServer server = FwareSourceTest.serve("/fw/versions.json", FwareSourceTest.versionsJson("2.8", "pro_2.8.zip"));
        server.createContext("/fw/pro_2.8.zip", ex -> {
            ex.sendResponseHeaders(200, zip.size());
            ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        client.setFwareSource(FwareSourceTest.url(server) + "/fw");
        client.updateFwareFolder();
        FwareSourceTest.waitFor(() -> !client.isUpdatingFwareFolder() && !client.getFwareVersionList().isEmpty(), 10);
        List<Integer> codes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("code", -1));
            }
        }, new IntentFilter(app.getPackageName() + ".ota.update_fware"), Context.RECEIVER_NOT_EXPORTED);

        client.startFwareVersion("2.8");
        FwareSourceTest.waitFor(() -> codes.contains(15) || codes.contains(9), 60);
        server.stop(0);
        assertEquals(Arrays.asList(11, 12, 13, 14, 15), codes.stream().distinct().collect(Collectors.toList()));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(appImage);
        both.write(uiImage);
        assertArrayEquals(both.toByteArray(), band.ota.toByteArray());
        // the SDK leaves DFU mode, with the band disconnected
        FwareSourceTest.waitFor(() -> !client.isDeviceSelected(), 5);
    }
}
