/*
 * Implements NeuroBLEClientInterface as a lazily created singleton whose answers come from local
 * state instead of a live device link. Connection calls set a state code and notify listeners
 * immediately. Interval setters store seconds on the shared static ProtocolDebugger, and the
 * interval getters turn those seconds back into minutes. onTimerAction is the periodic driver: it
 * ticks NBLEApp, streams ECG samples from a stored table while recording, and asks the debugger to
 * generate live measurements for the registered listener. initClient must run before any interval,
 * timer, history or ECG call, because it creates the debugger those methods dereference.
 */
package com.lanralix.neurosdk;

import android.content.Context;

import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.ble.NBLESearch;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroAppMode;
import com.lanralix.neurosdk.def.NeuroEcgMeasurement;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.measure.EcgStorage;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEApp;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppCMD;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.ble.ProtocolDebugger;
import com.lanralix.neurosdk.neuro.protocol.DebuggerData;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;
import com.lanralix.neurosdk.ota.OTAFileManager;

import java.util.ArrayList;

public class DemoClient implements NeuroBLEClientInterface {
    /**
     * Static and replaced on every initClient call. Interval settings, the ECG sample index and
     * history all live on whichever instance is current, so they are lost when initClient runs
     * again.
     */
    public static ProtocolDebugger debugger;

    // singleton
    private static DemoClient instance = null;
    private Context context = null;

    // common functions
    public static DemoClient getInstance() {
        // The instance is created on the first call and reused after that, so the constructor's
        // capability setup runs only once per process.
        if(instance == null) {
            instance = new DemoClient();
        }
        return instance;
    }

    /**
     * Receives the context, the state listener, the firmware folder and queued commands.
     * connectBle also registers it with NBLEApp as the app implementation.
     */
    private final NeuroBLEApp neuroBLEApp = new NeuroBLEApp();
    /**
     * Filled once in the constructor. getCapabilities hands out this same object, so changes a
     * caller makes to it are seen by every later caller.
     */
    private NeuroBLECapabilities neuroBLECapabilities = new NeuroBLECapabilities();

    private DemoClient() {

        // CAPABILITIES

        neuroBLECapabilities.setHasFwareUpdate(true);
        neuroBLECapabilities.setHasSupportFwareOTA(true);

        neuroBLECapabilities.setHasModeDayPatterns(true);
        neuroBLECapabilities.setHasModeNightPatterns(true);

        neuroBLECapabilities.setHasCalibration(false);
        neuroBLECapabilities.setHasDeviceSettings(true);
        neuroBLECapabilities.setHasScreen(true);
        neuroBLECapabilities.setHasCalibrationGlu(true);
        neuroBLECapabilities.setHasCalibrationBPM(true);

        neuroBLECapabilities.setHasSupportRedirectCall(true);
        neuroBLECapabilities.setHasSupportRedirectSms(true);

        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TEMP, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_PULSE, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_SPO, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ECG, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_MOVES, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ACCX, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ACCY, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_ACCZ, true, true);

        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TECH_PPG_IR, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TECH_PPG_RED, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_TECH_PPG_GREEN, true, true);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_Z_NWATT, true, true);

        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_BPM);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_STEPS);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_GLU);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_BREATH);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_HRV_ECG);
        neuroBLECapabilities.setHasMeasurement(NeuroParameterValue.PARAMETER_HRV_PPG);

        // The ECG mode is the device-screen variant, with status support enabled. onDemoEcgRecord
        // matches this by emitting one TYPE_ECG_STATUS message per recording.
        neuroBLECapabilities.setEcgMode(NeuroBLECapabilities.ECG_DEVICE_SCREEN);
        neuroBLECapabilities.setHasEcgStatus(true);

        // set info about support self-test possibility
        neuroBLECapabilities.setHasSupportSelfTest(true);
    }

    // functions

    @Override
    public void initClient(Context context, boolean btDebug) {
        // Delegates with isDemoCapability set to false.
        initClient(context,btDebug,false);
    }

    @Override
    public void initClient(Context context, boolean btDebug, boolean isDemoCapability) {
        this.context = context;
        // Creating a fresh debugger here resets every period field that setMeasureInterval wrote
        // earlier.
        debugger = new ProtocolDebugger(context);
        neuroBLEApp.initContext(context,isDemoCapability);
    }

    // LISTENERS - group start
    private NeuroBLEAppStateListener stateListener = null;

    /**
     * Kept locally for the connect and disconnect notifications below, and also forwarded to
     * neuroBLEApp.
     */
    public void setStateListeners(NeuroBLEAppStateListener listener) {
        stateListener = listener;
        neuroBLEApp.setStateListener(listener);
    }

    @Override
    public NeuroBLECapabilities getCapabilities() {
        return this.neuroBLECapabilities;
    }

    public void setFolderFileFware(String folderFileFware) {
        neuroBLEApp.setFolderFileFware(folderFileFware);
    }

    @Override
    public void setLogEnabled(boolean isEnabled) {

    }

    // CONNECTION - group start

    // state: 1 - initial; 3 - disconnected; 6 - connected
    private int stateConnect = 1;
    private NeuroBLEConnectResponse connectResponse = null;
    private BLEDeviceItem selectedDeviceItem = null;

    /**
     * Performs no scan or wait. It builds the device item from the MAC, takes the device number
     * from NBLESearch.getDeviceNumFromMac, names the item with a fixed prefix plus that number,
     * and reports success synchronously.
     */
    @Override
    public void connectBle(String MAC, NeuroBLEConnectResponse connectResponse) {

        this.connectResponse = connectResponse;
        NBLEApp.getInstance().setConnectResponse(connectResponse);
        NBLEApp.getInstance().setAppImpl(neuroBLEApp);
        // The discovered flag is cleared before setup and set again only after the connect
        // response has run. Code inside onConnectResponse therefore still sees it as false.
        NBLEDeviceAccess.getInstance().isDeviceDiscovered = false;

        selectedDeviceItem = new BLEDeviceItem(MAC);
        selectedDeviceItem.setDeviceNumber(NBLESearch.getDeviceNumFromMac(MAC));
        selectedDeviceItem.setDeviceName("Нейротрекер " + selectedDeviceItem.getDeviceNumber());

        // The state is set to 6 before the callback, so a caller that asks connectState() inside
        // onConnectResponse already sees it connected.
        stateConnect = 6;
        if(connectResponse!=null) {
            connectResponse.onConnectResponse(0);
        }
        neuroBLEApp.setIsWaitingCmd(false);
        NBLEDeviceAccess.getInstance().isDeviceDiscovered = true;
        // Device info is given a fixed firmware string and device id only after the response. The
        // state listener is notified last, with code 6.
        NBLEClient.getInstance().getDeviceInfo().setFwareVersion("demo_v1.0");
        NBLEClient.getInstance().getDeviceInfo().setDeviceId(33,"Neyrox Pro");
        if (stateListener != null) stateListener.onDeviceStateChange(stateConnect);
    }

    /**
     * Does nothing. The state change and notifications happen in disconnectBle instead.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * Sets state 3 and clears the selected item, so getSelectedDeviceItem returns null afterwards.
     * It reuses the response stored by the last connectBle, which is null if no connect ever
     * happened.
     */
    @Override
    public void disconnectBle() {
        stateConnect = 3;

        selectedDeviceItem = null;
        if (connectResponse != null) {
            connectResponse.onConnectResponse(0);
        }

        NBLEDeviceAccess.getInstance().isDeviceDiscovered = false;
        if (stateListener != null) stateListener.onDeviceStateChange(stateConnect);
    }

    @Override
    public int connectState() {
        // Returns 1 before any connect, 6 after connectBle and 3 after disconnectBle.
        return stateConnect;
    }

    @Override
    public BLEDeviceItem getSelectedDeviceItem() {
        return selectedDeviceItem;
    }

    // MEASUREMENT - group start

    @Override
    public void setMeasureInterval(int measureMode, int minutes, NeuroBLEDataResponse dataResponse) {

        // Zero or negative minutes are raised to 1, so every stored period is at least 60 s. For
        // example, minutes=5 stores 300 seconds.
        if(minutes<=0) {
            minutes = 1;
        }

        // Parameters without a case, such as ECG or HRV_ECG, leave the debugger unchanged, yet the
        // response below still reports code 0. HRV_PPG writes hrv_ppg_interval rather than a
        // _period_s field.
        switch (measureMode) {
            case NeuroParameterValue.PARAMETER_TEMP:
                debugger.temp_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_PULSE:
                debugger.pulse_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_SPO:
                debugger.spo_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_MOVES:
                debugger.acc_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_BPM:
                debugger.bpm_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_STEPS:
                debugger.steps_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_GLU:
                debugger.glu_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_BREATH:
                debugger.breath_period_s = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_HRV_PPG:
                debugger.hrv_ppg_interval = minutes*60;
                break;
            case NeuroParameterValue.PARAMETER_Z_NWATT:
                debugger.z_period_s = minutes*60;
                break;
        }

        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }

    @Override
    public void getMeasureInterval(int measureMode, NeuroBLEDataResponse dataResponse) {

        // A parameter without a case returns the default of 1 minute. The division is floating
        // point, so a 90 s period yields 1.5 and a 300 s period yields 5.0.
        double value = 1;

        switch (measureMode) {

            case NeuroParameterValue.PARAMETER_TEMP:
                value = debugger.temp_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_PULSE:
                value = debugger.pulse_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_SPO:
                value = debugger.spo_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_MOVES:
                value = debugger.acc_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_BPM:
                value = debugger.bpm_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_STEPS:
                value = debugger.steps_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_GLU:
                value = debugger.glu_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_BREATH:
                value = debugger.breath_period_s/60.0;
                break;
            case NeuroParameterValue.PARAMETER_HRV_PPG:
                value = debugger.hrv_ppg_interval/60.0;
                break;
            case NeuroParameterValue.PARAMETER_Z_NWATT:
                value = debugger.z_period_s/60.0;
                break;
        }

        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,value);
        }
    }


    @Override
    public void setMeasureSettings() {
        // Resets the app mode to NONE before queueing a command with code 8 on neuroBLEApp's
        // queue.
        NeuroAppMode.setMode(NeuroAppMode.APP_MODE_NONE);

        neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(8));
    }

    @Override
    public void onTimerAction() {
        // While DFU mode is on, the whole tick is skipped: no NBLEApp tick, no ECG samples and no
        // generated measurements.
        if(OTAFileManager.getInstance().isDfuModeEnabled()) {
            return;
        }

        NBLEApp.getInstance().onTimerPeriodic();

        // ECG
        if (isDemoEcgRecording) {
            onDemoEcgRecord();
        }

        // Runs after the ECG step on every tick. It passes whichever listener is registered at
        // that moment.
        debugger.generateMeasInRealTime(currentDataOnlineListener);
    }

    // PARAMETER MEASUREMENTS - Group Start

    @Override
    public void paramMeasureStart(int measure, NeuroBLEDataResponse dataResponse) {
        // Ignores the measure id and only acknowledges with code 0.
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }

    @Override
    public void getSelfInspection(NeuroBLEDataResponse dataResponse) {
        // Answers with code 1 instead of the 0 used by the other acknowledgements.
        if(dataResponse!=null) {
            dataResponse.onDataResponse(1,null);
        }
    }

    @Override
    public void settingLanguage(int langType, NeuroBLEDataResponse dataResponse) {
        dataResponse.onDataResponse(0,null);
    }

    private NeuroBLEDataResponse dataResponseGotReal = null;

    @Override
    public void getRealParameterValue(int measure, NeuroBLEDataResponse dataResponse) {

        // Each call overwrites the stored response before it is used below.
        dataResponseGotReal = dataResponse;

        double result_val = 0;
        // Every parameter maps to a fixed value, for example PARAMETER_TEMP gives 36.6. A
        // parameter not listed keeps 0. The value is wrapped together with the measure id by
        // getObjectParameterValue.
        switch (measure)
        {
            case NeuroParameterValue.PARAMETER_TEMP:
                result_val = 36.6;
                break;
            case NeuroParameterValue.PARAMETER_PULSE:
                result_val = 80.0;
                break;
            case NeuroParameterValue.PARAMETER_SPO:
                result_val = 98.0;
                break;
            case NeuroParameterValue.PARAMETER_MOVES:
                result_val = 520.0;
                break;
            case NeuroParameterValue.PARAMETER_BPM:
                result_val = 7864400.0;
                break;
            case NeuroParameterValue.PARAMETER_STEPS:
                result_val = 1000.0;
                break;
            case NeuroParameterValue.PARAMETER_GLU:
                result_val = 5.5;
                break;
            case NeuroParameterValue.PARAMETER_BREATH:
                result_val = 13.0;
                break;
            case NeuroParameterValue.PARAMETER_HRV_PPG:
                result_val = 45.0;
                break;
            case NeuroParameterValue.PARAMETER_HRV_ECG:
                result_val = 38.0;
                break;
            case NeuroParameterValue.PARAMETER_Z_NWATT:
                result_val = 320.0;
                break;
            case NeuroParameterValue.PARAMETER_KKAL:
                result_val = 123.0;
                break;
            case NeuroParameterValue.PARAMETER_QT:
                result_val = 125.0;
                break;
        }

        if(dataResponseGotReal !=null) {
            dataResponseGotReal.onDataResponse(0, NeuroParameterValue.getObjectParameterValue(measure,result_val));
        }
    }

    // HISTORY - group start

    // handler of results for real measurement
    private CurrentDataOnlineListener currentDataOnlineListener = null;

    /**
     * This listener receives the timer-generated measurements, the saved history and the HRV
     * values from onDemoEcgRecord. Set it before the timer starts so those results have a
     * receiver.
     */
    public void setCurrentDataOnlineListener(CurrentDataOnlineListener currentDataOnlineListener) {
        this.currentDataOnlineListener = currentDataOnlineListener;
    }

    @Override
    public boolean isDataHistoryEnabled() {
        return true;
    }

    @Override
    public void getDataHistory(NeuroBLEDataResponse dataResponse) {
        // Acknowledges first, then resets real-time generation through the static
        // resetMeasInRealTime.
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0, null);
        }

        ProtocolDebugger.resetMeasInRealTime();
    }

    @Override
    public void deleteHistory() {
        // Delegates to the current debugger. getSavedHistory then sends what the debugger still
        // holds to the online listener.
        debugger.deleteHistory();
    }

    @Override
    public void getSavedHistory() {
        debugger.getAllFromHistory(currentDataOnlineListener);
    }

    // SETTING - Group Start

    @Override
    public void settingHandWear(boolean isLeftHand) {

    }


    // ECG - Group Start

    @Override
    public int getEcgDataOnlineFreq() {
        // The online frequency comes from the debugger, while the load frequency below is a fixed
        // 1000.
        return debugger.getEcgDataFreq();
    }

    @Override
    public int getEcgDataLoadFreq() {
        return 1000;
    }

    private NeuroBLEDataResponse responseEcgMeasureStart = null;
    private NeuroBLEDataResponse responseEcgMeasureStop = null;

    @Override
    public void setEcgDataTimeLongMin(int ecg_time_long_min) {

    }

    private boolean isDemoEcgRecording = false;
    private boolean isDemoEcgStatusShow = false;
    private double ecgRecordLastTime = 0;
    private double rrRecordLastTime = 0;

    @Override
    public void ecgMeasureStart(NeuroBLEDataResponse dataResponse) {

        // This response also receives the whole ECG stream that onDemoEcgRecord produces later.
        responseEcgMeasureStart = dataResponse;
        if(responseEcgMeasureStart!=null) {
            responseEcgMeasureStart.onDataResponse(0,null);
        }

        // Arms recording and sets both timestamps to now, so the first tick measures elapsed time
        // from the start. It rewinds the sample table and re-arms the single status message.
        isDemoEcgRecording = true;
        ecgRecordLastTime = NeuroUtil.getCurrentTimeSec();
        rrRecordLastTime = NeuroUtil.getCurrentTimeSec();

        debugger.ecgdemoIndex = 0;
        debugger.ecgdemoSize = 0;

        isDemoEcgStatusShow = true;
    }

    @Override
    public void ecgMeasureStop(NeuroBLEDataResponse dataResponse) {

        responseEcgMeasureStop = dataResponse;

        // The current ECG is saved in EcgStorage before the acknowledgement. Clearing the flag
        // stops sample production from the next timer tick. responseEcgMeasureStart is left as it
        // is.
        EcgStorage.getInstance().saveCurrentEcgForLoad();

        if(responseEcgMeasureStop!=null) {
            responseEcgMeasureStop.onDataResponse(0,null);
        }

        isDemoEcgRecording = false;
    }

    @Override
    public void techMeasureStopLoadData() {

    }

    /**
     * Called from onTimerAction while recording. It turns the wall time elapsed since the previous
     * call into ECG samples, RR intervals and, when available, an HRV value.
     */
    private void onDemoEcgRecord() {

        if(responseEcgMeasureStart == null) {
            return;
        }

        double current_time = NeuroUtil.getCurrentTimeSec();

        long time_dt = (long) ((current_time - ecgRecordLastTime) * 1000);

        // Ticks less than 10 ms apart produce nothing. Because ecgRecordLastTime is not updated in
        // that case, the time carries over to the next call.
        if (time_dt < 10) {
            return;
        }
        ecgRecordLastTime = current_time;

        // report ECG status once after the first samples
        if(debugger.ecgdemoIndex>100 && isDemoEcgStatusShow) {
            isDemoEcgStatusShow = false;
            if(responseEcgMeasureStart!=null) {
                responseEcgMeasureStart.onDataResponse(0,new NeuroEcgMeasurement(NeuroEcgMeasurement.TYPE_ECG_STATUS,null,0));
            }
        }

        // One sample is produced per 4 ms elapsed, taking every 4th entry of ECGDEMO. For example,
        // 50 ms gives 50/4 = 12 samples, and the index advances by 48. Each value is multiplied by
        // 1000 and truncated to int.
        int div_value = 4;

        ArrayList<Integer> ecg_cur_data = new ArrayList<>();
        for (int i = 0; i < time_dt/div_value; i++) {
            ecg_cur_data.add((int)(DebuggerData.ECGDEMO[debugger.ecgdemoIndex]*1000));

            debugger.ecgdemoIndex += div_value;
            debugger.ecgdemoSize += div_value;

            // The index wraps to 0 rather than to the remainder, so playback restarts at the
            // table's start. ecgdemoSize never wraps and counts the total advance.
            if (debugger.ecgdemoIndex >= DebuggerData.ECGDEMO.length) {
                debugger.ecgdemoIndex = 0;
            }
        }

        // The same sample list goes to EcgStorage, where ecgMeasureStop saves it, and to the start
        // response as TYPE_ECG_DATA.
        NeuroEcgMeasurement result = new NeuroEcgMeasurement(NeuroEcgMeasurement.TYPE_ECG_DATA,ecg_cur_data,0);
        EcgStorage.getInstance().addEcgRecord(ecg_cur_data);
        responseEcgMeasureStart.onDataResponse(0,result);

        // RR uses its own timestamp. Once at least 800 ms have passed, the elapsed milliseconds
        // themselves become the RR interval; a tick 850 ms after the last RR emits 850.
        time_dt = (long) ((current_time - rrRecordLastTime) * 1000);

        if (time_dt < 800) {
            return;
        }
        rrRecordLastTime = current_time;

        result = new NeuroEcgMeasurement(NeuroEcgMeasurement.TYPE_RR,null,time_dt);
        EcgStorage.getInstance().addRRRecord((int) time_dt, NeyroxTools.getTimeNow());
        responseEcgMeasureStart.onDataResponse(0,result);

        // When storage reports a ready HRV, it is sent under PARAMETER_HRV_PPG and then reset, so
        // each value is delivered once.
        if(EcgStorage.getInstance().hasCurrentHRV()) {
            ArrayList<NeuroParameterValue> results = new ArrayList<>();
            results.add(new NeuroParameterValue(NeuroParameterValue.PARAMETER_HRV_PPG, NeyroxTools.getTimeNow(),EcgStorage.getInstance().getHRV()));

            if (currentDataOnlineListener != null) {
                currentDataOnlineListener.gotDataOnline(results);
            }

            EcgStorage.getInstance().resetCurrentHRV();
        }
    }


    // UNSUPPORTED FUNCTION, DO NOT USED



    // UNSUPPORTED
    @Override
    public void ppgMeasureStart(NeuroBLEDataResponse dataResponse) {

    }

    // UNSUPPORTED
    @Override
    public void ppgMeasureStop(NeuroBLEDataResponse dataResponse) {

    }

    // UNSUPPORTED
    @Override
    public void accMeasureStart(NeuroBLEDataResponse dataResponse) {

    }

    // UNSUPPORTED
    @Override
    public void accMeasureStop(NeuroBLEDataResponse dataResponse) {

    }

    /**
     * EDA start and stop have no behaviour here and never call the response.
     */
    @Override
    public void edaMeasureStart(NeuroBLEDataResponse dataResponse) {

    }

    @Override
    public void edaMeasureStop(NeuroBLEDataResponse dataResponse) {

    }


    @Override
    public void setPPGDataTimeLongMin(int ppg_time_long_min) {

    }

    @Override
    public void setAccDataTimeLongMin(int acc_time_long_min) {

    }

    // UNSUPPORTED
    @Override
    public void setEcgDataFreq(int freq) {

    }

    @Override
    public void setEdaDataTimeLongMin(int eda_time_long_min) {

    }

    @Override
    public void setEdaDataSettings(int freq_Z2) {

    }

    /**
     * Returns false for every parameter.
     */
    @Override
    public boolean isMeasureEnabled(int measure) { return false; }

    @Override
    public void allMeasureStop(NeuroBLEDataResponse dataResponse) { }

    /**
     * The user values are discarded; only the acknowledgement is sent.
     */
    @Override
    public void settingUserInfo(int height, int weight, int sex, int age, NeuroBLEDataResponse dataResponse) {
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }


    @Override
    public void sendMessageToDevice(int msgType, String msgFrom, String msgText, NeuroBLEDataResponse dataResponse) {
        if (dataResponse != null) {
            dataResponse.onDataResponse(0, null);
        }
    }

    /**
     * The weather strings and type are ignored for today and for tomorrow alike; the callback gets
     * code 0 only.
     */
    @Override
    public void sendTodayWeather(String lowTemp, String highTemp, String curTemp, int type, NeuroBLEDataResponse dataResponse) {
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }

    @Override
    public void sendTomorrowWeather(String lowTemp, String highTemp, String curTemp, int type, NeuroBLEDataResponse dataResponse) {
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }

    /**
     * Calibration values are not stored, so getRealParameterValue keeps returning its fixed
     * numbers afterwards.
     */
    @Override
    public void sendBPMCalibration(int iSystolic, int iDiastolic, NeuroBLEDataResponse dataResponse) {
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }

    @Override
    public void sendBloodSugarCalibration(float iBloodSugar, int iMeasurementType, NeuroBLEDataResponse dataResponse) {
        if(dataResponse!=null) {
            dataResponse.onDataResponse(0,null);
        }
    }


}
