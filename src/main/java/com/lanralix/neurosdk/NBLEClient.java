/*
 * Acts as the single entry point an app uses to reach a BLE wearable, and routes device calls to
 * one of three device clients: demo, neurotracker or neyrox. A real connection always starts
 * through the neyrox client. It can be handed to the neurotracker client when the device
 * identifies itself that way, and the shared selfResponse callback moves the connection state
 * along. A periodic tick drives scan keep-alive, auto-search broadcasts, a mismatch check against
 * the low-level link, a connection timeout and service restarts. The tick comes from a local
 * NeuroBLETimer or from ServiceNeuroSdk, depending on service mode. initClient must run before
 * anything that touches the Context, such as preferences, feature checks and broadcasts.
 */
package com.lanralix.neurosdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.ble.NBLEDeviceGatt;
import com.lanralix.neurosdk.ble.NBLESearch;
import com.lanralix.neurosdk.ble.NBLESearchInterface;
import com.lanralix.neurosdk.ble.NBLEService;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroBLEState;
import com.lanralix.neurosdk.def.NeuroCode;
import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.def.NeuroDeviceSettings;
import com.lanralix.neurosdk.def.NeuroSettings;
import com.lanralix.neurosdk.def.NeuroUserSettings;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.measure.EcgStorage;
import com.lanralix.neurosdk.neuro.NeurotrackerClient;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocolOnline;
import com.lanralix.neurosdk.neyrox.NeyroxClient;
import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdk.ota.FwareSettings;
import com.lanralix.neurosdk.ota.FwareVersion;
import com.lanralix.neurosdk.ota.OTAFileManager;
import com.lanralix.neurosdk.utils.FileUtils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class NBLEClient implements NeuroBLEClientInterface, NBLESearchInterface {

    /**
     * Preferences file that holds the auto-connection flag and MAC under the two keys below.
     */
    public static final String PREFERENCES = "com.lanralix.neurotracker.neuroblepref";
    /**
     * Not final: initClient rewrites it with the app's package as prefix, so the default value
     * only applies before initialisation.
     */
    public static String MESSAGE_AUTO_SEARCH = "com.lanralix.neurotracker.ble_search.auto_search";
    public static final String BLE_AUTO_CONNECTION = "ble.auto.connection";
    public static final String BLE_AUTO_MAC = "ble.auto.mac";

    private static NBLEClient instance = null;

    /**
     * Created lazily on first call. The constructor only fetches the other singletons and needs no
     * Context.
     */
    public static NBLEClient getInstance() {
        if (instance == null)
            instance = new NBLEClient();
        return instance;
    }

    private Context mContext = null;

    /**
     * Replaced by the real package name in initClient. Used as the target package of the
     * auto-search broadcast and of the service start intent.
     */
    public String packageName = "com.lanralix";

    private NBLEClient() {
        demoClient = DemoClient.getInstance();
        neurotrackerClient = NeurotrackerClient.getInstance();
        neyroxClient = NeyroxClient.getInstance();
        nBLESearch = NBLESearch.getInstance();
    }

    /**
     * Default capabilities, returned while no device client is selected.
     */
    private NeuroBLECapabilities neuroBLECapabilities = new NeuroBLECapabilities();
    /**
     * Client that every device call is routed to. While it is null, the forwarding methods return
     * false or defaults, or answer with code 1 and null data.
     */
    private NeuroBLEClientInterface selectedClient = null;
    /**
     * Client chosen for the current or last connection attempt. It stays set while selectedClient
     * is null, so timeouts and the mismatch check can still disconnect through it.
     */
    private NeuroBLEClientInterface connSelectedClient = null;

    private DemoClient demoClient;
    private NeurotrackerClient neurotrackerClient;
    private NeyroxClient neyroxClient;
    private NBLESearch nBLESearch;
    /**
     * Local tick source, used only outside service mode. startBleService sets it to null before
     * starting the service.
     */
    private NeuroBLETimer bleTimer;

    private NeuroBLEAppStateListener stateListener = null;

    private NeuroUserSettings neuroUserSettings = new NeuroUserSettings();

    /**
     * Static so it can be read without the instance. It is recomputed by checkBLESupport on init
     * and on demo-mode changes.
     */
    public static boolean isBLESupported = false;
    public boolean isDebugBLE = false;
    public boolean isDemoMode = false;

    @Override
    public void initClient(Context context, boolean btDebug) {
        // Initialises without demo mode.
        initClient(context, btDebug, false);
    }

    /**
     * isServiceMode tells whether ticks are expected from the service. needServiceMode is the
     * caller's request, which the auto service check acts on. isServiceForeground selects
     * startForegroundService.
     */
    public boolean isServiceMode = false;
    public boolean needServiceMode = false;
    public boolean isServiceForeground = false;

    @Override
    public void initClient(Context context, boolean btDebug, boolean demoMode) {
        // The Context must be stored first, because checkBLESupport and updateAutoConnection below
        // both read it.
        mContext = context;
        if (mContext.getPackageName() != null) packageName = mContext.getPackageName();
        // Example: with package a.b the action becomes a.b.ble_search.auto_search.
        MESSAGE_AUTO_SEARCH = packageName + ".ble_search.auto_search";

        isDebugBLE = btDebug;
        isDemoMode = demoMode;
        checkBLESupport();
        LogApp.createInstance(context);

        nBLESearch.init(context, demoMode);
        // Re-initialising drops any previous selection, so calls are not routed to a client from
        // an earlier session.
        selectedClient = null;
        connSelectedClient = null;

        demoClient.initClient(context, btDebug, demoMode);
        neurotrackerClient.initClient(context, btDebug, demoMode);
        neyroxClient.initClient(context, btDebug, demoMode);

        // stateListener may still be null on first init. setStateListener pushes a later listener
        // to the same components.
        demoClient.setStateListeners(stateListener);
        neurotrackerClient.setStateListeners(stateListener);
        neyroxClient.setStateListeners(stateListener);
        EcgStorage.getInstance().setStateListener(stateListener);
        NBLEApp.getInstance().setStateListener(stateListener);

        NeuroSettings.setContext(context);
        NBLEDeviceGatt.getInstance().setContext(context);
        NBLEDeviceAccess.getInstance();
        NBLEService.getInstance().setContext(context);
        NBLEApp.getInstance().initContext(context, demoMode);
        OTAFileManager.getInstance().initContext(context);

        // Hands PrivateProtocol the same settings object that connectBle and settingUserInfo write
        // into.
        PrivateProtocol.setUserSettings(neuroUserSettings);

        // Restores the persisted auto-connection flag and MAC before the timer starts, so the
        // first tick already uses them.
        updateAutoConnection();
        NeuroDeviceSettings.getInstance().initContext(context);

        ServiceNeuroSdk.updateActionNames();
        registerServiceBroadcastInContext(context);

        ServiceNeuroSdk.setServiceTitle("Neyrox");
        ServiceNeuroSdk.setServiceListener(null);

        // Gives the service the same tick listener and argument as the local timer, so the same
        // tasks run in either mode.
        ServiceNeuroSdk.setListenerBleTimer(onNeuroBLETimer, 100);

        // Always starts with the local timer. Service mode is entered only through setServiceMode
        // or the auto service check.
        runThreadInNotServiceMode();
    }

    /**
     * Static fair semaphore with one permit that serialises service starts coming from
     * setServiceMode and from the tick.
     */
    private static final Semaphore semaphoreServiceCreate = new Semaphore(1, true);
    private void startBleService() {
        // If the service cannot be created, mode and timer are left exactly as they are.
        if (!ServiceNeuroSdk.isServiceCanBeCreated(mContext)) return;

        try {
            semaphoreServiceCreate.acquire();

            // Stops and drops the local timer, so service mode is never paired with a running
            // local timer on this path.
            isServiceMode = true;
            if (bleTimer != null) {
                bleTimer.stopTimer();
                bleTimer = null;
            }

            // Clears the stop-all request that setServiceMode raises when it stops a running
            // service.
            ServiceNeuroSdk.setNeedStopAll(false);

            Intent intent = new Intent(mContext, ServiceNeuroSdk.class);
            intent.setPackage(getInstance().packageName);
            // Uses a foreground start only on API 26+ and only when foreground mode was requested.
            // Otherwise it falls back to startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isServiceForeground)
                mContext.startForegroundService(intent);
            else
                mContext.startService(intent);

            // The permit is released on both the success and the exception path, since there is no
            // finally block.
            semaphoreServiceCreate.release();
        } catch (Exception ex) {
            semaphoreServiceCreate.release();
            ex.printStackTrace();

            // Any failure to start the service falls back to the local timer, so ticks keep
            // running.
            runThreadInNotServiceMode();
        }
    }

    /**
     * Replaces any existing local timer with a new one, so at most one local timer is ticking from
     * here.
     */
    private void runThreadInNotServiceMode() {
        isServiceMode = false;
        if (bleTimer != null) {
            bleTimer.stopTimer();
            bleTimer = null;
        }
        bleTimer = new NeuroBLETimer(mContext);
        bleTimer.startTimer();
        bleTimer.setOnTimerListener(onNeuroBLETimer, 100);
    }

    public boolean isInServiceMode() {
        return isServiceMode;
    }

    /**
     * Foreground mode and the service listener are updated only when a service is requested.
     * Turning service mode off leaves them as they were.
     */
    public void setServiceMode(boolean isServiceNeed, boolean isForeground, ServiceNeuroSdk.ServiceListener serviceListener) {
        needServiceMode = isServiceNeed;
        if (isServiceNeed) {
            isServiceForeground = isForeground;
            ServiceNeuroSdk.setServiceListener(serviceListener);
            ServiceNeuroSdk.setForegroundMode(isForeground);
        }

        boolean isNeedServiceRestart = false;
        // A running service is told to stop everything and is not started again here. A new start
        // is left to taskAutoServiceCheckTimeout, which acts while needServiceMode is set and
        // serviceStatus is 0, on the ticks of the local timer that runs meanwhile.
        if (isServiceMode && ServiceNeuroSdk.serviceStatus != 0) {
            isNeedServiceRestart = true;
            ServiceNeuroSdk.setNeedStopAll(true);
        }
        // Set before the branches. runThreadInNotServiceMode resets it to false, and
        // startBleService may return early and leave it true while the old local timer keeps
        // running.
        isServiceMode = isServiceNeed;
        if (!isServiceNeed) {
            runThreadInNotServiceMode();
            return;
        }

        if (!isNeedServiceRestart) {
            // No running service, so one is started now. If that start throws, startBleService
            // falls back to the local timer.
            startBleService();
        } else {
            runThreadInNotServiceMode();
        }
    }
    public void setServiceMode(boolean isServiceNeed, boolean isForeground) {
        // Keeps whatever service listener is currently registered.
        setServiceMode(isServiceNeed, isForeground, ServiceNeuroSdk.getServiceListener());
    }


    /**
     * Does nothing before initClient or when the mode is unchanged. A null Boolean throws
     * NullPointerException when it is unboxed for the comparison.
     */
    public void setDemoMode(Boolean isDemo) {
        if (mContext == null) return;
        if (isDemoMode == isDemo) return;

        // Drops a live connection through the client that holds it, before the mode switch changes
        // how disconnectBle behaves.
        if (connectState() == NeuroBLEState.Connected) disconnectBle();

        isDemoMode = isDemo;
        checkBLESupport();

        nBLESearch.init(mContext, isDemoMode);
        selectedClient = null;
        // Only the demo client and NBLEApp are re-initialised. The neurotracker and neyrox clients
        // keep the state from their last initClient.
        connSelectedClient = demoClient;

        demoClient.initClient(mContext, isDebugBLE, isDemoMode);
        NBLEApp.getInstance().initContext(mContext, isDemoMode);
        NBLEApp.getInstance().setDemoMode(isDemoMode);

    }

    @Override
    public void setLogEnabled(boolean enable) {
        // Fans the logging switch out to the app log and to each of the three device clients.
        LogApp.setLogEnabled(enable);
        demoClient.setLogEnabled(enable);
        neurotrackerClient.setLogEnabled(enable);
        neyroxClient.setLogEnabled(enable);
    }

    public boolean sendLogAsZip(Activity activity) {
        // Returns false and sends nothing when the logs cannot be packed into a zip.
        if (!LogApp.getInstance().packLogsAsZip()) return false;
        FileUtils.sendFileZip(activity, LogApp.getInstance().getFilenameZip());
        return true;
    }

    public void setStateListener(NeuroBLEAppStateListener neuroBLEAppStateListener) {
        // Stores the listener and pushes it to the same five holders that initClient sets.
        stateListener = neuroBLEAppStateListener;
        demoClient.setStateListeners(stateListener);
        neurotrackerClient.setStateListeners(stateListener);
        neyroxClient.setStateListeners(stateListener);
        EcgStorage.getInstance().setStateListener(stateListener);
        NBLEApp.getInstance().setStateListener(stateListener);
    }

    /**
     * Compares feature names case-insensitively and stops at the first match. Demo mode forces
     * support to true whatever the hardware reports.
     */
    public void checkBLESupport() {
        isBLESupported = false;
        FeatureInfo[] features = mContext.getPackageManager().getSystemAvailableFeatures();
        for (int i = 0; i < features.length; i++) {
            String s = features[i].name;
            if (s!=null) {
                s = s.toLowerCase();
                if (s.equals(PackageManager.FEATURE_BLUETOOTH_LE.toLowerCase())) {
                    isBLESupported = true;
                    break;
                }
            }
        }
        if (isDemoMode) isBLESupported = true;
    }

    public static boolean isBLESupported() {
        return isBLESupported;
    }

    @Override
    public NeuroBLECapabilities getCapabilities() {
        // Without a selected client, the default capabilities object is returned.
        if (selectedClient == null) return  neuroBLECapabilities;
        return selectedClient.getCapabilities();
    }

    public void setCurrentDataOnlineListener(CurrentDataOnlineListener currentDataOnlineListener) {
        // Passes the online data listener to NBLEApp, PrivateProtocolOnline and the demo and
        // neyrox clients. The neurotracker client is not called here.
        NBLEApp.getInstance().setCurrentDataOnlineListener(currentDataOnlineListener);
        PrivateProtocolOnline.setCurrentDataOnlineListener(currentDataOnlineListener);
        demoClient.setCurrentDataOnlineListener(currentDataOnlineListener);
        neyroxClient.setCurrentDataOnlineListener(currentDataOnlineListener);
    }

    public NeuroUserSettings getUserSettingsInDevice() { return neuroUserSettings; }
    /**
     * Holds the MAC string that connectBle stored, including for an attempt that failed.
     */
    public String getDeviceNum() { return neuroUserSettings.sDeviceNum; }

    /**
     * Set while the caller wants scanning. Together with autoConnection, the tick uses it to
     * decide whether a stopped scan is restarted.
     */
    private boolean isSearchEnabled = false;

    private boolean autoConnection = false;
    private String autoConnectionDeviceMAC = "";

    public boolean isAutoConnection() {
        return autoConnection;
    }

    public void setAutoConnection(boolean auto) {
        // Zeroing the last search time lets the first auto-search fire on the next tick. It comes
        // first, so a tick that already sees the flag sends that search only once.
        if (auto) autoSearchLastTimeS = 0;
        autoConnection = auto;
        saveAutoConnection();
    }

    /**
     * Writes both the flag and the MAC every time. apply() commits to disk asynchronously.
     */
    private void saveAutoConnection() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BLE_AUTO_CONNECTION, autoConnection);
        editor.putString(BLE_AUTO_MAC, autoConnectionDeviceMAC);
        editor.apply();
    }

    /**
     * Missing keys give false and an empty MAC. On an exception the fields keep their previous
     * values.
     */
    public void updateAutoConnection() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    PREFERENCES, Context.MODE_PRIVATE);
            autoConnection = prefs.getBoolean(BLE_AUTO_CONNECTION, false);
            autoConnectionDeviceMAC = prefs.getString(BLE_AUTO_MAC, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getAutoConnectionDeviceMAC() {
        return autoConnectionDeviceMAC;
    }

    /**
     * Persisted immediately, together with the current auto-connection flag.
     */
    public void setAutoConnectionDeviceMAC(String autoConnectionDeviceMAC) {
        this.autoConnectionDeviceMAC = autoConnectionDeviceMAC;
        saveAutoConnection();
    }


    @Override
    public void startScanBle(NeuroBLEScanResponse scanResponse, int timeoutSec) {
        // The flag is set after the scan starts, so from then on the tick keeps the scan alive.
        nBLESearch.startScanBle(scanResponse, timeoutSec);
        isSearchEnabled = true;
    }

    @Override
    public void stopScanBle() {
        // The flag is cleared before stopping, so a tick running in between does not restart the
        // scan, unless auto connection is on.
        isSearchEnabled = false;
        nBLESearch.stopScanBle();
    }

    private NeuroBLEConnectResponse connectResponse = null;

    private static final int CONNECT_TYPE_NONE = 0;
    private static final int CONNECT_TYPE_NEYROX = 1;
    private static final int CONNECT_TYPE_YC = 2;
    private static final int CONNECT_TYPE_NEURO = 3;
    /**
     * Which client is handling the current attempt. A real attempt starts as NEYROX and flips
     * between NEYROX and NEURO in onConnecting when the device's answer names the other client.
     */
    private int connectType = CONNECT_TYPE_NONE;
    private String connMac = "";
    private int conAddressType = 0;
    /**
     * Local state used only while selectedClient is null. connectState then reports Connecting for
     * that value and Disconnect for anything else.
     */
    private int connState = 1;
    /**
     * These flags tell selfResponse which handler the next answer from a client goes to:
     * onConnecting, onDisconnecting or notifyConnectionComplete.
     */
    private boolean isConnecting = false;
    private boolean isDisconnecting = false;

    private void notifyListeners(int code) {
        // Passes the raw code on unchanged and does nothing without a listener.
        if (stateListener != null) stateListener.onDeviceStateChange(code);
    }

    private void onConnecting(int resp) {
        // Code 1 is a failed attempt: the connection state is reset and the caller gets 1.
        // connectBle also calls this directly with 1 when the MAC is unknown.
        if (resp == 1) {
            connectType = CONNECT_TYPE_NONE;
            connState = 1;
            isConnecting = false;

            if (connectResponse != null) connectResponse.onConnectResponse(1);
            return;
        }

        if (resp == NeuroCode.Code_DeviceNeurotracker) {
            selectedClient = neurotrackerClient;
            connSelectedClient = selectedClient;
            // Neyrox was tried first but the device answered as a neurotracker. Neyrox is
            // cancelled without dropping the link and the same MAC is connected through the
            // neurotracker client. When that answer reaches here with isConnecting set,
            // connectType is already NEURO, so the else branch runs and completion is reported.
            if (connectType == CONNECT_TYPE_NEYROX) {
                connectType = CONNECT_TYPE_NEURO;
                neyroxClient.cancelConnectionWithoutDisconnect(new NeuroBLEConnectResponse() {
                    @Override
                    public void onConnectResponse(int response) {
                        isConnecting = true;
                        neurotrackerClient.connectBle(connMac, selfResponse);
                    }
                });
                return;
            } else {
                connectType = CONNECT_TYPE_NEURO;
            }
        } else if (resp == NeuroCode.Code_DeviceNeyrox) {
            selectedClient = neyroxClient;
            connSelectedClient = neyroxClient;
            // Mirror case: neurotracker is cancelled and the MAC is reconnected through neyrox.
            // Completion is reported once, when the neyrox client answers that the band is ready.
            if (connectType == CONNECT_TYPE_NEURO) {
                connectType = CONNECT_TYPE_NEYROX;
                neurotrackerClient.cancelConnectionWithoutDisconnect(new NeuroBLEConnectResponse() {
                    @Override
                    public void onConnectResponse(int response) {
                        isConnecting = true;
                        neyroxClient.connectBle(connMac, selfResponse);
                        // The neyrox service setup runs right after the reconnect is requested, on
                        // the same path as the direct case below.
                        neyroxClient.onConnectedInitService();
                    }
                });
            } else {
                connectType = CONNECT_TYPE_NEYROX;
                neyroxClient.onConnectedInitService();
            }
            return;
        } else {
            // Any other code counts as failure. isConnecting is not cleared here; when called
            // through selfResponse, it is cleared right after this returns.
            connectType = CONNECT_TYPE_NONE;
            connState = 1;
            if (connectResponse != null) connectResponse.onConnectResponse(1);
            return;
        }

        // Reached only on the neurotracker path without a client switch, for example when the
        // neurotracker answers after the cancel-and-reconnect above.
        notifyConnectionComplete(0);
    }

    private void onDisconnecting(int resp) {
        // No client means nothing is connected through this class, so the answer is dropped.
        if (selectedClient == null) return;
        selectedClient.onDisconnected();
        // Read while selectedClient is still set, so this is the client's own state. If it reports
        // Disconnect, the caller receives 0 instead of the client's code.
        connState = connectState();
        if (connState == NeuroBLEState.Disconnect) resp = 0;
        if (connectResponse != null) connectResponse.onConnectResponse(resp);
        selectedClient = null;
        // Listeners get code 3 after the selection is cleared.
        notifyListeners(3);
    }

    private void notifyConnectionComplete(int response) {
        // The caller receives the client's raw response before the state is worked out.
        if (connectResponse != null) connectResponse.onConnectResponse(response);

        if (selectedClient == null) {
            connState = NeuroBLEState.Disconnect;
        } else {
            // Connected needs a selected client, isDeviceSelected and an actual link reported by
            // NBLEDeviceAccess. Example: the client says Connected and has a device item, but
            // NBLEDeviceAccess reports no link, so the state becomes Disconnect. The client's
            // onDisconnected then runs, the selection is cleared, and listeners get Disconnect.
            if (isDeviceSelected()) {
                if (!NBLEDeviceAccess.getInstance().isDeviceActualConnected())
                    connState = NeuroBLEState.Disconnect;
                else
                    connState = NeuroBLEState.Connected;
            } else {
                connState = NeuroBLEState.Disconnect;
            }
        }

        if (connState == NeuroBLEState.Disconnect && selectedClient != null) {
            selectedClient.onDisconnected();
            selectedClient = null;
        }

        // Listeners get the state value itself as their code.
        notifyListeners(connState);
    }

    /**
     * One callback shared by the neyrox and neurotracker clients for every connect and disconnect
     * answer, so routing depends only on the flags set before each request.
     */
    private NeuroBLEConnectResponse selfResponse = new NeuroBLEConnectResponse() {
        @Override
        public void onConnectResponse(int response) {
            // A response of 4 aborts. Both flags are cleared, and the selection is restored from
            // connSelectedClient so disconnectBle reaches the client that holds the link.
            if (response == 4) {
                isConnecting = false;
                isDisconnecting = false;

                if (selectedClient == null) selectedClient = connSelectedClient;
                disconnectBle();

                isTryingToConnect = false;

                return;
            }

            // isConnecting is checked before isDisconnecting. Each flag is cleared only after its
            // handler returns, so the handler can still set it again.
            if (isConnecting) {
                onConnecting(response);
                isConnecting = false;
            } else if (isDisconnecting) {
                onDisconnecting(response);
                isDisconnecting = false;
            } else {
                notifyConnectionComplete(response);
            }
        }
    };


    /**
     * Start time and flag for the connection timeout checked in taskAutoConnection.
     */
    private double timeConnectionStartSec = 0.0;
    private boolean isTryingToConnect = false;

    @Override
    public void connectBle(String mac, NeuroBLEConnectResponse response) {
        // Battery and skin state are reset before every attempt, so values from an earlier device
        // are not shown.
        cleanDeviceInfo();

        // Moving this timestamp to now delays the link-mismatch check in taskAutoConnection by
        // PARANOIC_DISCONNECT_TIMEOUT_S.
        paranoicCheckSendTimeSec = NeuroUtil.getCurrentTimeSec();

        neuroUserSettings.sDeviceNum = mac;
        if (isDemoMode) {
            selectedClient = demoClient;
            // Demo mode gives the caller's response straight to the demo client, without
            // selfResponse or the timeout.
            demoClient.connectBle(mac, response);
            stopScanBle();
        } else {
            // The real path starts with no selected client. connectState then reports the local
            // Connecting state until a client is selected in onConnecting.
            selectedClient = null;

            isConnecting = true;
            stopScanBle();

            // The MAC must be among the devices known to NBLESearch. An unknown MAC fails at once
            // with code 1.
            if (null != getInstance().getBluetoothDevice(mac)) {
                connectResponse = response;
                connMac = mac;
                connState = NeuroBLEState.Connecting;
                connectType = CONNECT_TYPE_NEYROX;
                connSelectedClient = neyroxClient;
                // A real connection always starts through the neyrox client. onConnecting may
                // switch it to the neurotracker client.
                neyroxClient.connectBle(connMac, selfResponse);
                isTryingToConnect = true;
                timeConnectionStartSec = NeuroUtil.getCurrentTimeSec();
            } else {
                connectResponse = response;
                onConnecting(1);
            }
        }
    }

    /**
     * Set only when a real device was found, so it holds the last attempted MAC, which is not
     * necessarily a connected one.
     */
    public String getLastConnectedDeviceAddress() { return connMac; }
    public int getLastConnectedDeviceAddressType() { return conAddressType; }

    @Override
    public void disconnectBle() {
        isTryingToConnect = false;
        cleanDeviceInfo();
        if (isDemoMode) {
            demoClient.disconnectBle();
            connState = NeuroBLEState.Disconnect;
            selectedClient = null;
        }
        else {
            // With a selected client, the answer is expected through selfResponse and goes to
            // onDisconnecting. Without one, no answer is expected, so every flag is reset and
            // scanning is stopped here.
            isDisconnecting = true;
            if (selectedClient != null) {
                connState = NeuroBLEState.Disconnect;
                selectedClient.disconnectBle();
            } else {
                connState = NeuroBLEState.Disconnect;
                if (null != selectedClient) selectedClient.disconnectBle();
                isTryingToConnect = false;
                isConnecting = false;
                isDisconnecting = false;
                NBLESearch.getInstance().stopScanBle();
            }
        }
    }

    @Override
    public void onDisconnected() {
        connState = NeuroBLEState.Disconnect;
    }

    private void cleanDeviceInfo() {
        // Goes through the singleton, which returns the same deviceInfo field this class holds.
        NeuroDeviceInfo devInfo = NBLEClient.getInstance().getDeviceInfo();
        devInfo.setDeviceBatteryState(0);
        devInfo.setSkinState(0);
    }


    @Override
    public int connectState() {
        // Example: during a neyrox attempt selectedClient is null and connState is Connecting, so
        // Connecting is returned. After a local reset, Disconnect is returned.
        if (selectedClient != null) return selectedClient.connectState();
        return connState == NeuroBLEState.Connecting ? NeuroBLEState.Connecting : NeuroBLEState.Disconnect;
    }

    @Override
    public boolean isScanning() {
        return nBLESearch.isScanning();
    }

    public boolean isDeviceConnecting() {
        return isConnecting;
    }

    public boolean isDeviceSelected() {
        // DFU mode counts as selected whether or not a client is connected.
        if (selectedClient == null) return OTAFileManager.getInstance().isDfuModeEnabled();
        return (connectState() == NeuroBLEState.Connected
                        && selectedClient.getSelectedDeviceItem() != null)
                || OTAFileManager.getInstance().isDfuModeEnabled();
    }

    @Override
    public boolean isDataHistoryEnabled() {
        if (selectedClient == null) return false;
        return selectedClient.isDataHistoryEnabled();
    }

    @Override
    public void getDataHistory(NeuroBLEDataResponse response) {
        // Like the other request methods below, it answers with code 1 and null data when no
        // client is selected, so callers always get a response.
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.getDataHistory(response);
    }

    @Override
    public void getSavedHistory()  {
        if (selectedClient == null) return;
        selectedClient.getSavedHistory();
    }

    @Override
    public void deleteHistory() {
        if (selectedClient == null) return;
        selectedClient.deleteHistory();
    }

    @Override
    public BLEDeviceItem getSelectedDeviceItem() {
        if (selectedClient != null) return selectedClient.getSelectedDeviceItem();
        return null;
    }

    public BluetoothDevice getBluetoothDevice(String sMac) {
        return nBLESearch.getBluetoothDevice(sMac);
    }

    public void setFolderFileFware(String folder) {
        neurotrackerClient.setFolderFileFware(folder);
        demoClient.setFolderFileFware(folder);
    }

    /**
     * Установка папки с прошивками пользователем
     * @param folder - путь к папке
     */
    public void setFwareSource(String folder) {
        // Uses folder format 2 as the default for the one-argument form.
        OTAFileManager.getInstance().setFwareFolder(folder, 2);
    }

    /**
     * Установка папки с прошивками пользователем
     * @param folder - путь к папке
     * @param folderFormat - формат папки
     */
    public void setFwareSource(String folder, int folderFormat) {
        OTAFileManager.getInstance().setFwareFolder(folder, folderFormat);
    }

    public boolean isUpdatingFwareFolder() {
        return OTAFileManager.getInstance().isUpdatingFwareFolder();
    }

    /**
     * Синхронизация папки с прошивками
     */
    public void updateFwareFolder() {
        OTAFileManager.getInstance().updateFwareFolder();
    }

    /**
     * Получение всех версий прошивок (они могут не подходить для текущего устройства)
     * @return список версий прошивок
     */
    public ArrayList<FwareVersion> getFwareVersionListAll() {
        return OTAFileManager.getInstance().getFwareVersionList();
    }
    public ArrayList<FwareVersion> getFwareVersionList() {
        // Uses the device id from the current deviceInfo, so results depend on what the connected
        // device reported.
        return OTAFileManager.getInstance().getFwareVersionList(deviceInfo.getDeviceId());
    }
    /**
     * Получение списка версий прошивок для устройства с указанным Id
     * @param devId - Id устройства для котого получается список версий прошивок
     * @return список версий прошивок
     */
    public ArrayList<FwareVersion> getFwareVersionList(int devId) {
        return OTAFileManager.getInstance().getFwareVersionList(devId);
    }

    /**
     * Получение настроек прошивки
     * @return настройки прошивки
     */
    public FwareSettings getFwareSettings() {
        return FwareSettings.getInstance();
    }

    /**
     * Обновление прошивки с известной версией
     * @param version - версия прошивки
     */
    public void startFwareVersion(String version) {
        // Targets the device id from the current deviceInfo.
        OTAFileManager.getInstance().startFwareVersion(version, deviceInfo.getDeviceId());
    }

    public void startFwareVersion(String version, int deviceId) {
        OTAFileManager.getInstance().startFwareVersion(version, deviceId);
    }

    private void mySendBroadcast(String sMessage) {
        // Limits the broadcast to this app's package.
        Intent intent = new Intent(sMessage);
        intent.setPackage(getInstance().packageName);
        mContext.sendBroadcast(intent);
    }

    /**
     * Pauses the mismatch check and the auto-search, but not the connection timeout.
     */
    private boolean isSkipAutoConnection = false;
    public void skipAutoConnection(boolean isSkip) {
        isSkipAutoConnection = isSkip;
        // Restarts the auto-search interval, so the next search waits a full AUTO_SEARCH_TIMEOUT_S
        // from now.
        autoSearchLastTimeS = NeuroUtil.getCurrentTimeSec();
    }

    private double paranoicCheckSendTimeSec = 0;

    /**
     * Intervals in seconds, compared with NeuroUtil.getCurrentTimeSec.
     */
    private static final double AUTO_SEARCH_TIMEOUT_S = 10.0;
    private static final double PARANOIC_DISCONNECT_TIMEOUT_S = 15.0;
    private static final double CONNECTION_PROC_TIMEOUT_S = 40.0;
    private static final double AUTO_SERVICE_CHECK_TIMEOUT_S = 20.0;

    private void taskAutoConnection() {
        // Runs on every tick with one time reading. Math.abs means a clock that jumps backwards
        // also counts as elapsed time.
        double curTime = NeuroUtil.getCurrentTimeSec();
// проверка внутренней ошибки
        if (!isConnecting
                && !OTAFileManager.getInstance().isDfuModeEnabled()
                && !isSkipAutoConnection
                && connectState() != NeuroBLEState.Connected
                && NBLEDeviceAccess.getInstance().isDeviceActualConnected()
                && Math.abs(curTime - paranoicCheckSendTimeSec) > PARANOIC_DISCONNECT_TIMEOUT_S
            ) {
            // The SDK thinks it is not connected, but NBLEDeviceAccess reports a link, so it
            // disconnects through connSelectedClient. Example: connectBle at t=100 sets the check
            // time to 100; if the mismatch is still there at t=116, it disconnects and sets the
            // check time to 116, and the next check can run after t=131.
            if (selectedClient == null) NeyroxLog.log("Inner ERROR: is disconnected, but really has connection. selected is null");
            selectedClient = connSelectedClient;
            disconnectBle();
            paranoicCheckSendTimeSec = curTime;
        }
// начинаем поиск если не подключены и не ведется поиск
        if (autoConnection
                && !OTAFileManager.getInstance().isDfuModeEnabled()
                && !isSkipAutoConnection
                && !nBLESearch.isScanning()
                && connectState() != NeuroBLEState.Connected
                && !isConnecting
                && Math.abs(curTime - autoSearchLastTimeS) > AUTO_SEARCH_TIMEOUT_S
            ) {
            // Asks the app, through the broadcast, to search. Example: after
            // setAutoConnection(true) the last time is 0, so the first qualifying tick sends it;
            // later ones follow more than 10 s apart. The mismatch check is also pushed back.
            mySendBroadcast(MESSAGE_AUTO_SEARCH);
            autoSearchLastTimeS = curTime;
            paranoicCheckSendTimeSec = NeuroUtil.getCurrentTimeSec();
        }

// тайм аут попытки соединения
        if (isTryingToConnect) {
            // Once connected, the flag is cleared, so a later drop does not trigger this timeout.
            if (connectState() != NeuroBLEState.Connected) {
                // Example: an attempt started at t=200 and still not connected at t=240 is ended
                // by disconnectBle through connSelectedClient.
                if (Math.abs(curTime - timeConnectionStartSec) >= CONNECTION_PROC_TIMEOUT_S) {
                    isTryingToConnect = false;
                    if (selectedClient == null) selectedClient = connSelectedClient;
                    disconnectBle();
                }
            } else isTryingToConnect = false;
        }
    }

    private void taskAutoServiceCheckTimeout() {
        // Retries the service start while service mode is wanted and the service reports status 0.
        // Before the first try the check time is 0, so the first qualifying tick starts it once
        // the clock reading exceeds 20.
        if (needServiceMode && ServiceNeuroSdk.serviceStatus == 0) {
            double curTime = NeuroUtil.getCurrentTimeSec();
            if (Math.abs(curTime - autoServiceCheckTimeS) > AUTO_SERVICE_CHECK_TIMEOUT_S) {
                autoServiceCheckTimeS = curTime;
                startBleService();
            }
        }
    }

    private double autoSearchLastTimeS = 0;
    private double autoServiceCheckTimeS = 0;

    /**
     * Tick order: keep the scan alive if the user's search or auto connection wants it, run the
     * auto-connection checks, then the service check. The selected client gets its own tick only
     * while connected.
     */
    private OnNeuroBLETimer onNeuroBLETimer = new OnNeuroBLETimer() {
        @Override
        public void onTimerAction() {
            nBLESearch.checkScanningAndRestartIfNeed(isSearchEnabled || autoConnection);
            taskAutoConnection();
            taskAutoServiceCheckTimeout();
            if (connectState() == NeuroBLEState.Connected && selectedClient != null)
                selectedClient.onTimerAction();
        }
    };

    @Override
    public void onTimerAction() { }

    /**
     * Shared device info. The firmware calls without an explicit id read the device id from it.
     */
    private NeuroDeviceInfo deviceInfo = new NeuroDeviceInfo();
    public NeuroDeviceInfo getDeviceInfo() { return deviceInfo; }

    @Override
    public void setMeasureSettings() {
        if (selectedClient == null) return;
        selectedClient.setMeasureSettings();
    }

    @Override
    public void getRealParameterValue(int parameter, NeuroBLEDataResponse dataResponse) {
        if (selectedClient == null) {
            if (dataResponse != null) dataResponse.onDataResponse(1, null);
            return;
        }
        selectedClient.getRealParameterValue(parameter, dataResponse);
    }

    @Override
    public void setMeasureInterval(int parameter, int interval, NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.setMeasureInterval(parameter, interval, response);
    }

    @Override
    public void getMeasureInterval(int parameter, NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.getMeasureInterval(parameter, response);
    }

    @Override
    public void paramMeasureStart(int parameter, NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.paramMeasureStart(parameter, response);
    }

    @Override
    public void getSelfInspection(NeuroBLEDataResponse dataResponse) {
        if (selectedClient != null) selectedClient.getSelfInspection(dataResponse);
        else if (dataResponse != null) dataResponse.onDataResponse(1, null);
    }

    @Override
    public void settingLanguage(int code, NeuroBLEDataResponse dataResponse) {
        if (selectedClient != null) selectedClient.settingLanguage(code, dataResponse);
        else if (dataResponse != null) dataResponse.onDataResponse(1, null);
        // The language is stored locally even when no client is selected and the device call was
        // answered with code 1.
        NeuroDeviceSettings.getInstance().setLanguage(code);
    }

    @Override
    public void settingUserInfo(int height, int weight, int sex, int age, NeuroBLEDataResponse response) {
        // The settings are stored only when a client is selected. Height and weight become
        // strings, sex 0 maps to male and any other value to female, and age is not stored.
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        neuroUserSettings.sHeight = "" + height;
        neuroUserSettings.sWeight = "" + weight;
        neuroUserSettings.sSex = (sex == 0) ? NeuroUserSettings.USER_SEX_MALE: NeuroUserSettings.USER_SEX_FEMALE;

        selectedClient.settingUserInfo(height, weight, sex, age, response);
    }

    @Override
    public void settingHandWear(boolean isLeftWearOfHand) {
        if (selectedClient == null) return;
        selectedClient.settingHandWear(isLeftWearOfHand);
    }

    @Override
    public void sendMessageToDevice(int category, String title, String message, NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.sendMessageToDevice(category, title, message, response);
    }

    @Override
    public void sendTodayWeather(String lowTemp, String highTemp, String curTemp, int weather, NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.sendTodayWeather(lowTemp, highTemp, curTemp, weather, response);
    }

    @Override
    public void sendTomorrowWeather(String lowTemp, String highTemp, String curTemp, int weather, NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.sendTomorrowWeather(lowTemp, highTemp, curTemp, weather, response);
    }

    @Override
    public void sendBPMCalibration(int systolic, int diastolic, NeuroBLEDataResponse dataResponse) {
        if (selectedClient == null) {
            if (dataResponse != null) dataResponse.onDataResponse(1, null);
            return;
        }
        selectedClient.sendBPMCalibration(systolic, diastolic, dataResponse);
    }

    @Override
    public void sendBloodSugarCalibration(float sugarVal, int digitVal, NeuroBLEDataResponse dataResponse) {
        if (selectedClient == null) {
            if (dataResponse != null) dataResponse.onDataResponse(1, null);
            return;
        }
        selectedClient.sendBloodSugarCalibration(sugarVal, digitVal, dataResponse);
    }

    @Override
    public void setEcgDataTimeLongMin(int timeLongInMin) {
        if (selectedClient == null) return;
        selectedClient.setEcgDataTimeLongMin(timeLongInMin);
    }

    @Override
    public void setPPGDataTimeLongMin(int timeLongInMin) {
        if (selectedClient == null) return;
        selectedClient.setPPGDataTimeLongMin(timeLongInMin);
    }

    @Override
    public void setAccDataTimeLongMin(int timeLongInMin) {
        if (selectedClient == null) return;
        selectedClient.setAccDataTimeLongMin(timeLongInMin);
    }

    @Override
    public void setEdaDataTimeLongMin(int timeLongInMin) {
        if (selectedClient == null) return;
        selectedClient.setEdaDataTimeLongMin(timeLongInMin);
    }

    @Override
    public void setEcgDataFreq(int freqVal) {
        if (selectedClient == null) return;
        selectedClient.setEcgDataFreq(freqVal);
    }

    @Override
    public void setEdaDataSettings(int freqZ2) {
        if (selectedClient == null) return;
        selectedClient.setEdaDataSettings(freqZ2);
    }

    @Override
    public int getEcgDataOnlineFreq() {
        // Returns 250 when no client is selected.
        if (selectedClient == null) return 250;
        return selectedClient.getEcgDataOnlineFreq();
    }

    /**
     * Возвращает частоту рассчитанной частоты приема данных при сохранении,
     * чтобы определить время полученного сигнала
     * @return частота данных
     */
    @Override
    public int getEcgDataLoadFreq() {
        // Comes from storage, not from the selected client, so it is answered even without a
        // device.
        return EcgStorage.getInstance().getEcgDataLoadFreq();
    }

    @Override
    public void ecgMeasureStart(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        // EcgStorage is prepared for loading before the device is asked to start the ECG
        // measurement.
        EcgStorage.getInstance().initLoad();
        selectedClient.ecgMeasureStart(response);
    }

    @Override
    public void ecgMeasureStop(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.ecgMeasureStop(response);
    }

    /**
     * PPG (photoplethysmogram) - фотоплетизмограмма
     */
    @Override
    public void ppgMeasureStart(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.ppgMeasureStart(response);
    }

    @Override
    public void ppgMeasureStop(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.ppgMeasureStop(response);
    }

    /**
     * Акселерометр
     */
    @Override
    public void accMeasureStart(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.accMeasureStart(response);
    }

    @Override
    public void accMeasureStop(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.accMeasureStop(response);
    }

    /**
     * EDA
     */
    @Override
    public void edaMeasureStart(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.edaMeasureStart(response);
    }

    @Override
    public void edaMeasureStop(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.edaMeasureStop(response);
    }

    @Override
    public boolean isMeasureEnabled(int type) {
        if (selectedClient == null) return false;
        return selectedClient.isMeasureEnabled(type);
    }

    @Override
    public void techMeasureStopLoadData() {
        if (selectedClient == null) return;
        selectedClient.techMeasureStopLoadData();
    }

    @Override
    public void allMeasureStop(NeuroBLEDataResponse response) {
        if (selectedClient == null) {
            if (response != null) response.onDataResponse(1, null);
            return;
        }
        selectedClient.allMeasureStop(response);
    }

    public void setDataLoadSettings(int loadPackSize) {
        // Stored in EcgStorage and independent of the selected client.
        EcgStorage.getInstance().setDataLoadSettings(loadPackSize);
    }

    public int getDataLoadSettings() {
        return EcgStorage.getInstance().getDataLoadSettings();
    }

    /**
     * Static. Holds the stored-data type currently loading, or -1 for none.
     */
    private static int selectedDataLoadType = -1;

    /**
     * Количество записей в хранилище
     */
    public void dataLoadProbe(int dataLoadType, NeuroBLEDataResponse response) {
        if (dataLoadType == NeuroCode.LOAD_DATA_TYPE_ECG) {
            // Counts come from local storage. The response code is always 0, and an unknown type
            // reports 0 records.
            if (response != null) response.onDataResponse(0, EcgStorage.getInstance().getEcgRecordsCount());
        } else if (dataLoadType == NeuroCode.LOAD_DATA_TYPE_RR) {
            if (response != null) response.onDataResponse(0, EcgStorage.getInstance().getRRRecordsCount());
        } else {
            if (response != null) response.onDataResponse(0, 0);
        }
    }

    private NeuroBLEDataResponse dataLoadStartResponse = null;

    public void dataLoadStart(int dataLoadType, NeuroBLEDataResponse response) {
        dataLoadStartResponse = response;
        // Switching to another type stops the load that is running first. Starting the same type
        // again does not stop it.
        if (selectedDataLoadType != dataLoadType && selectedDataLoadType >= 0) dataLoadStop(null);
        // The caller is acknowledged with 0 before loading starts. The same response object is
        // then handed to EcgStorage for the load itself.
        if (response != null) response.onDataResponse(0, null);

        // An unknown type is acknowledged but starts nothing and leaves selectedDataLoadType as it
        // was, or -1 if a previous load was just stopped.
        if (dataLoadType == NeuroCode.LOAD_DATA_TYPE_ECG) {
            selectedDataLoadType = dataLoadType;
            NeyroxLog.log("ecgMeasureStartLoadData");
            EcgStorage.getInstance().ecgMeasureStartLoadData(dataLoadStartResponse);
        } else if (dataLoadType == NeuroCode.LOAD_DATA_TYPE_RR) {
            selectedDataLoadType = dataLoadType;
            NeyroxLog.log("ecgMeasureStartLoadData");
            EcgStorage.getInstance().rrStartLoadData(dataLoadStartResponse);
        }
    }

    public void dataLoadStop(NeuroBLEDataResponse response) {
        if (selectedDataLoadType == NeuroCode.LOAD_DATA_TYPE_ECG) {
            NeyroxLog.log("ecgMeasureStopLoadData");
            EcgStorage.getInstance().ecgMeasureStopLoadData();
        } else if (selectedDataLoadType == NeuroCode.LOAD_DATA_TYPE_RR) {
            NeyroxLog.log("rrStopLoadData");
            EcgStorage.getInstance().rrStopLoadData();
        }
        // Reset even when nothing was loading. The response is then always answered with 0.
        selectedDataLoadType = -1;
        if (response != null) response.onDataResponse(0, null);
    }

    public void dataLoadComplete(int dataLoadType, NeuroBLEDataResponse response) {
        // Acts on the given type, not the selected one, and does not reset selectedDataLoadType.
        if (dataLoadType == NeuroCode.LOAD_DATA_TYPE_ECG) {
            NeyroxLog.log("ecgMeasureLoadDataComplete");
            EcgStorage.getInstance().ecgMeasureLoadDataComplete();
        } else if (dataLoadType == NeuroCode.LOAD_DATA_TYPE_RR) {
            NeyroxLog.log("rrLoadDataComplete");
            EcgStorage.getInstance().rrLoadDataComplete();
        }
        if (response != null) response.onDataResponse(0, null);
    }

// SERVICE EVENTS

    public void updateServiceView(boolean isWorking) {
        if (isWorking) NeyroxLog.log("NeuroSDK: ServiceNeuroSdk works");
        else NeyroxLog.log("NeuroSDK: ServiceNeuroSdk is stopped");
    }

    class Receiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Only SERVICE_UPDATE_STATUS is acted on. SERVICE_UPDATE_MESSAGE is received but
            // ignored.
            if (intent.getAction().equals(ServiceNeuroSdk.SERVICE_UPDATE_STATUS)) {
                try {
                    updateServiceView(ServiceNeuroSdk.serviceStatus != 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private boolean isRegisteredServiceSdk = false;
    private Receiver receiverServiceSdk = new Receiver();
    public void registerServiceBroadcastInContext(Context context) {
        if (context == null) return;
        // Guarded by the flag, so repeated initClient calls register the receiver only once.
        if (isRegisteredServiceSdk) return;
        isRegisteredServiceSdk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same receiver instance is registered twice, once for each action, with the
            // RECEIVER_NOT_EXPORTED flag on this branch.
            context.registerReceiver(receiverServiceSdk, new IntentFilter(ServiceNeuroSdk.SERVICE_UPDATE_MESSAGE), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiverServiceSdk, new IntentFilter(ServiceNeuroSdk.SERVICE_UPDATE_STATUS), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiverServiceSdk, new IntentFilter(ServiceNeuroSdk.SERVICE_UPDATE_MESSAGE));
            context.registerReceiver(receiverServiceSdk, new IntentFilter(ServiceNeuroSdk.SERVICE_UPDATE_STATUS));
        }
    }
    public void unregisterServiceBroadcastInContext(Context context) {
        if (context == null) return;
        if (!isRegisteredServiceSdk) return;
        // A single unregisterReceiver call removes the receiver for both filters. The Context must
        // be the one it was registered with.
        context.unregisterReceiver(receiverServiceSdk);
        isRegisteredServiceSdk = false;
    }

}
