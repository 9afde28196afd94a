/*
 * Adapts the SDK's generic client interface to the tracker device behind this class. It keeps one
 * shared instance with a fixed capability set and three pieces of state: stateConnect,
 * connectResponse and selectedDeviceItem. The connect and disconnect paths update that state and
 * wire the shared singletons (NBLEApp, NBLEService, NBLEDeviceAccess, NeuroBLEDevice) to or from
 * the private NeuroBLEApp. Measurement and history requests become queued commands or program
 * patterns on that app, and many other requests answer at once with code 1 and no data. connectBle
 * passes on the context stored by initClient, so initClient has to be called first.
 */
package com.lanralix.neurosdk.neuro;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLECapabilities;
import com.lanralix.neurosdk.NeuroBLEClientInterface;
import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.ble.NBLESearch;
import com.lanralix.neurosdk.ble.NBLEService;
import com.lanralix.neurosdk.def.NeuroAppMode;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEApp;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppCMD;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEDevice;
import com.lanralix.neurosdk.neuro.protocol.CurrentMode;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocolOnline;

public class NeurotrackerClient implements NeuroBLEClientInterface
{
    /**
     * Created lazily by getInstance, so every caller shares the connection fields and the
     * NeuroBLEApp held below.
     */
    private static NeurotrackerClient instance = null;

    private Context context = null;

    /**
     * Builds the instance on the first call and hands back that same object afterwards; the
     * private constructor leaves this as the only way to get one.
     */
    public static NeurotrackerClient getInstance()
    {
        if (instance == null)
        {
            instance = new NeurotrackerClient();
        }

        return instance;
    }

    /**
     * Filled once by the constructor. getCapabilities returns this same object, so a caller that
     * calls its setters changes what every later caller sees.
     */
    private NeuroBLECapabilities neuroBLECapabilities = new NeuroBLECapabilities();

    /**
     * Holds the command queue and the program-pattern logic. connectBle installs it into NBLEApp,
     * and onDisconnected and cancelConnectionWithoutDisconnect take it out again.
     */
    private NeuroBLEApp neuroBLEApp = new NeuroBLEApp();

    /**
     * Fixes the capability set once. Calibration, day and night pattern modes and firmware update
     * support are on, ECG mode is 0, and ECG status and self-test are off. Nine measurement ids
     * are registered, each with both flags true.
     */
    private NeurotrackerClient()
    {
        neuroBLECapabilities.setHasCalibration(true);

        neuroBLECapabilities.setHasModeDayPatterns(true);
        neuroBLECapabilities.setHasModeNightPatterns(true);

        neuroBLECapabilities.setHasMeasurement(1, true, true);
        neuroBLECapabilities.setHasMeasurement(2, true, true);
        neuroBLECapabilities.setHasMeasurement(4, true, true);
        neuroBLECapabilities.setHasMeasurement(3, true, true);

        neuroBLECapabilities.setHasMeasurement(5, true, true);
        neuroBLECapabilities.setHasMeasurement(10, true, true);
        neuroBLECapabilities.setHasMeasurement(11, true, true);

        neuroBLECapabilities.setHasMeasurement(13, true, true);
        neuroBLECapabilities.setHasMeasurement(14, true, true);

        neuroBLECapabilities.setEcgMode(0);
        neuroBLECapabilities.setHasEcgStatus(false);

        neuroBLECapabilities.setHasFwareUpdate(true);
        neuroBLECapabilities.setHasSupportFwareArtik020(true);

        neuroBLECapabilities.setHasSupportSelfTest(false);
    }

    @Override
    public void initClient(Context context, boolean bDebug)
    {
        initClient(context, bDebug, false);
    }

    /**
     * Stores the context for later device selection and passes the demo flag to the app. The
     * two-argument overload calls this with demo mode off.
     */
    @Override
    public void initClient(Context context, boolean bDebug, boolean bDemoMode)
    {
        this.context = context;

        neuroBLEApp.initContext(this.context, bDemoMode);
    }

    public void setStateListeners(NeuroBLEAppStateListener appStateListener)
    {
        neuroBLEApp.setStateListener(appStateListener);
    }

    @Override
    public NeuroBLECapabilities getCapabilities()
    {
        return neuroBLECapabilities;
    }

    /**
     * Sends nothing to the device and answers at once with code 1 and null data.
     * getMeasureInterval, paramMeasureStart, getSelfInspection, settingLanguage, and the message,
     * weather and calibration senders below do the same.
     */
    @Override
    public void setMeasureInterval(int nMode, int nMinute, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void getMeasureInterval(int nMode, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void paramMeasureStart(int nMode, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void setMeasureSettings()
    {
        // NeuroAppMode is static, so resetting it to 0 here affects every other reader before
        // command 8 is even queued.
        NeuroAppMode.setMode(0);
        neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(8));
    }

    public void setFolderFileFware(String sFolder)
    {
        neuroBLEApp.setFolderFileFware(sFolder);
    }

    @Override
    public void setLogEnabled(boolean bEnabled)
    {
    }

    /**
     * Starts at 1 and is read by connectState. connectBle sets it to 2 or 6, and each disconnect
     * or cancel path sets it to 3.
     */
    private int stateConnect = 1;
    /**
     * Holds the callback given to the most recent connect, disconnect-check or cancel call. The
     * same callback is also registered with NBLEApp, so replies coming from there reach it too.
     */
    private NeuroBLEConnectResponse connectResponse = null;

    /**
     * Null until connectBle runs and null again after any disconnect or cancel path, which is what
     * getSelectedDeviceItem then returns.
     */
    private BLEDeviceItem selectedDeviceItem = null;

    /**
     * Registers the callback and the app with NBLEApp and sets the GATT listener before selecting
     * the device, so replies raised during selection already have somewhere to go. The device
     * number comes from the MAC address and is appended to a fixed name prefix. For example,
     * number 7 gives the prefix followed by " 7". Each call replaces the previous callback and
     * device item.
     */
    @Override
    public void connectBle(String sAddr, NeuroBLEConnectResponse connectResponse)
    {
        this.connectResponse = connectResponse;
        NBLEApp.getInstance().setConnectResponse(this.connectResponse);
        NBLEApp.getInstance().setAppImpl(neuroBLEApp);

        neuroBLEApp.setIsWaitingCmd(true);

        selectedDeviceItem = new BLEDeviceItem(sAddr);

        selectedDeviceItem.setDeviceNumber(NBLESearch.getDeviceNumFromMac(sAddr));

        BluetoothDevice bleDevice = NBLEClient.getInstance().getBluetoothDevice(sAddr);

        selectedDeviceItem.setBleDevice(bleDevice);

        selectedDeviceItem.setDeviceName("Нейротрекер " + selectedDeviceItem.getDeviceNumber());

        NBLEService.getInstance().setListener(NeuroBLEDevice.getInstance().getNBLEGattListener());

        NBLEDeviceAccess.getInstance().selectDevice(this.context, selectedDeviceItem.getBleDevice());

        // A null GATT right after selection is treated as a failed attempt and reported
        // synchronously with code 1. A GATT taken over already discovered (the switch from the
        // neyrox client) gets no new services-discovered reply, so that reply (10) is sent from
        // here; a new GATT gets it once its services are discovered.
        if (NBLEDeviceAccess.getInstance().getBluetoothGatt() == null)
        {
            stateConnect = 2;
            if (this.connectResponse != null)
            {
                this.connectResponse.onConnectResponse(1);
            }
        }
        else
        {
            stateConnect = 6;
            if (NBLEDeviceAccess.getInstance().isDeviceActualConnected() && this.connectResponse != null)
            {
                this.connectResponse.onConnectResponse(10);
            }
        }
    }

    /**
     * Unregisters the GATT listener by its tag, detaches the app from NBLEApp and resets the
     * selection in NBLEDeviceAccess. It leaves stateConnect and the callback untouched.
     */
    @Override
    public void onDisconnected()
    {
        NBLEService.getInstance().removeListener(NeuroBLEDevice.getInstance().getNBLEGattListener().getTag());

        NBLEApp.getInstance().setAppImpl(null);

        NBLEDeviceAccess.getInstance().resetSelectedDevice();
    }

    /**
     * Marks state 3 and drops the device item first. If a GATT exists and disconnect() returns
     * normally, cleanup is left to the later disconnect event and nothing is reported here. If
     * there is no GATT, or disconnect() throws before the flag is set, cleanup runs at once and 0
     * is reported synchronously.
     */
    @Override
    public void disconnectBle()
    {
        stateConnect = 3;

        selectedDeviceItem = null;

        boolean bDisconnectRequest = false;

        try {
            if (NBLEDeviceAccess.getInstance().getBluetoothGatt() != null)
            {
                NBLEDeviceAccess.getInstance().getBluetoothGatt().disconnect();

                bDisconnectRequest = true;
            }
        } catch (Exception ignore) {}

        if (!bDisconnectRequest)
        {
            onDisconnected();

            if (connectResponse != null)
            {
                connectResponse.onConnectResponse(0);
            }
        }
    }

    /**
     * Follows the same steps as disconnectBle, but first installs the given callback both here and
     * in NBLEApp, so that callback receives the 0 or the later disconnect reply.
     */
    public void disconnectBleInConnectionCheck(NeuroBLEConnectResponse connectResponse)
    {
        this.connectResponse = connectResponse;
        NBLEApp.getInstance().setConnectResponse(this.connectResponse);

        stateConnect = 3;

        selectedDeviceItem = null;

        boolean bDisconnectRequest = false;

        try {
            if (NBLEDeviceAccess.getInstance().getBluetoothGatt() != null)
            {
                NBLEDeviceAccess.getInstance().getBluetoothGatt().disconnect();

                bDisconnectRequest = true;
            }
        } catch (Exception ignore) {}

        if (!bDisconnectRequest)
        {
            onDisconnected();

            if (this.connectResponse != null)
            {
                this.connectResponse.onConnectResponse(0);
            }
        }
    }

    /**
     * Ends the session without asking the GATT to disconnect. Unlike onDisconnected, it does not
     * reset the selection in NBLEDeviceAccess. It reports 0 whenever a callback was given.
     */
    public void cancelConnectionWithoutDisconnect(NeuroBLEConnectResponse connectResponse)
    {
        stateConnect = 3;

        selectedDeviceItem = null;

        this.connectResponse = connectResponse;
        NBLEApp.getInstance().setConnectResponse(this.connectResponse);

        NBLEService.getInstance().removeListener(NeuroBLEDevice.getInstance().getNBLEGattListener().getTag());

        NBLEApp.getInstance().setAppImpl(null);

        if (this.connectResponse != null)
        {
            this.connectResponse.onConnectResponse(0);
        }
    }

    @Override
    public int connectState()
    {
        return stateConnect;
    }

    @Override
    public BLEDeviceItem getSelectedDeviceItem()
    {
        return this.selectedDeviceItem;
    }

    /**
     * Forwards each tick to NBLEApp; the caller decides how often this runs.
     */
    @Override
    public void onTimerAction()
    {
        NBLEApp.getInstance().onTimerPeriodic();
    }

    @Override
    public void getSelfInspection(NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void settingLanguage(int nType, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    /**
     * Keeps only the last callback given. The reply itself is delivered through
     * PrivateProtocolOnline, which receives it together with the parameter type.
     */
    private NeuroBLEDataResponse dataResponseGotReal = null;

    @Override
    public void getRealParameterValue(int nType, NeuroBLEDataResponse dataResponse)
    {
        dataResponseGotReal = dataResponse;
        PrivateProtocolOnline.setRealParameterResponse(nType, dataResponseGotReal);
    }

    /**
     * History may be fetched only when data is available and neither a mode nor data notification
     * is running. All three flags are static fields of CurrentMode.
     */
    @Override
    public boolean isDataHistoryEnabled()
    {
        return CurrentMode.data_available && !CurrentMode.mode_is_active && !CurrentMode.data_notify_is_active;
    }

    private NeuroBLEDataResponse dataResponseHistory = null;

    /**
     * The callback is stored in the app before the pattern starts, so it is already in place when
     * the download finishes.
     */
    @Override
    public void getDataHistory(NeuroBLEDataResponse dataResponse)
    {
        dataResponseHistory = dataResponse;
        neuroBLEApp.setResponseHistory(dataResponseHistory);

        // Fetching history runs program pattern 24 through the app. The stored response is
        // answered when that download ends.
        neuroBLEApp.startProgramPattern((byte)24,
                (byte)0, 300, 0, null);
    }

    /**
     * Queues command 21 and returns at once; no callback is taken, so the caller is never told
     * when the device has acted.
     */
    @Override
    public void deleteHistory()
    {
        neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(21));
    }

    @Override
    public void getSavedHistory()
    {
    }

    @Override
    public void settingHandWear(boolean bLeft)
    {
    }

    /**
     * Fixed rates that nothing in this class changes; setEcgDataFreq is empty.
     */
    @Override
    public int getEcgDataOnlineFreq()
    {
        return 125;
    }

    @Override
    public int getEcgDataLoadFreq()
    {
        return 1000;
    }

    @Override
    public void setEcgDataTimeLongMin(int nMin) { }

    private NeuroBLEDataResponse responseEcgMeasureStart = null;
    private NeuroBLEDataResponse responseEcgMeasureStop = null;

    /**
     * Registers the callback with the app, then starts pattern 10 using the ECG length from
     * PrivateProtocol.settings. The immediate reply 0 only confirms that the start was issued, not
     * that the device has begun measuring.
     */
    @Override
    public void ecgMeasureStart(NeuroBLEDataResponse nDataResponse)
    {
        responseEcgMeasureStart = nDataResponse;
        neuroBLEApp.setResponseEcgMeasureStart(responseEcgMeasureStart);

        neuroBLEApp.startProgramPattern((byte)10,
                (byte)0, 25, PrivateProtocol.settings.ecg.time_long_sec, null);

        if (responseEcgMeasureStart != null)
        {
            responseEcgMeasureStart.onDataResponse(0, null);
        }
    }

    /**
     * Stops the ECG program and clears the start callback in the app so it gets no further data,
     * then replies 0 at once.
     */
    @Override
    public void ecgMeasureStop(NeuroBLEDataResponse nDataResponse)
    {
        responseEcgMeasureStop = nDataResponse;
        neuroBLEApp.stopEcgProgram();
        neuroBLEApp.setResponseEcgMeasureStart(null);

        if (responseEcgMeasureStop != null)
        {
            responseEcgMeasureStop.onDataResponse(0, null);
        }
    }

    public void ecgMeasureStartLoadData()
    {
        neuroBLEApp.startEcgLoadData();
    }

    /**
     * Runs the stop sequence only while PrivateProtocol.tech_is_active is set and otherwise does
     * nothing. techMeasureStopLoadData behaves the same way.
     */
    public void ecgMeasureStopLoadData()
    {
        if (PrivateProtocol.tech_is_active)
        {
            neuroBLEApp.techStopSequence(false);
        }
    }

    @Override
    public void techMeasureStopLoadData()
    {
        if (PrivateProtocol.tech_is_active)
        {
            neuroBLEApp.techStopSequence(false);
        }
    }

    /**
     * This and the following empty overrides never call their callback, so a caller waiting on one
     * gets no reply at all.
     */
    @Override
    public void ppgMeasureStart(NeuroBLEDataResponse nDataResponse) { }

    @Override
    public void ppgMeasureStop(NeuroBLEDataResponse nDataResponse) { }

    @Override
    public void accMeasureStart(NeuroBLEDataResponse nDataResponse) { }

    @Override
    public void accMeasureStop(NeuroBLEDataResponse nDataResponse) { }

    @Override
    public void setPPGDataTimeLongMin(int nMin) { }

    @Override
    public void setAccDataTimeLongMin(int nMin) { }

    @Override
    public void setEcgDataFreq(int nFreq) { }

    @Override
    public void edaMeasureStart(NeuroBLEDataResponse nDataResponse) { }

    @Override
    public void edaMeasureStop(NeuroBLEDataResponse nDataResponse) { }

    /**
     * Returns false for every parameter, whatever getCapabilities reports.
     */
    @Override
    public boolean isMeasureEnabled(int nParam) { return false; }

    @Override
    public void allMeasureStop(NeuroBLEDataResponse nDataResponse) { }

    @Override
    public void setEdaDataTimeLongMin(int nMin) { }

    @Override
    public void setEdaDataSettings(int nFreqZ2) { }

    /**
     * The height, weight, sex and age arguments are not read here. Command 1 is queued and 0 is
     * returned before the device has received anything.
     */
    @Override
    public void settingUserInfo(int nHeight, int nWeight, int nSex, int nAge, NeuroBLEDataResponse dataResponse)
    {
        // NBLEClient has put the values into the user settings; commands 1, 2 and 3 send them.
        neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(1));
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(0, null);
        }
    }

    @Override
    public void sendMessageToDevice(int nMsgTag, String sMsgTitle, String sMsgBody, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void sendTodayWeather(String sLowTemp, String sHighTemp, String sCurTemp, int nTimeType, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void sendTomorrowWeather(String sLowTemp, String sHighTemp, String sCurTemp, int nTimeType, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void sendBPMCalibration(int nSystolic, int nDiastolic, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }

    @Override
    public void sendBloodSugarCalibration(float fBS, int nType, NeuroBLEDataResponse dataResponse)
    {
        if (dataResponse != null)
        {
            dataResponse.onDataResponse(1, null);
        }
    }
}
