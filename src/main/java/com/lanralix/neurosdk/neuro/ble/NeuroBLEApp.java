/*
 * Drives the app side of a BLE device session: commands are queued, sent one at a time over a
 * private write/read pair, and each response is parsed and turned into state changes, listener
 * callbacks and follow-up commands. onTimerPeriodic pumps the queue and polls device status;
 * runCMD writes a request and records its code in mRequestLastCmd; the write callback moves that
 * code to mResponseLastCmd and starts a read; the read callback dispatches on that code. A busy
 * flag keeps one exchange in flight. Firmware-update and record-download work goes to
 * NeuroBLEAppFware and NeuroBLEAppTech, and mode state lives in static protocol classes.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.ble.NBLEAppInterface;
import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.ble.NBLEDeviceGatt;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroAppMode;
import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.def.NeuroSettings;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.neuro.protocol.CurrentMode;
import com.lanralix.neurosdk.neuro.protocol.Pattern;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocolOnline;
import com.lanralix.neurosdk.neuro.protocol.Transform;

import java.util.HashMap;

/**
 * Every other call into this class must follow initContext, which creates the command queue,
 * device handle and message receiver that the queueing and notify methods dereference.
 */
public class NeuroBLEApp implements NBLEAppInterface {

    /**
     * Guards the one-time part of initContext; reset clears it so the next initContext builds a
     * fresh queue, device handle and receiver.
     */
    private boolean initialized = false;

    public void reset(){
        initialized = false;
    }

    /**
     * Each call rebinds the context, the demo flag and the back-references of the firmware, tech
     * and notify helpers, but the queue, device singleton and receiver are created only on the
     * first call after construction or reset. The receiver is given isDemoMode as a boolean value
     * at that moment, so a later setDemoMode does not change what the receiver was built with.
     */
    @Override
    public void initContext(Context mContext, boolean isDemo) {
        context = mContext;
        this.isDemoMode = isDemo;
        neuroBleAppFware.initContext(context, isDemo);
        neuroBleAppTech.initContext(context, isDemo);
        neuroBleAppFware.setNeuroBLEApp(this);
        neuroBleAppTech.setNeuroBLEApp(this);
        NeuroNotifyData.setNeuroBLEApp(this);
        if (initialized)
            return;

        neuroBleAppCMDQueue = new NeuroBLEAppCMDQueue();
        bleData = NeuroBLEDevice.getInstance();
        setBLEReceiver();
        initialized = true;
    }

    /**
     * Device singleton used to start and stop the notify service; null until initContext runs.
     */
    public NeuroBLEDevice bleData;
    private boolean isDemoMode;
    /**
     * While true, onTimerPeriodic skips the periodic status poll (command 12); onAppSpecial(16)
     * clears it once the version response has been handled.
     */
    private boolean isWaitingCmd = false;
    public void setIsWaitingCmd(boolean val){
        isWaitingCmd = val;
    }

    @Override
    public void setDemoMode(boolean isDemo){
        this.isDemoMode = isDemo;
    }

    /**
     * Created by setBLEReceiver; its callbacks carry write and read completions, state changes and
     * notify data into the handlers below.
     */
    private NeuroBLEAppMessageReceiver neuroBleAppMessageReceiver;

    /**
     * Registers the receiver with the stored context; before initContext the receiver is null and
     * nothing happens. onRemoveFromUse undoes it with the same context.
     */
    @Override
    public void onSetInUse(){

        if (neuroBleAppMessageReceiver != null)
            neuroBleAppMessageReceiver.registerInContext(context);
    }

    @Override
    public void onRemoveFromUse(){

        if (neuroBleAppMessageReceiver != null)
            neuroBleAppMessageReceiver.unregisterInContext(context);
    }

    private NeuroBLEAppStateListener stateListener = null;
    /**
     * Passes the same listener to the firmware and tech helpers so all three report through one
     * object; passing null detaches all of them.
     */
    @Override
    public void setStateListener(NeuroBLEAppStateListener listener) {
        stateListener = listener;
        neuroBleAppFware.setListeners(stateListener);
        neuroBleAppTech.setListeners(stateListener);
    }

    @Override
    public void setCurrentDataOnlineListener(CurrentDataOnlineListener listener){
        neuroBleAppTech.setCurrentDataOnlineListener(listener);
    }

    /**
     * Handed to NeuroNotifyData.parseNotifyDataRecordOnline with every notify packet; it may stay
     * null.
     */
    private NeuroBLEDataResponse responseEcgMeasureStart = null;

    public void setResponseEcgMeasureStart(NeuroBLEDataResponse response){
        this.responseEcgMeasureStart = response;
    }

    public void setResponseHistory(NeuroBLEDataResponse response){
        neuroBleAppTech.setResponseHistory(response);
    }

    /**
     * Number of onTimerPeriodic calls with a device selected between status polls.
     */
    private static final int TIMER_GET_MODE_EVENT_TICKS = 10;
    private int ticks_ble = 0;

    /**
     * Counts ticks while a device is selected and resets the count when none is. Once the count
     * reaches 10 and no command is awaited, a status poll (command 12) is queued if the device is
     * discovered and neither a firmware update nor a record download is running. Then, on every
     * tick, one queued command is run if the busy flag is clear, so the queue drains at most one
     * command per tick.
     */
    @Override
    public void onTimerPeriodic() {

        if (NBLEClient.getInstance().isDeviceSelected()) {
            ticks_ble++;
        } else {
            ticks_ble = 0;
        }
        // Example: ticks 1 to 9 do nothing here and tick 10 queues the poll and resets to 0. With
        // isWaitingCmd set the count keeps growing past 10, so the first tick after it clears
        // polls at once.
        if (ticks_ble >= TIMER_GET_MODE_EVENT_TICKS && !isWaitingCmd) {
            if (NBLEClient.getInstance().isDeviceSelected() && NBLEDeviceAccess.getInstance().isDeviceDiscovered) {
                if (!isFware() && !isTechRecord())
                    neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(12, PrivateProtocol.getRequestData(12)));
            }
            ticks_ble = 0;
        }


        if (NBLEClient.getInstance().isDeviceSelected() && NBLEDeviceAccess.getInstance().isDeviceDiscovered) {
            // getBusy also expires a flag held for five seconds, so a response that never arrives
            // does not stall the queue for good.
            if (!getBusy())
                runCMD(neuroBleAppCMDQueue.getFromQueue());
        }
    }

    /**
     * Code of the command whose write is pending (mRequestLastCmd) and whose read is pending
     * (mResponseLastCmd); 0 means none. runCMD sets the first, the write handler moves it to the
     * second, and the read handler clears it before acting on it.
     */
    public int
            mRequestLastCmd = 0,
            mResponseLastCmd = 0
            ;

    private int mLastError = 0;
    public int getLastError() {
        return mLastError;
    }

    /**
     * Firmware-update helper; its isFware state gates the status poll, the state-3 handling and
     * the OTA, next-step and error callbacks.
     */
    private final NeuroBLEAppFware neuroBleAppFware = new NeuroBLEAppFware();
    /**
     * Record-download helper; responses to commands 13, 14 and 15 feed it headers, records and the
     * end of a sequence.
     */
    private final NeuroBLEAppTech neuroBleAppTech = new NeuroBLEAppTech();
    public boolean isFware() {
        return neuroBleAppFware.isFware();
    }

    public void resetFware() {
        neuroBleAppFware.resetFware();
    }
    @Override
    public void initFware(){
        neuroBleAppFware.initFware();
    }
    public void setFolderFileFware(String file){
        neuroBleAppFware.setFolderFileFware(file);
    }

    @Override
    public void stepFware(){
        neuroBleAppFware.stepFware();
    }

    public boolean isTechRecord() {
        return neuroBleAppTech.isTechRecord();
    }

    @Override
    public void techStopSequence(boolean isError){
        neuroBleAppTech.techStopSequence(isError);
    }

    private Context context;
    /**
     * setPackage restricts the broadcast to the package named by NBLEClient, so only components of
     * that package receive it.
     */
    private void mySendBroadcast(String action){
        Intent i = new Intent(action);
        i.setPackage(NBLEClient.getInstance().packageName);
        context.sendBroadcast(i);
    }

    /**
     * Runs after a private read completes. Dispatches on mResponseLastCmd, clearing it first,
     * parses privateReadData (or a canned ProtocolDebugger response in demo mode for 12, 13, 14
     * and 16), and then reports to the listener, queues the next command of a sequence, or writes
     * the next request directly. Parse failures report onError(1) and direct writes that fail to
     * start report onError(2). Most branches end by clearing busy so the timer can run the next
     * queued command.
     */
    private void appHandleMessagesReadPrivateData() {

        byte [] data = NeuroBLEDevice.getInstance().privateReadData;

        // Response to command 8, which prepares a start. If a calibration save is pending, the
        // save continues with command 9 instead of a mode start; otherwise the follow-up comes
        // from NeuroAppMode: 1 starts the notify service and sends 17, 2 sends 10, 3 sends the
        // first pattern packet 20.
        if (mResponseLastCmd == 8) {
            mResponseLastCmd = 0;
            if (!PrivateProtocol.parseResponseData(data)) {
                if (stateListener != null)
                    stateListener.onError(1);

                setBusy(false);
            } else {
                // The notify command is reset to none here, so when the queued 9 is answered its
                // handler skips the save check and stores the calibration settings instead of
                // queueing 8 again.
                if (PrivateProtocol.cmd_notify_cmd == PrivateProtocol.CMD_NOTIFY_MODE_SAVE) {
                    setBusy(false);
                    PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_NONE;
                    neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(9));
                    return;
                }

                switch (NeuroAppMode.getMode()) {
                    case 0:
                        Log.println(Log.INFO, "BLE APP", "run  NeuroAppMode.APP_MODE_NONE");
                        setBusy(false);
                        break;

                    case 1:
                        Log.println(Log.INFO, "BLE APP", "run APP_MODE_ONLINE ");
                        bleData.startNotifyService();
                        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
                        setBusy(false);
                        break;

                    case 2:
                        Log.println(Log.INFO, "BLE APP", "run NeuroAppMode.APP_MODE_PROGRAM ");
                        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(10));
                        setBusy(false);
                        break;

                    case 3:
                        Log.println(Log.INFO, "BLE APP", "run NeuroAppMode.APP_MODE_PATTERN ");
                        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(20));
                        setBusy(false);
                        break;

                    default:
                        break;
                }
            }
        }

        else if (mResponseLastCmd == 20) {
            // Each accepted pattern packet advances position by packet_size. Example: size 1000
            // and packet_size 200 give five 20 commands; after the fifth, position is 1000, not
            // below size, so command 10 starts the mode.
            mResponseLastCmd = 0;

            if (PrivateProtocol.parseResponseData(data)) {
                PrivateProtocol.currentPattern.position += PrivateProtocol.currentPattern.packet_size;

                // keep sending pattern packets until the whole pattern is written
                if (PrivateProtocol.currentPattern.position < PrivateProtocol.currentPattern.size) {
                    Log.println(Log.INFO, "BLE APP", "-> CMD_TASK_RECORD ");
                    neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(20));
                    setBusy(false);
                } else {
                    Log.println(Log.INFO, "BLE APP", "-> CMD_MODE_START ");
                    neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(10));
                    setBusy(false);

                }

            } else {
                if (stateListener != null) {
                    stateListener.onError(1);
                }
                setBusy(false);
            }
        }

        else if (mResponseLastCmd == 10) {
            // Response to mode start (10). Start time and spent time are reset only when the mode
            // was not already marked active, so a repeated start keeps the running clock. Program
            // 10 also turns on ECG online notifications, and onModeStateChange(1) fires whether or
            // not the mode was already active.
            mResponseLastCmd = 0;
            if (PrivateProtocol.parseResponseData(data)) {
                Log.println(Log.INFO, "USER", "CMD_MODE_START");
                if (!CurrentMode.mode_is_active) {
                    CurrentMode.mode_is_active = true;
                    CurrentMode.mode_time_start_sec = NeuroUtil.getCurrentTimeSec();
                    CurrentMode.mode_time_spent_sec = 0;
                }

                if (CurrentMode.mode_program == 10) {
                    startNotifyEcgOnline();
                }

                if (stateListener != null) {
                    stateListener.onModeStateChange(1);
                }
            } else {
                // error
                if (stateListener != null) {
                    stateListener.onError(1);
                }
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 11) {
            // The stop response changes no mode state; the stop is applied when a later status
            // response (12) carries state 0 or 4 and modeGuiParseData calls setModeStateStop.
            Log.println(Log.INFO, "USER", "CMD_MODE_STOP");
            mResponseLastCmd = 0;
            if (!PrivateProtocol.parseResponseData(data)) {
                if (stateListener != null) {
                    stateListener.onError(1);
                }
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 12) {
            // Status poll response. On success the payload goes to modeGuiParseData and the
            // listener gets onModeStateChange(10), in addition to the one modeGuiParseData sends
            // for frames of 14 bytes or more. A failed parse only clears busy.
            mResponseLastCmd = 0;
            boolean ok;
            if (isDemoMode)
                ok = PrivateProtocol.parseResponseData(ProtocolDebugger.getResponse(12));
            else
                ok = PrivateProtocol.parseResponseData(data);
            if (ok) {
                modeGuiParseData(PrivateProtocol.getData());
                if (stateListener != null) {
                    stateListener.onModeStateChange(10);
                }
            }
            setBusy(false);
        }

        // fware
        else if (mResponseLastCmd == 13) {
            // Record header (13) and record (14) responses go to the tech helper; a parse failure
            // ends its sequence with the error flag instead of calling onError.
            mResponseLastCmd = 0;
            boolean ok;
            if (isDemoMode)
                ok = PrivateProtocol.parseResponseData(ProtocolDebugger.getResponse(13));
            else
                ok = PrivateProtocol.parseResponseData(data);
            if (ok)
                neuroBleAppTech.techUpdateHeader(PrivateProtocol.getData());
            else
                neuroBleAppTech.techStopSequence(true);
            setBusy(false);
        }

        else if (mResponseLastCmd == 14) {
            mResponseLastCmd = 0;
            boolean ok;
            if (isDemoMode)
                ok = PrivateProtocol.parseResponseData(ProtocolDebugger.getResponse(14));
            else
                ok = PrivateProtocol.parseResponseData(data);
            if (ok)
                neuroBleAppTech.techUpdateRecord(PrivateProtocol.getData());
            else
                neuroBleAppTech.techStopSequence(true);

            setBusy(false);
        }

        else if (mResponseLastCmd == 15) {
            // End of a record sequence (15): the payload is not parsed and the tech sequence ends
            // without error.
            mResponseLastCmd = 0;
            neuroBleAppTech.techStopSequence(false);
            setBusy(false);
        }

        else if (mResponseLastCmd == 21) {
            // Command 21 only releases the busy flag; its payload is not looked at.
            mResponseLastCmd = 0;
            setBusy(false);
        }

        else if (mResponseLastCmd == 4) {
            // Command 4 is acknowledged with onGotCmd(4) without parsing the payload.
            mResponseLastCmd = 0;
            if (stateListener != null) {
                stateListener.onGotCmd(4);
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 1) {
            // Writing user data is a chain of three exchanges: the response to 1 writes request 2
            // directly, the response to 2 writes 3, and the response to 3 reports onGotCmd(3).
            // These writes bypass the queue and keep busy set, so no queued command runs between
            // the steps. A parse failure does not stop the chain.
            Log.println(Log.INFO, "USER", "on read CMD_USER_DATA_SET_NAME ");
            mResponseLastCmd = 0;

            if (!PrivateProtocol.parseResponseData(data)) {
                // error
                mResponseLastCmd = 0;
            }

            // mRequestLastCmd must hold the next code before the write, because the write callback
            // reads it to decide which response to fetch.
            mRequestLastCmd = 2;
            Log.println(Log.INFO, "USER", "next write CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT ");
            setBusy(true);
            // If the write cannot start, the chain ends here with onError(2) and busy cleared;
            // later steps are not attempted.
            if (!NeuroBLEDevice.getInstance().write_private_data(PrivateProtocol.getRequestData(mRequestLastCmd))) {
                mRequestLastCmd = 0;
                if (stateListener != null) {
                    stateListener.onError(2);
                }

                setBusy(false);
            }
        }

        else if (mResponseLastCmd == 2) {
            Log.println(Log.INFO, "USER", "on read CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT ");
            mResponseLastCmd = 0;
            if (!PrivateProtocol.parseResponseData(data)) {
                mResponseLastCmd = 0;
                // error
            }

            mRequestLastCmd = 3;
            Log.println(Log.INFO, "USER", "next write CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL ");
            setBusy(true);
            if (!NeuroBLEDevice.getInstance().write_private_data(PrivateProtocol.getRequestData(mRequestLastCmd))) {
                mRequestLastCmd = 0;
                if (stateListener != null) {
                    stateListener.onError(2);
                }

                setBusy(false);
            }
        }

        else if (mResponseLastCmd == 3) {
            Log.println(Log.INFO, "USER", "on read CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL ");
            mResponseLastCmd = 0;
            // set ok
            if (stateListener != null) {
                stateListener.onGotCmd(3);
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 5) {
            // Reading user data mirrors the write chain: 5 decodes its block and requests 6, 6
            // decodes its block and requests 7, and 7 finishes with onGotCmd(7). parseUserData
            // gets the command code so each step decodes its own block.
            Log.println(Log.INFO, "USER", "on read CMD_USER_DATA_GET_NAME ");
            mResponseLastCmd = 0;

            if (!PrivateProtocol.parseResponseData(data)) {
                // error
                mResponseLastCmd = 0;
            }
            PrivateProtocol.parseUserData(5);

            // read CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT
            mRequestLastCmd = 6;
            setBusy(true);
            Log.println(Log.INFO, "USER", "next write CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT ");
            if (!NeuroBLEDevice.getInstance().write_private_data(PrivateProtocol.getRequestData(mRequestLastCmd))) {
                mRequestLastCmd = 0;
                if (stateListener != null) {
                    stateListener.onError(2);
                }

                setBusy(false);
            }
        }

        else if (mResponseLastCmd == 6) {
            mResponseLastCmd = 0;
            Log.println(Log.INFO, "USER", "on read CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT");

            if (!PrivateProtocol.parseResponseData(data)) {
                mResponseLastCmd = 0;
            }

            PrivateProtocol.parseUserData(6);

            // read CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL
            mRequestLastCmd = 7;
            Log.println(Log.INFO, "USER", "next write CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL ");
            setBusy(true);
            if (!NeuroBLEDevice.getInstance().write_private_data(PrivateProtocol.getRequestData(mRequestLastCmd))) {

                mRequestLastCmd = 0;
                if (stateListener != null) {
                    stateListener.onError(2);
                }

                setBusy(false);
            }
        }
        else if (mResponseLastCmd == 7) {
            Log.println(Log.INFO, "USER", "on read CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL ");
            mResponseLastCmd = 0;
            if (!PrivateProtocol.parseResponseData(data)) {
                mResponseLastCmd = 0;      // error
            }
            PrivateProtocol.parseUserData(7);

            if (stateListener != null) {
                stateListener.onGotCmd(7);
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 18) {
            // Commands 18 and 19 are acknowledged with onGotCmd without parsing the payload.
            mResponseLastCmd = 0;
            if (stateListener != null) {
                stateListener.onGotCmd(18);
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 19) {
            mResponseLastCmd = 0;
            if (stateListener != null) {
                stateListener.onGotCmd(19);
            }
            setBusy(false);
        }

        else if (mResponseLastCmd == 16) {
            // Version response (16). Busy is cleared before parsing because this handler only
            // queues further work. On success the protocol version and firmware version are
            // stored, and onAppSpecial(16) clears isWaitingCmd and queues a clock write (51).
            mResponseLastCmd = 0;
            setBusy(false);
            boolean ok;
            if (isDemoMode)
                ok = PrivateProtocol.parseResponseData(ProtocolDebugger.getResponse(16));
            else
                ok = PrivateProtocol.parseResponseData(data);
            if (ok) {
                PrivateProtocol.updateProtocolVersionFromBLEData();
                NBLEClient.getInstance().getDeviceInfo().setFwareVersion(PrivateProtocol.getVersionFromBLEData());
                onAppSpecial(16);
                if (stateListener != null) {
                    stateListener.onGotCmd(16);
                }

            } else {
                if (stateListener != null) {
                    stateListener.onError(1);
                }
            }
        }

        // Not part of the else-if chain above; since every earlier branch clears mResponseLastCmd
        // first, only a response to 9 gets here.
        if (mResponseLastCmd == 9) {
            mResponseLastCmd = 0;
            setBusy(false);

            // Settings response (9). With a save pending and needSaveCalibrationPulsoxim returning
            // true, command 8 is queued and the handler returns with the save still pending; the 8
            // handler then clears it and queues 9 again. Otherwise the calibration settings are
            // stored, onAppSpecial(9) queues the user-data read (5), and onGotCmd(9) fires.
            if (PrivateProtocol.parseResponseData(data)) {
                PrivateProtocol.updateSettingsFromBLEData();

                if (PrivateProtocol.cmd_notify_cmd == PrivateProtocol.CMD_NOTIFY_MODE_SAVE) {
                    if (NeuroNotifyData.getInstance().needSaveCalibrationPulsoxim(this.context)) {
                        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(8));
                        return;
                    }
                    PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_NONE;
                }

                NeuroSettings.saveCalibrationSettings(this.context);
                onAppSpecial(9);
                if (stateListener != null) {
                    stateListener.onGotCmd(9);
                }
            }
        }
    }

    /**
     * Runs after a private write completes and turns the pending request into a pending response:
     * the code moves from mRequestLastCmd to mResponseLastCmd and a read starts, whose completion
     * calls the read handler. In demo mode, codes 12, 13, 14, 15 and 16 go to
     * ProtocolDebugger.readCMD instead. A read that cannot start clears the response code and busy
     * and reports onError(2), or for 13, 14 and 15 ends the tech sequence with an error; for 21 it
     * reports nothing.
     */
    private void appHandleMessagesWritePrivateData() {

        // after a write, read the device response
        if (mRequestLastCmd == 8) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 8;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 10) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 10;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 11) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 11;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 12) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 12;

            if (isDemoMode) {
                ProtocolDebugger.readCMD(mResponseLastCmd);
                setBusy(false);
            }
            else {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().read_private_data()) {
                    if (stateListener != null)
                        stateListener.onError(2);

                    mResponseLastCmd = 0;
                    setBusy(false);
                }
            }
        }

        else if (mRequestLastCmd == 20) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 20;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 13) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 13;

            if (isDemoMode) {
                ProtocolDebugger.readCMD(mResponseLastCmd);
                setBusy(false);
            }
            else {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().read_private_data()) {
                    mResponseLastCmd = 0;
                    neuroBleAppTech.techStopSequence(true);
                    setBusy(false);
                }
            }
        }

        else if (mRequestLastCmd == 14) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 14;

            if (isDemoMode) {
                ProtocolDebugger.readCMD(mResponseLastCmd);
                setBusy(false);
            }
            else {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().read_private_data()) {
                    mResponseLastCmd = 0;
                    neuroBleAppTech.techStopSequence(true);
                    setBusy(false);
                }
            }
        }

        else if (mRequestLastCmd == 15) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 15;

            if (isDemoMode) {
                ProtocolDebugger.readCMD(mResponseLastCmd);
                setBusy(false);
            }
            else {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().read_private_data()) {
                    mResponseLastCmd = 0;
                    neuroBleAppTech.techStopSequence(true);
                    setBusy(false);
                }
            }
        }

        else if (mRequestLastCmd == 21) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 21;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 4) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 4;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 1) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 1;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 2) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 2;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 3) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 3;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 5) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 5;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 6) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 6;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 7) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 7;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 18) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 18;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 19) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 19;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                if (stateListener != null)
                    stateListener.onError(2);

                mResponseLastCmd = 0;
                setBusy(false);
            }
        }

        else if (mRequestLastCmd == 16) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 16;

            if (isDemoMode) {
                ProtocolDebugger.readCMD(mResponseLastCmd);
                setBusy(false);
            }
            else {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().read_private_data()) {
                    mResponseLastCmd = 0;
                    if (stateListener != null)
                        stateListener.onError(2);
                    setBusy(false);
                }
            }
        }

        else if (mRequestLastCmd == 9) {
            mRequestLastCmd = 0;
            mResponseLastCmd = 9;

            setBusy(true);
            if (!NeuroBLEDevice.getInstance().read_private_data()) {
                mResponseLastCmd = 0;
                if (stateListener != null)
                    stateListener.onError(2);

                setBusy(false);

            }
        }

        // The notify command (17) has no response read, so its exchange completes here. If the
        // written notify command was a save, the settings are re-read with 9; otherwise the notify
        // command is reset to none. None of the branches above match 17, so the code is still set
        // when this check runs.
        if (mRequestLastCmd == 17) {
            if (PrivateProtocol.cmd_notify_cmd == PrivateProtocol.CMD_NOTIFY_MODE_SAVE) {
                neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(9));
            }
            else {
                PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_NONE;
            }
            mRequestLastCmd = 0;
            setBusy(false);
        }
    }

    /**
     * Links the connection start-up sequence: the version (16) leads to a clock write (51), the
     * clock write to a settings read (9), and the settings to the user-data read (5), which
     * continues by itself through 6 and 7.
     */
    private void onAppSpecial(int cmd) {
        if (cmd == 9) {
            neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(5));
        }
        else if (cmd == 16) {
            // Clearing isWaitingCmd lets onTimerPeriodic begin status polling once the version has
            // been handled.
            isWaitingCmd = false;
            neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(51));
        }
        else if (cmd == 51) {
            neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(9));
        }
    }

    /**
     * Marks a mode active and reports onModeStateChange(1). With no device selected it only
     * reports and changes no state. updateModeFromProgram runs before the activity check, so
     * NeuroAppMode follows the program even when the mode was already active; the listener hears
     * only the change from inactive to active.
     */
    private void setModeStateStart() {

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            if (stateListener != null)
                stateListener.onModeStateChange(1);
            return;
        }
        updateModeFromProgram();

        if (!CurrentMode.mode_is_active) {
            CurrentMode.mode_is_active = true;

            if (isDemoMode && CurrentMode.mode_program == 10) {
                ProtocolDebugger.ecgdemoDt = 0;
            }

            if (stateListener != null)
                stateListener.onModeStateChange(1);
        }
    }

    /**
     * Derives NeuroAppMode from shared state: an active notify stream gives 1, program 23 gives 3,
     * any other program gives 2. The notify check comes first, so the program is ignored while
     * notify data is active.
     */
    private void updateModeFromProgram() {
        if (CurrentMode.data_notify_is_active) {
            NeuroAppMode.setMode(1);
        }
        else {
            switch (CurrentMode.mode_program) {
                case 23:
                    NeuroAppMode.setMode(3);
                    break;

                default:
                    NeuroAppMode.setMode(2);
                    break;
            }
        }
    }

    /**
     * Marks the mode inactive and reports 3 before the device check, so the listener hears the
     * stop even with no device selected. When a device is selected and the app mode is 2, every
     * program except 10 starts the tech sequence; modes 0, 1 and 3 and program 10 do nothing more.
     */
    private void setModeStateStop() {
        CurrentMode.mode_is_active = false;
        if (stateListener != null)
            stateListener.onModeStateChange(3);

        if (!NBLEClient.getInstance().isDeviceSelected())
            return;

        updateModeFromProgram();
        switch (NeuroAppMode.getMode()) {
            default:
            case 0:
                break;
            case 1:
                break;
            case 3:
                break;
            case 2:
                switch (CurrentMode.mode_program) {
                    default:
                        neuroBleAppTech.techStartSequence();
                        break;
                    case 10:
                        break;
                }
                break;
        }
    }

    /**
     * Sets the shared program to 10 and starts the tech sequence directly, without going through
     * the command queue.
     */
    public void startEcgLoadData() {

        CurrentMode.mode_program = 10;
        neuroBleAppTech.techStartSequence();
    }

    /**
     * Created by initContext; onTimerPeriodic takes one command from it per tick while busy is
     * clear.
     */
    public NeuroBLEAppCMDQueue neuroBleAppCMDQueue;

    /**
     * Told 0 from the receiver's state-3 handling.
     */
    private NeuroBLEConnectResponse connectResponse = null;
    @Override
    public void setConnectResponse(NeuroBLEConnectResponse response) {
        connectResponse = response;
    }

    private void notifyListeners(int state) {
        if (stateListener != null) {
            stateListener.onDeviceStateChange(state);
        }
    }

    /**
     * Creates the message receiver and installs the callbacks through which BLE events reach this
     * class: state changes, firmware steps, private read and write completions, notify data, clock
     * reads and writes, OTA and slot writes, and errors.
     */
    private void setBLEReceiver() {
        neuroBleAppMessageReceiver = new NeuroBLEAppMessageReceiver(this, null, isDemoMode);

        neuroBleAppMessageReceiver.setStateListener(new NeuroBLEAppMessageReceiver.StateListener() {
            // State 3 is handled only when isDeviceNeurotracker is true or in demo mode: a
            // firmware update at or past the boot step is sent to its restart step, a running
            // record download ends without error, active notify mode is turned off, and an active
            // mode is stopped. connectResponse gets 0 for every state 3, and state 3 is not
            // forwarded to the listener. State 6 is ignored and every other state is forwarded.
            @Override
            public void app_change_state(int new_state) {

                switch (new_state) {
                    case 3:
                        if (NBLEDeviceGatt.getInstance().isDeviceNeurotracker() || isDemoMode) {

                            if (neuroBleAppFware.isFware()) {
                                if (neuroBleAppFware.fwareStep >= NeuroBLEAppFware.FWARE_STEP_BOOT) {
                                    neuroBleAppFware.fwareStep = NeuroBLEAppFware.FWARE_STEP_RESTART;
                                    app_next_step();
                                }
                            }
                            if (neuroBleAppTech.isTechRecord()) {
                                neuroBleAppTech.techStopSequence(false);
                            }

                            if (CurrentMode.data_notify_is_active) {

                                // Clearing the enable flag makes setNotifyModeState take its off
                                // branch, which resets in-progress calibration items and reports
                                // 3.
                                PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_NONE;
                                PrivateProtocol.cmd_notify_enabled = false;

                                setNotifyModeState();
                            }
                            if (CurrentMode.mode_is_active)
                                setModeStateStop();
                        }
                        if (connectResponse != null) {
                            connectResponse.onConnectResponse(0);
                        }
                        break;

                    case 7:
                        // During a firmware update, state 7 sleeps one second on the calling
                        // thread before broadcasting next_step; the listener is told in either
                        // case.
                        if (neuroBleAppFware.isFware()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
                        }
                        notifyListeners(new_state);
                        break;

                    case 6:
                        break;

                    default:
                        notifyListeners(new_state);
                        break;
                }
            }

            // Advances the firmware step by one and runs it; nothing happens when no update is
            // running or the step is FWARE_STEP_NONE.
            @Override
            public void app_next_step() {
                if (!neuroBleAppFware.isFware())
                    return;
                Log.println(Log.INFO, "FWARE", String.format("app_next_step ++"));

                if (neuroBleAppFware.fwareStep != NeuroBLEAppFware.FWARE_STEP_NONE) {
                    neuroBleAppFware.fwareStep++;

                    neuroBleAppFware.stepFware();
                }
            }

            @Override
            public void app_read_data_private() {
                appHandleMessagesReadPrivateData();
            }

            @Override
            public void app_write_data_private() {
                appHandleMessagesWritePrivateData();
            }

            // Each notify packet is first offered to the online-record parser; only if that
            // returns false is it parsed as calibration data. When the selected calibration item
            // reaches STATE_DONE the next one is selected, and notify mode stops when
            // nextCalibration returns false. onGotCmd(17) follows, except when the calibration
            // path finds no selected item and returns early.
            @Override
            public void app_got_notify_data() {

                NeuroNotifyData notifyData = NeuroNotifyData.getInstance();

                if (!notifyData.parseNotifyDataRecordOnline(NeuroBLEDevice.getInstance().get_notify_data(), responseEcgMeasureStart)) {
                    if (notifyData.parseNotifyData(NeuroBLEDevice.getInstance().get_notify_data())) {
                        NeuroCalibrationItem calibItem = notifyData.getSelectedCalibrationItem();
                        if (calibItem == null)
                            return;

                        // item finished: move on to the next one, or stop when none is left
                        if (calibItem.state == NeuroNotifyData.STATE_DONE) {
                            if (!notifyData.nextCalibration())
                                stopNotifyMode();
                        }
                    }
                }

                if (stateListener != null) {
                    stateListener.onGotCmd(17);
                }
            }

            // Completion of the clock read (50): reports 50 and frees the queue.
            @Override
            public void app_read_current_time() {
                if (stateListener != null) {
                    stateListener.onGotCmd(50);
                }
                setBusy(false);
            }

            // Completion of the clock write (51): onAppSpecial(51) queues the settings read 9,
            // continuing the start-up sequence.
            @Override
            public void app_write_current_time() {
                onAppSpecial(51);
                if (stateListener != null) {
                    stateListener.onGotCmd(51);
                }
                setBusy(false);
            }

            // Acts only during a firmware update. At the OTA upload step the step is decremented,
            // so a following app_next_step increment lands on the upload step again; next_step is
            // broadcast after every OTA write.
            @Override
            public void app_write_ota() {
                if (!neuroBleAppFware.isFware())
                    return;

                Log.println(Log.INFO, "FWARE", String.format("app_write_ota: fware_step %d", neuroBleAppFware.fwareStep));

                if (neuroBleAppFware.fwareStep == NeuroBLEAppFware.FWARE_STEP_OTA_UPLOAD) {
                    neuroBleAppFware.fwareStep--;
                    Log.println(Log.INFO, "FWARE", String.format(" set fware_step %d", neuroBleAppFware.fwareStep));
                }

                mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
            }

            // Clears the pending request code and broadcasts next_step, leaving mResponseLastCmd
            // as it is.
            @Override
            public void app_write_slot() {
                mRequestLastCmd = 0;
                mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
            }

            @Override
            public void app_got_error() {
                // This runs only while a firmware update is active. Below step 7 the firmware
                // step and error are reset; from step 7 on the step is advanced.
                if (neuroBleAppFware.isFware()) {
                    if (neuroBleAppFware.fwareStep < NeuroBLEAppFware.FWARE_STEP_BOOT) {
                        neuroBleAppFware.fware_error = NeuroBLEAppFware.FWARE_RESULT_OK;
                        neuroBleAppFware.fwareStep = NeuroBLEAppFware.FWARE_STEP_NONE;
                    }
                    else {
                        app_next_step();
                    }
                }

                // The listener gets onError(1) for every receiver error, whether or not a firmware
                // update is running.
                if (stateListener != null)
                    stateListener.onError(1);
            }
        });
    }

    /**
     * Sets the notify command for the stream and, outside demo mode, queues command 8, whose
     * response picks its follow-up from NeuroAppMode; with mode 1 it starts the notify service and
     * sends 17. The program is set to -1 so no program-specific branch applies to this start.
     */
    public void startNotifyMode(FragmentManager fragmentManager, Context context, byte notifyMode) {
        CurrentMode.mode_program = -1;
        PrivateProtocol.cmd_notify_cmd = notifyMode;

        if (isDemoMode) {   // Demo
            // Demo mode skips the device and applies the notify state locally, setting app mode 1
            // and reporting 1.
            setNotifyModeState();
            NeuroAppMode.setMode(1);

            if (stateListener != null) {
                stateListener.onModeStateChange(1);
            }
            return;
        }

        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(8));
    }
    /**
     * Stores the notify command in PrivateProtocol and queues 17; after the write, the 17 branch
     * of the write handler checks this value for a pending save. Demo mode hands 17 to
     * ProtocolDebugger at once instead of queueing.
     */
    public void setNotifyCmd(byte notifyMode) {
        PrivateProtocol.cmd_notify_cmd = notifyMode;

        if (isDemoMode) {   // Demo
            ProtocolDebugger.writeCMD(17);
            return;
        }
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    /**
     * Decodes a status frame of at least 14 bytes; shorter frames are dropped with no callback.
     * Byte 0 is the program, 1 the mode, 2 the state with bit 0x80 as the online-data flag, 3 to 6
     * and 7 to 10 the spent and total seconds as uint32, 11 skin bits, 12 a battery-valid flag and
     * 13 the battery value. Optional fields follow from byte 14.
     */
    public void modeGuiParseData(byte [] data){
        if (data.length < 14) {
            return;
        }

        // data[2] is a signed byte, so the int can be negative: 0x82 becomes -126, whose 0x80 bit
        // is set; after state &= ~0x80 it is 0xFFFFFF02, and the & 0xFF in the switch yields 2.
        int state = data[2];

        // data online flag
        if ((state & 0x80) != 0) {

            // The flag only flips notify state on a change: set while inactive enables it, clear
            // while active disables it, so repeated frames do not report again.
            if (!CurrentMode.data_notify_is_active) {
                PrivateProtocol.cmd_notify_enabled = true;    // notify enabled
                setNotifyModeState();
            }
        }
        else {
            if (CurrentMode.data_notify_is_active) {
                PrivateProtocol.cmd_notify_enabled = false;
                setNotifyModeState();
            }
        }
        state &= ~0x80;
        // Low state values: 0 and 4 stop an active mode; 2 copies program, mode and times and
        // starts the mode if inactive; 5 reports onError(3) and stops an active mode; any other
        // value changes nothing.
        switch (state&(0xFF)) {
            case 0:
                if (CurrentMode.mode_is_active) {
                    setModeStateStop();
                }
                break;

            case 2:
                CurrentMode.mode_program = data[0];
                CurrentMode.mode_mode = data[1];

                CurrentMode.mode_time_spent_sec = Transform.getUint32(data, 3);
                CurrentMode.mode_time_long_sec  = Transform.getUint32(data, 7);

                if (!CurrentMode.mode_is_active)
                    setModeStateStart();
                break;

            case 4:
                if (CurrentMode.mode_is_active)
                    setModeStateStop();
                break;

            case 5:
                try {
                    if (stateListener != null)
                        stateListener.onError(3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (CurrentMode.mode_is_active)
                    setModeStateStop();
                break;

            default:
                break;
        }

        // Bits 0 and 1 of byte 11 are the skin state; bit 2 maps to wet state 1 when set and 2
        // when clear. Example: 0x06 gives skin state 2 and wet state 1.
        NBLEClient.getInstance().getDeviceInfo().setSkinState(data[11] & 0x03);
        NBLEClient.getInstance().getDeviceInfo().setSkinWetState(((data[11] & 0x04)!=0) ? 1 : 2);

        if (data[12]==1) {   // battery is valid
            int battery = Transform.mybyte(data[13]);
            NeuroDeviceInfo deviceInfo = NBLEClient.getInstance().getDeviceInfo();
            deviceInfo.setDeviceBatteryValue(battery);  // record value
            // Example: 96 gives state 4, 10 gives 2, 50 gives 1; both bounds, 95 and 10, are
            // inclusive.
            deviceInfo.setDeviceBatteryState((battery >= 95) ? 4 : (battery <= 10) ? 2 : 1); // record state
        }

        if (data.length > 14) {

            // The mode id and data flag are read when the frame is longer than 14 bytes (the flag
            // only when it holds byte 18). Otherwise they are reset to 0 and false.
            CurrentMode.mode_id = (int)Transform.getUint32(data, 14);
            Log.println(Log.INFO, "BLE APP", "modeGuiParseData: mode id = " + CurrentMode.mode_id);

            CurrentMode.data_available = (data.length > 18 && data[18] == 1);
        }
        else {
            Log.println(Log.INFO, "BLE APP", "modeGuiParseData: no spec fields");
            CurrentMode.mode_id = 0;
            CurrentMode.data_available = false;
        }

        // Measurement data starting at offset 22 is parsed only when the frame is 23 bytes or
        // longer.
        if (data.length > 22) {
            Log.println(Log.INFO, "BLE APP", "modeGuiParseData: got meas data");
            PrivateProtocolOnline.parse_curr_meas_data(data, 22);
        }

        // Sent for every frame of 14 bytes or more, whatever its state.
        if (stateListener != null) {
            stateListener.onModeStateChange(10);
        }
    }

    /**
     * Starts one queued exchange. Codes in the first group write the command's data and set
     * mRequestLastCmd so the write callback knows what to read; demo mode passes them to
     * ProtocolDebugger.writeCMD and leaves busy clear. If a write cannot start, the code and busy
     * are cleared and onLoadData(20) gets a map with error true. Null is ignored; unlisted codes,
     * including 2, 3, 6 and 7 that only the read handler writes, report onError(2).
     */
    public void runCMD(NeuroBLEAppCMD appCMD){
        if (appCMD == null)
            return;

        switch (appCMD.cmd) {
            case 1:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            {
                mRequestLastCmd = appCMD.cmd;

                if (isDemoMode) {
                    ProtocolDebugger.writeCMD(mRequestLastCmd);
                    setBusy(false);
                } else {
                    setBusy(true);
                    Log.println(Log.INFO, "BLE APP", "write_private_data cmd "+PrivateProtocol.cmdToString(mRequestLastCmd ));
                    if (!NeuroBLEDevice.getInstance().write_private_data(appCMD.data)) {
                        mRequestLastCmd = 0;
                        setBusy(false);

                        if (stateListener != null) {
                            HashMap<String, Object> resultError = new HashMap<>(1);
                            resultError.put("error", true);
                            stateListener.onLoadData(20, resultError);
                        }
                    }
                }
            }
            break;

            case 8: {
                if (isDemoMode) break; // demo: no band to write to, and in mode 0 no step follows 8
                // Unlike the first group, a failed write here reports nothing and queues a new
                // command 8, so the start is tried again on a later tick.
                mRequestLastCmd = 8;

                setBusy(true);
                if (!NeuroBLEDevice.getInstance().write_private_data(appCMD.data)) {
                    mRequestLastCmd = 0;
                    setBusy(false);
                    neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(8)); // retry
                }
            }
            break;

            case 12: {
                // Status poll: the code is set even in demo mode, and a failed write is cleared
                // without any report; the timer queues another poll after ten more ticks.
                mRequestLastCmd = 12;
                setBusy(true);
                if (isDemoMode) {
                    ProtocolDebugger.writeCMD(12);
                    setBusy(false);
                    break;
                }
                if (!NeuroBLEDevice.getInstance().write_private_data(appCMD.data)) {
                    mRequestLastCmd = 0;
                    setBusy(false);
                }
            }
            break;

            // Clock read and write (50, 51) use NeuroBLEDevice time calls; their completion
            // arrives through app_read_current_time and app_write_current_time, and
            // mRequestLastCmd is left unchanged.
            case 50: {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().read_current_time()) {
                    setBusy(false);
                    if (stateListener != null)
                        stateListener.onError(2);
                }
            }
            break;

            case 51: {
                setBusy(true);
                if (!NeuroBLEDevice.getInstance().write_current_time()) {
                    setBusy(false);
                    if (stateListener != null)
                        stateListener.onError(2);
                }
            }
            break;

            default:
                if (stateListener != null)
                    stateListener.onError(2);
                break;
        }
    }

    /**
     * True while an exchange is in flight; busy_last_time_s holds the time of the last change,
     * which getBusy uses to expire a stuck flag.
     */
    private boolean isBusy = false;
    private double busy_last_time_s=0;
    /**
     * Every change, including a change to false, refreshes the timestamp.
     */
    private void setBusy(boolean busyState) {
        isBusy = busyState;
        busy_last_time_s = NeuroUtil.getCurrentTimeSec();
    }

    /**
     * Example: busy set at 100.0 s; a call at 104.9 s returns true, a call at 105.0 s clears the
     * flag and returns false.
     */
    public boolean getBusy() {
        // release a busy flag that has been stuck for 5 seconds
        if (NeuroUtil.getCurrentTimeSec()-busy_last_time_s >= 5.0 && isBusy) {
            setBusy(false);
        }

        return isBusy;
    }

    /**
     * Does nothing but report 10 while a mode is active. Otherwise stores program, mode, id and
     * duration in CurrentMode, selects app mode 2 when there is no pattern or 3 with the pattern
     * copied into currentPattern, and queues command 8; its response then sends 10 for mode 2, or
     * pattern packets 20 followed by 10 for mode 3. Demo mode marks the mode started locally and
     * passes the request to ProtocolDebugger.
     */
    @Override
    public void startProgramPattern(byte program, byte mode, int id, int time_long, Pattern pattern) {

        if (CurrentMode.mode_is_active) {
            if (stateListener != null)
                stateListener.onModeStateChange(10);
            return;
        }

        CurrentMode.mode_program = program;
        CurrentMode.mode_mode    = mode;

        CurrentMode.mode_id_write = id;
        CurrentMode.mode_time_long_sec = time_long;
        CurrentMode.mode_time_long_sec_need = time_long;
        CurrentMode.mode_time_start_sec =  NeuroUtil.getCurrentTimeSec();

        if (pattern == null) {
            NeuroAppMode.setMode(2);
        }
        else {
            NeuroAppMode.setMode(3);
            PrivateProtocol.currentPattern.updateFromPattern(pattern);
        }

        if (isDemoMode) {
            setModeStateStart();
            ProtocolDebugger.startProgram(program, mode,id , time_long,pattern);
            return;
        }

        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(8));
    }

    /**
     * An active notify stream is stopped instead of the program. With no active mode it only
     * reports 10; otherwise demo mode stops locally and real mode queues 11.
     */
    @Override
    public void stopProgram(){
        if (CurrentMode.data_notify_is_active) {
            stopNotifyMode();
            return;
        }

        if (!CurrentMode.mode_is_active) {
            if (stateListener != null)
                stateListener.onModeStateChange(10);
            return;
        }

        if (isDemoMode) {
            ProtocolDebugger.stopProgram(CurrentMode.mode_program);
            setModeStateStop();
            return;
        }
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(11));
    }

    /**
     * Turns ECG notification off first, queueing 17 with the stop command, and then queues 11 only
     * if a mode is active; with no active mode it reports 10.
     */
    public void stopEcgProgram(){
        stopNotifyEcgOnline();
        if (!CurrentMode.mode_is_active) {
            if (stateListener != null)
                stateListener.onModeStateChange(10);
            return;
        }
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(11));
    }

    /**
     * The active flag is not cleared here; setNotifyModeState clears it later, when a status frame
     * without the online flag arrives or the connection state becomes 3.
     */
    @Override
    public void stopNotifyMode(){

        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_NONE;

        if (isDemoMode) {   // Demo
            ProtocolDebugger.stopNotifyMode();
            return;
        }

        bleData.stopNotifyService();
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    /**
     * Starts the notify service before queueing 17 with the ECG command; the mode-start response
     * calls this for program 10.
     */
    public void startNotifyEcgOnline(){
        Log.println(Log.INFO,"ECG", "********************* StartNotifyEcgOnline");
        bleData.startNotifyService();
        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_ECG;
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    public void stopNotifyEcgOnline() {
        Log.println(Log.INFO,"ECG", "********************* StopNotifyEcgOnline");
        bleData.stopNotifyService();
        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_STOP;
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    /**
     * Unlike the ECG pair, the EDA start and stop only queue 17 with the command and leave the
     * notify service as it is.
     */
    public void startNotifyEdaOnline() {
        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_EDA;
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    public void stopNotifyEdaOnline() {
        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_STOP;
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    /**
     * Queues 17 with the save command; the write handler then queues 9, and the 9 and 8 response
     * handlers finish the save as traced there.
     */
    @Override
    public void saveCalibration() {
        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_SAVE;
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    /**
     * Sends the stop notify command; unlike stopNotifyMode it leaves the notify service running
     * and has no demo branch.
     */
    public void stopCalibration() {
        PrivateProtocol.cmd_notify_cmd = PrivateProtocol.CMD_NOTIFY_MODE_STOP;
        neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(17));
    }

    /**
     * Brings CurrentMode in line with PrivateProtocol.cmd_notify_enabled. When enabled with a
     * device selected and notify inactive, it marks notify active, stamps the start time, flags
     * the first online data and reports 1. When disabled, it marks notify inactive, resets
     * in-progress calibration items to STATE_NONE and reports 3, even if notify was already
     * inactive.
     */
    public void setNotifyModeState()
    {
        if (PrivateProtocol.cmd_notify_enabled) {

            if (NBLEClient.getInstance().isDeviceSelected()) {

                if (!CurrentMode.data_notify_is_active) {
                    CurrentMode.data_notify_is_active = true;
                    CurrentMode.data_notify_start_sec =  NeuroUtil.getCurrentTimeSec();
                    CurrentMode.data_online_first = true;

                    if (stateListener != null)
                        stateListener.onModeStateChange(1);
                }
            }
        }
        else {

            CurrentMode.data_notify_is_active = false;
            {
                // reset items left running when notify mode was aborted
                for (NeuroCalibrationItem calib : NeuroNotifyData.dataItems) {
                    if (calib.state == NeuroNotifyData.STATE_IN_PROGRESS)
                        calib.state = NeuroNotifyData.STATE_NONE;
                }
            }

            if (stateListener != null)
                stateListener.onModeStateChange(3);
        }
    }
}
