/*
 * Adapts the SDK's client interface to the band. Settings and measurement calls become
 * NeyroxProtocol requests, and their NeyroxBleDataResponse answers are wrapped back into
 * NeuroBLEDataResponse. Frames the band streams arrive through realDataResponse and become
 * NeuroParameterValue batches or measurement objects. One singleton holds the session state: the
 * connect response, the selected device, the online listener and one response field per
 * measurement kind, which the stream handler reads to route frames. A connect runs connectBle,
 * then onConnectedInitService once services are found, and the disconnect paths undo what those
 * registered.
 */
package com.lanralix.neurosdk.neyrox;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLECapabilities;
import com.lanralix.neurosdk.NeuroBLEClientInterface;
import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.ble.NBLEService;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroAccMeasurement;
import com.lanralix.neurosdk.def.NeuroCode;
import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.def.NeuroEcgMeasurement;
import com.lanralix.neurosdk.def.NeuroEdaMeasurement;
import com.lanralix.neurosdk.def.NeuroPPGMeasurement;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.measure.EcgStorage;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Client of the Neyrox band: the NeuroBLEClientInterface over NeyroxClientImpl (queue and frames),
 * NeyroxProtocol (requests), NeyroxBLEDevice (GATT) and NeyroxSettings.
 */
public class NeyroxClient implements NeuroBLEClientInterface {

    // health history type read and deleted by the history functions (heart rate)
    private static final int HISTORY_TYPE = 0x502;

    /**
     * One instance per process; all per-connection state lives in its fields.
     */
    private static NeyroxClient instance = null;

    public static NeyroxClient getInstance() {
        if (instance == null) {
            instance = new NeyroxClient();
        }
        return instance;
    }

    /**
     * Kept from initClient for connectBle's device selection; null until initClient runs.
     */
    private Context context = null;
    /**
     * The BLE app handed to NBLEApp on connect and removed on disconnect; its context and demo
     * flag come from initClient.
     */
    private final NeyroxBLEApp neyroxBLEApp = new NeyroxBLEApp();
    /**
     * Filled once in the constructor; getCapabilities returns this same object.
     */
    private final NeuroBLECapabilities neuroBLECapabilities = new NeuroBLECapabilities();

    private NeyroxClient() {
        neuroBLECapabilities.setHasDeviceSettings(true);
        neuroBLECapabilities.setHasScreen(true);
        neuroBLECapabilities.setHasCalibrationGlu(true);
        neuroBLECapabilities.setHasCalibrationBPM(true);
        neuroBLECapabilities.setHasSupportRedirectCall(true);
        neuroBLECapabilities.setHasSupportRedirectSms(true);
        neuroBLECapabilities.setHasFwareUpdate(true);
        neuroBLECapabilities.setHasSupportFwareOTA(true);
        neuroBLECapabilities.setHasSupportSelfTest(true);

        // The two extra flags are set for pulse, SpO2, blood pressure and breath only; the other
        // parameters use the one-argument form.
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_PULSE, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_SPO, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_BPM, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_BREATH, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_STEPS);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_KKAL);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ECG);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_HRV_ECG);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ACCX);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ACCY);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ACCZ);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TECH_PPG_IR);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TECH_PPG_RED);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TECH_PPG_GREEN);
        neuroBLECapabilities.setEcgMode(NeuroBLECapabilities.ECG_DEVICE_SCREEN);
        neuroBLECapabilities.setHasEcgStatus(true);
    }

    @Override
    public void initClient(Context context, boolean btDebug) {
        // Demo mode defaults to off.
        initClient(context, btDebug, false);
    }

    @Override
    public void initClient(Context context, boolean btDebug, boolean demoMode) {
        this.context = context;
        NeyroxSettings.getInstance().init(context);
        NeyroxClientImpl.getInstance().init(context, btDebug);
        // The impl sends unsolicited frames to deviceToAppResponse and streamed measurement frames
        // to realDataResponse; both are field initialisers, so they are already set when this
        // runs.
        NeyroxClientImpl.getInstance().registerRealTypeCallBack(deviceToAppResponse);
        NeyroxClientImpl.getInstance().registerRealDataCallBack(realDataResponse);
        neyroxBLEApp.initContext(context, demoMode);
    }

    public void setStateListeners(NeuroBLEAppStateListener listener) {
        neyroxBLEApp.setStateListener(listener);
    }

    /**
     * Receives each batch of parameter values, the end of a history read and band events; while it
     * is null all of these are dropped.
     */
    private CurrentDataOnlineListener onlineListener = null;

    public void setCurrentDataOnlineListener(CurrentDataOnlineListener listener) {
        onlineListener = listener;
    }

    @Override
    public NeuroBLECapabilities getCapabilities() {
        return neuroBLECapabilities;
    }

    /**
     * Has no effect on this client.
     */
    @Override
    public void setLogEnabled(boolean enabled) {
    }

    // CONNECTION

    private NeuroBLEConnectResponse connectResponse = null;
    /**
     * Non-null from connectBle until a disconnect or cancel; connectState reports 3 while it is
     * null.
     */
    private BLEDeviceItem selectedDeviceItem = null;

    @Override
    public void connectBle(String mac, NeuroBLEConnectResponse response) {
        // Kept here for the impl, which gets it only in onConnectedInitService; NBLEApp gets it
        // now.
        connectResponse = response;
        NBLEApp.getInstance().setConnectResponse(response);
        NBLEApp.getInstance().setAppImpl(neyroxBLEApp);

        // May be null for an address the client does not know; the item is still made, and keeps
        // the default name.
        BluetoothDevice bleDevice = NBLEClient.getInstance().getBluetoothDevice(mac);
        selectedDeviceItem = new BLEDeviceItem(mac);
        selectedDeviceItem.setDeviceNumber(mac);
        selectedDeviceItem.setBleDevice(bleDevice);
        String name = "Neyrox";
        // getName can throw SecurityException when the Bluetooth permission is missing; the
        // default name is kept then.
        try {
            if (bleDevice != null && bleDevice.getName() != null) name = bleDevice.getName();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        selectedDeviceItem.setDeviceName(name);

        // Set before selectDevice, so link events caused by the selection go to NeyroxBLEDevice.
        NBLEService.getInstance().setListener(NeyroxBLEDevice.getInstance().getNBLEGattListener());
        NBLEDeviceAccess.getInstance().selectDevice(context, bleDevice);

        // No GATT after the selection means the link did not start, and code 1 is reported at
        // once; otherwise the result comes later through the impl.
        if (NBLEDeviceAccess.getInstance().getBluetoothGatt() == null && response != null) {
            response.onConnectResponse(1);
        }
    }

    /**
     * The band's services were found: asks the link for the MTU the frames are cut for and starts
     * the link-up (notifications, time, functions, chip scheme, device info: states 8, 9, 10).
     * The impl reports failures (state 3 or less) and readiness (10) to the connect response; it
     * is given that response only now, since it answers at once with the state it holds.
     */
    public void onConnectedInitService() {
        // With no GATT the MTU request is skipped, but the link-up still starts.
        BluetoothGatt gatt = NBLEDeviceAccess.getInstance().getBluetoothGatt();
        if (gatt != null) gatt.requestMtu(NeyroxBLEDevice.MTU);
        NeyroxBLEDevice.getInstance().initServices();
        NeyroxClientImpl.getInstance().setConnectResponse(connectResponse);
    }

    /**
     * Expects Integer values under deviceId, batteryState and batteryValue and a String under
     * fwareVersion; the name is empty once the selection is cleared.
     */
    public void updateDeviceInfo(HashMap map) {
        NeuroDeviceInfo info = NBLEClient.getInstance().getDeviceInfo();
        info.setDeviceId((Integer) map.get("deviceId"),
                selectedDeviceItem != null ? selectedDeviceItem.getDeviceName() : "");
        info.setFwareVersion((String) map.get("fwareVersion"));
        info.setDeviceBatteryState((Integer) map.get("batteryState"));
        info.setDeviceBatteryValue((Integer) map.get("batteryValue"));
    }

    /**
     * Undoes connectBle's registrations: the impl's connect response, the GATT listener by its
     * tag, and the app on NBLEApp; the GATT itself is left to the caller.
     */
    private void releaseLink() {
        NeyroxClientImpl.getInstance().setConnectResponse(null);
        NBLEService.getInstance().removeListener(NeyroxBLEDevice.getInstance().getTag());
        NBLEApp.getInstance().setAppImpl(null);
    }

    /**
     * Runs inside the GATT listener's own callback, so that listener stays registered until the
     * next connect replaces it.
     */
    @Override
    public void onDisconnected() {
        // Unlike releaseLink, also clears the selected device in NBLEDeviceAccess.
        NeyroxClientImpl.getInstance().setConnectResponse(null);
        NBLEApp.getInstance().setAppImpl(null);
        NBLEDeviceAccess.getInstance().resetSelectedDevice();
    }

    @Override
    public void disconnectBle() {
        // Cleared first, so connectState reports 3 at once, even while the link is still closing.
        selectedDeviceItem = null;
        BluetoothGatt gatt = NBLEDeviceAccess.getInstance().getBluetoothGatt();
        if (gatt != null) {
            // the link's state change reaches the connect response through NeyroxBLEDevice
            gatt.disconnect();
            return;
        }
        // With no GATT there is no state change to wait for, so the cleanup runs and code 0 is
        // reported here.
        onDisconnected();
        if (connectResponse != null) connectResponse.onConnectResponse(0);
    }

    /**
     * Drops the link registrations but leaves the GATT open; the new response replaces the old one
     * in both places and is told 0 at once.
     */
    public void cancelConnectionWithoutDisconnect(NeuroBLEConnectResponse response) {
        selectedDeviceItem = null;
        connectResponse = response;
        NBLEApp.getInstance().setConnectResponse(response);
        releaseLink();
        if (response != null) response.onConnectResponse(0);
    }

    /**
     * Frees the link for the firmware update, which connects to the band itself; the selected
     * device stays for it.
     */
    public void disconnectBleInOTAMode(NeuroBLEConnectResponse response) {
        // Registrations go before the disconnect, so the closing link reaches neither the impl nor
        // the app; closeBLEGatt then frees the GATT for the update.
        releaseLink();
        BluetoothGatt gatt = NBLEDeviceAccess.getInstance().getBluetoothGatt();
        if (gatt != null) gatt.disconnect();
        NBLEDeviceAccess.getInstance().closeBLEGatt();
        if (response != null) response.onConnectResponse(0);
    }

    /**
     * 6 while the link is up (link-up states 6, 8, 9 and ready 10), else 3.
     */
    @Override
    public int connectState() {
        if (selectedDeviceItem == null) return 3;
        // For example, impl state 8 gives 6 and state 5 gives 3.
        return NeyroxClientImpl.getInstance().connectState() >= 6 ? 6 : 3;
    }

    @Override
    public BLEDeviceItem getSelectedDeviceItem() {
        return selectedDeviceItem;
    }

    @Override
    public void onTimerAction() {
        // Forwards each tick of the client's timer to NBLEApp.
        NBLEApp.getInstance().onTimerPeriodic();
    }

    // SETTINGS

    private static NeyroxBleDataResponse wrap(final NeuroBLEDataResponse response) {
        // Null in, null out, so a protocol call gets no callback when the caller gave none; the
        // band's float value is dropped and only the code and map are passed on.
        if (response == null) return null;
        return new NeyroxBleDataResponse() {
            @Override
            public void onDataResponse(int code, float value, HashMap data) {
                response.onDataResponse(code, data);
            }
        };
    }

    @Override
    public void settingLanguage(int type, NeuroBLEDataResponse response) {
        NeyroxProtocol.settingLanguage(type, wrap(response));
    }

    @Override
    public void settingUserInfo(int height, int weight, int sex, int age, NeuroBLEDataResponse response) {
        NeyroxProtocol.settingUserInfo(height, weight, sex, age, wrap(response));
    }

    @Override
    public void settingHandWear(boolean wearLeft) {
        // Sent as 0 for the left hand and 1 for the right, with no response asked.
        NeyroxProtocol.settingHandWear(wearLeft ? 0 : 1, null);
    }

    @Override
    public void getSelfInspection(NeuroBLEDataResponse response) {
        // RX test with a random test value
        NeyroxProtocol.selfInspection(0x01, new Random().nextInt(256), wrap(response));
    }

    @Override
    public void sendMessageToDevice(int module, String title, String text, NeuroBLEDataResponse response) {
        NeyroxProtocol.appSendMessageToDevice(module, title, text, wrap(response));
    }

    @Override
    public void sendTodayWeather(String low, String high, String cur, int type, NeuroBLEDataResponse response) {
        NeyroxProtocol.appTodayWeather(low, high, cur, type, wrap(response));
    }

    @Override
    public void sendTomorrowWeather(String low, String high, String cur, int type, NeuroBLEDataResponse response) {
        NeyroxProtocol.appTomorrowWeather(low, high, cur, type, wrap(response));
    }

    @Override
    public void sendBPMCalibration(int high, int low, NeuroBLEDataResponse response) {
        NeyroxProtocol.appBloodCalibration(high, low, wrap(response));
    }

    @Override
    public void sendBloodSugarCalibration(float bloodSugar, int calibrationType, NeuroBLEDataResponse response) {
        // whole and tenths
        int tenths = Math.round(bloodSugar * 10);
        // For example, 5.67 gives 56.7, rounded to 57 tenths, sent as 5 and 7.
        NeyroxProtocol.appBloodSugarCalibration(tenths / 10, tenths % 10, calibrationType, wrap(response));
    }

    /**
     * Sends the stored intervals of the band's timed measurements.
     */
    @Override
    public void setMeasureSettings() {
        // Pushes each of the three stored intervals to the band with no response; other types have
        // no band command.
        for (int type : new int[]{NeuroParameterValue.PARAMETER_PULSE, NeuroParameterValue.PARAMETER_TEMP,
                NeuroParameterValue.PARAMETER_SPO}) {
            sendMeasureInterval(type, (int) NeyroxSettings.getInstance().getMeasureInterval(type), null);
        }
    }

    /**
     * Returns false for a type with no band command, leaving the answer to the caller.
     */
    private boolean sendMeasureInterval(int type, int minutes, NeuroBLEDataResponse response) {
        if (type == NeuroParameterValue.PARAMETER_PULSE) {
            NeyroxProtocol.settingHeartMonitor(2, minutes, wrap(response));
        } else if (type == NeuroParameterValue.PARAMETER_TEMP) {
            NeyroxProtocol.settingTemperatureMonitor(true, minutes, wrap(response));
        } else if (type == NeuroParameterValue.PARAMETER_SPO) {
            NeyroxProtocol.settingBloodOxygenModeMonitor(true, minutes, wrap(response));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setMeasureInterval(int type, int minutes, NeuroBLEDataResponse response) {
        // Stored before sending, so the value is kept even for a type the band has no command for.
        NeyroxSettings.getInstance().setMeasureInterval(type, minutes);
        // intervals the band has no command for are kept here only
        if (!sendMeasureInterval(type, minutes, response) && response != null) {
            // Answered with code 0 and no data, since no band reply will come.
            response.onDataResponse(0, null);
        }
    }

    @Override
    public void getMeasureInterval(int type, NeuroBLEDataResponse response) {
        // Read from local settings; the band is not asked.
        if (response != null) response.onDataResponse(0, NeyroxSettings.getInstance().getMeasureInterval(type));
    }

    // LIVE PARAMETERS

    @Override
    public void paramMeasureStart(int type, NeuroBLEDataResponse response) {
        NeyroxProtocol.appStartMeasurement(1, type, wrap(response));
    }

    /**
     * One watched parameter at a time: each call replaces the type and the response, and until the
     * first call no response is set, so nothing is forwarded.
     */
    private int realParameter = -1;
    private NeuroBLEDataResponse dataResponseGotReal = null;

    @Override
    public void getRealParameterValue(int type, NeuroBLEDataResponse response) {
        realParameter = type;
        dataResponseGotReal = response;
    }

    private void gotValues(ArrayList<NeuroParameterValue> values) {
        for (NeuroParameterValue value : values) {
            // The watched response gets every matching value in each batch, converted by
            // getObjectParameterValue, and stays set for later batches.
            if (value.parameter == realParameter && dataResponseGotReal != null) {
                dataResponseGotReal.onDataResponse(0,
                        NeuroParameterValue.getObjectParameterValue(value.parameter, value.value));
            }
        }
        // The whole batch then goes to the online listener.
        if (onlineListener != null) onlineListener.gotDataOnline(values);
    }

    private static NeuroParameterValue value(int parameter, HashMap map, String key) {
        // Timestamped with the phone's current time; the entry under key must be an Integer for
        // the cast.
        return new NeuroParameterValue(parameter, NeyroxTools.getTimeNow(), (Integer) map.get(key));
    }

    // frames the band sends while measuring
    private final NeyroxBleRealDataResponse realDataResponse = new NeyroxBleRealDataResponse() {
        @Override
        public void onRealDataResponse(int dataCase, HashMap map) {
            // Sample frames go straight to their measurement's response, while scalar parameters
            // are collected and passed on together at the end.
            ArrayList<NeuroParameterValue> values = new ArrayList<>();
            // A dataType entry in the map overrides the case code the impl passed.
            int dataType = map.containsKey("dataType") ? (Integer) map.get("dataType") : dataCase;
            switch (dataType) {
                // Steps and calories arrive in one frame and leave as two values of the same
                // batch.
                case 0x600:
                    values.add(value(NeuroParameterValue.PARAMETER_STEPS, map, "steps"));
                    values.add(value(NeuroParameterValue.PARAMETER_KKAL, map, "calories"));
                    break;
                case 0x601:
                    values.add(value(NeuroParameterValue.PARAMETER_PULSE, map, "data"));
                    break;
                case 0x602:
                    values.add(value(NeuroParameterValue.PARAMETER_SPO, map, "data"));
                    break;
                case 0x603:
                    // Systolic and diastolic pressure are packed into one value by getBPMValue.
                    values.add(new NeuroParameterValue(NeuroParameterValue.PARAMETER_BPM, NeyroxTools.getTimeNow(),
                            NeuroParameterValue.getBPMValue((Integer) map.get("SBP"), (Integer) map.get("DBP"))));
                    break;
                case 0x607:
                    values.add(value(NeuroParameterValue.PARAMETER_BREATH, map, "data"));
                    break;
                case 0x604:
                    // Sample frames reach only the measurement's response field, so they are
                    // dropped once a stop has cleared it.
                    measureResponse(responsePpg, new NeuroPPGMeasurement(NeuroPPGMeasurement.TYPE_PPG_DATA,
                            (ArrayList<Integer>) map.get("irData"), (ArrayList<Integer>) map.get("redData"),
                            (ArrayList<Integer>) map.get("greenData"), 0));
                    break;
                case 0x608:
                    measureResponse(responseAcc, new NeuroAccMeasurement(NeuroAccMeasurement.TYPE_ACC_DATA,
                            (ArrayList<Integer>) map.get("xData"), (ArrayList<Integer>) map.get("yData"),
                            (ArrayList<Integer>) map.get("zData"), 0));
                    break;
                case 0x60a:
                    measureResponse(responseEda, new NeuroEdaMeasurement(NeuroEdaMeasurement.TYPE_EDA_DATA,
                            (ArrayList<Integer>) map.get("z1Data"), (ArrayList<Integer>) map.get("z2Data"), 0));
                    break;
                case 0x605: {
                    // filtered samples; the RR and HRV the filter finds come back as 1777 and 1778,
                    // timed from the session's start
                    ArrayList<Integer> ecg = new ArrayList<>(
                            NeyroxTools.getInstance().ecgRealWaveFiltering((byte[]) map.get("data")));
                    // The filtered samples are also kept in EcgStorage, which ecgMeasureStop saves
                    // for loading.
                    EcgStorage.getInstance().addEcgRecord(ecg);
                    measureResponse(responseEcg, new NeuroEcgMeasurement(NeuroEcgMeasurement.TYPE_ECG_DATA, ecg, 0));
                    break;
                }
                case 1777: {
                    float rr = (Float) map.get("data");
                    // time_ms counts from the session start, and adding the stored start time
                    // makes it absolute: a start of 1000000 and a time_ms of 4500 give 1004500.
                    long timeMs = EcgStorage.getInstance().getLastEcgMeasureStartTime() + (Long) map.get("time_ms");
                    // Truncated to a whole number for storage, while the response gets the float.
                    EcgStorage.getInstance().addRRRecord((int) rr, timeMs);
                    measureResponse(responseEcg, new NeuroEcgMeasurement(NeuroEcgMeasurement.TYPE_RR, null, rr, timeMs));
                    break;
                }
                case 1778: {
                    float hrv = (Float) map.get("data");
                    long timeMs = EcgStorage.getInstance().getLastEcgMeasureStartTime() + (Long) map.get("time_ms");
                    measureResponse(responseEcg, new NeuroEcgMeasurement(NeuroEcgMeasurement.TYPE_HRV, null, hrv, timeMs));
                    // HRV also joins the parameter batch, so the online listener sees it.
                    values.add(new NeuroParameterValue(NeuroParameterValue.PARAMETER_HRV_ECG, timeMs, hrv));
                    break;
                }
            }
            // Frames that yielded only measurement objects leave the list empty, and nothing goes
            // to the listener.
            if (!values.isEmpty()) gotValues(values);
        }
    };

    // frames the band sends on its own (device control, ECG/PPG status): acknowledged by the impl
    private final NeyroxBleDataResponse deviceToAppResponse = new NeyroxBleDataResponse() {
        @Override
        public void onDataResponse(int code, float value, HashMap data) {
            // Only the map is passed on, under Code_DeviceNeyrox; the band's code and value are
            // dropped.
            if (onlineListener != null) onlineListener.onEvent(NeuroCode.Code_DeviceNeyrox, data);
        }
    };

    // HISTORY

    @Override
    public boolean isDataHistoryEnabled() {
        // History can be read only on a live link with no measurement running.
        return connectState() == 6 && !NeyroxProtocol.isMeasureEnabled();
    }

    @Override
    public void getDataHistory(final NeuroBLEDataResponse response) {
        // Turns each record into a pulse value carrying the record's own time.
        NeyroxProtocol.healthHistoryData(HISTORY_TYPE, new NeyroxBleDataResponse() {
            @Override
            public void onDataResponse(int code, float value, HashMap data) {
                ArrayList<NeuroParameterValue> values = new ArrayList<>();
                // Null data gives an empty list: the listener still gets onDataEnd, and the
                // response gets the code with the empty list.
                if (data != null) {
                    for (HashMap record : (ArrayList<HashMap>) data.get("data")) {
                        values.add(new NeuroParameterValue(NeuroParameterValue.PARAMETER_PULSE,
                                (Long) record.get("time_ms"), (Integer) record.get("data")));
                    }
                }
                if (onlineListener != null) {
                    // Empty batches are not sent, but onDataEnd always is whenever a listener is
                    // set.
                    if (!values.isEmpty()) onlineListener.gotDataOnline(values);
                    onlineListener.onDataEnd();
                }
                if (response != null) response.onDataResponse(code, values);
            }
        });
    }

    @Override
    public void getSavedHistory() {
        // Same read with no response; the results reach only the online listener.
        getDataHistory(null);
    }

    @Override
    public void deleteHistory() {
        // Asked with no response, so the outcome is not reported.
        NeyroxProtocol.deleteHealthHistoryData(HISTORY_TYPE, null);
    }

    // MEASUREMENTS

    private NeuroBLEDataResponse responseEcg = null;
    /**
     * Each field routes streamed frames of one kind to the caller: its start method sets it, and
     * its stop method or allMeasureStop clears it.
     */
    private NeuroBLEDataResponse responsePpg = null;
    private NeuroBLEDataResponse responseAcc = null;
    private NeuroBLEDataResponse responseEda = null;

    /**
     * The code is always 0; a null response, as after a stop, drops the data.
     */
    private static void measureResponse(NeuroBLEDataResponse response, Object data) {
        if (response != null) response.onDataResponse(0, data);
    }

    @Override
    public int getEcgDataOnlineFreq() {
        return NeyroxSettings.getInstance().getEcgFreq();
    }

    @Override
    public int getEcgDataLoadFreq() {
        return EcgStorage.getInstance().getEcgDataLoadFreq();
    }

    @Override
    public void setEcgDataTimeLongMin(int timeMin) {
        // Minutes are stored as seconds: 2 gives 120.
        NeyroxSettings.getInstance().saveEcgTimeLongS(timeMin * 60);
    }

    @Override
    public void setPPGDataTimeLongMin(int timeMin) {
        NeyroxSettings.getInstance().savePPGTimeLongS(timeMin * 60);
    }

    @Override
    public void setAccDataTimeLongMin(int timeMin) {
        NeyroxSettings.getInstance().saveAccTimeLongS(timeMin * 60);
    }

    @Override
    public void setEdaDataTimeLongMin(int timeMin) {
        NeyroxSettings.getInstance().saveEdaTimeLongS(timeMin * 60);
    }

    @Override
    public void setEcgDataFreq(int freq) {
        NeyroxSettings.getInstance().saveEcgFreq(freq);
    }

    @Override
    public void setEdaDataSettings(int freqZ2) {
        NeyroxSettings.getInstance().saveEdaFreqZ2(freqZ2);
    }

    @Override
    public void ecgMeasureStart(NeuroBLEDataResponse response) {
        // Read once and given to both EcgStorage and the band's collect settings, so stored
        // samples and their rate agree.
        int freq = NeyroxSettings.getInstance().getEcgFreq();
        EcgStorage.getInstance().setCurrentEcgFreq(freq);
        // Set before the start request, so frames arriving right after it are already routed.
        responseEcg = response;
        // The collect settings, with the session length in seconds and the frequency, go before
        // the start request, and no response is asked for them.
        NeyroxProtocol.settingDataCollect(1, NeyroxProtocol.Param_Collect_ECG,
                NeyroxSettings.getInstance().getEcgTimeLongS(), 0, freq, null);
        NeyroxProtocol.appEcgTestStart(wrap(response), realDataResponse);
    }

    @Override
    public void ecgMeasureStop(NeuroBLEDataResponse response) {
        // Cleared first, so frames still arriving no longer reach the caller.
        responseEcg = null;
        // The current record is saved for loading before the band is told to end.
        EcgStorage.getInstance().saveCurrentEcgForLoad();
        NeyroxProtocol.appEcgTestEnd(wrap(response));
    }

    // PPG and ACC have no rate setting: 0 leaves the band's own rate
    @Override
    public void ppgMeasureStart(NeuroBLEDataResponse response) {
        responsePpg = response;
        NeyroxProtocol.settingDataCollect(1, NeyroxProtocol.Param_Collect_PPG,
                NeyroxSettings.getInstance().getPPGTimeLongS(), 0, 0, null);
        NeyroxProtocol.appPpgTestStart(wrap(response), realDataResponse);
    }

    @Override
    public void ppgMeasureStop(NeuroBLEDataResponse response) {
        responsePpg = null;
        // Every stop method sends the same end request, appEcgTestEnd, whatever kind was started.
        NeyroxProtocol.appEcgTestEnd(wrap(response));
    }

    @Override
    public void accMeasureStart(NeuroBLEDataResponse response) {
        responseAcc = response;
        NeyroxProtocol.settingDataCollect(1, NeyroxProtocol.Param_Collect_ACC,
                NeyroxSettings.getInstance().getAccTimeLongS(), 0, 0, null);
        NeyroxProtocol.appAccTestStart(wrap(response), realDataResponse);
    }

    @Override
    public void accMeasureStop(NeuroBLEDataResponse response) {
        responseAcc = null;
        NeyroxProtocol.appEcgTestEnd(wrap(response));
    }

    @Override
    public void edaMeasureStart(NeuroBLEDataResponse response) {
        responseEda = response;
        // EDA passes one argument more: its Z2 frequency from settings.
        NeyroxProtocol.settingDataCollect(1, NeyroxProtocol.Param_Collect_EDA,
                NeyroxSettings.getInstance().getEdaTimeLongS(), 0, 0,
                NeyroxSettings.getInstance().getEdaFreqZ2(), null);
        NeyroxProtocol.appEdaTestStart(wrap(response), realDataResponse);
    }

    @Override
    public void edaMeasureStop(NeuroBLEDataResponse response) {
        responseEda = null;
        NeyroxProtocol.appEcgTestEnd(wrap(response));
    }

    @Override
    public void allMeasureStop(NeuroBLEDataResponse response) {
        // ECG is saved only when its response field is set.
        if (responseEcg != null) EcgStorage.getInstance().saveCurrentEcgForLoad();
        responseEcg = responsePpg = responseAcc = responseEda = null;
        NeyroxProtocol.appEcgTestEnd(wrap(response));
    }

    @Override
    public boolean isMeasureEnabled(int measureType) {
        // The type is not used; the answer is NeyroxProtocol's single measuring flag.
        return NeyroxProtocol.isMeasureEnabled();
    }

    @Override
    public void techMeasureStopLoadData() {
        // Stops only while something runs, and asks for no response.
        if (NeyroxProtocol.isMeasureEnabled()) allMeasureStop(null);
    }
}
