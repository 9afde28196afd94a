package com.lanralix.neurosdk.ble;

import android.content.Context;

import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.ble.ProtocolDebugger;
import com.lanralix.neurosdk.neuro.protocol.Pattern;

/**
 * Singleton facade. It keeps the GUI listeners and forwards calls to the current implementation,
 * so a newly set implementation receives the same listeners.
 */
public class NBLEApp implements NBLEAppInterface {
    private Context context;
    private boolean isDemoMode;

    // singleton object
    private static NBLEApp instance = null;
    private static final int TIMER_UPDATE_DEBUGGER_TICKS = 10;

    /**
     * Created lazily on the first call.
     */
    public static NBLEApp getInstance()	{
        if (instance == null) {
            instance = new NBLEApp();
        }
        return instance;
    }

    private NBLEApp() {

    }
    /**
     * Unregisters the message receiver and clears the flag. The next initContext creates and
     * registers a new one.
     */
    public void reset() {
        onRemoveFromUse();
        initialized = false;
    }

    private NBLEAppInterface appImpl = null;


    /** Implementation of the interfaces of NBLEApp -
     * @param defaultContext - current GUI context
     * @param demoMode - new mode for NBLEApp
     */
    @Override
    public void initContext(Context defaultContext, boolean demoMode) {
        // Context and demo mode (the receiver's too) are updated on every call, but the receiver
        // is created and registered only on the first call after construction or reset.
        context = defaultContext;
        setDemoMode(demoMode);
        if (initialized) {
            return;
        }
        // The receiver must exist before onSetInUse, otherwise nothing is registered.
        setBLEReceiver();
        onSetInUse();
        initialized = true;
    }

    /** Implementation of the interfaces of NBLEApp -
     * @param demoMode - new mode for NBLEApp
     */
    @Override
    public void setDemoMode(boolean demoMode) {
        // Only the receiver is updated; the implementation is not told about the new mode.
        isDemoMode = demoMode;
        if (bleAppMessageReceiver != null)
            bleAppMessageReceiver.setDemoMode(demoMode);
    }
    private NeuroBLEAppStateListener stateListener = null;

    /** Implementation of the interfaces of NBLEApp -
     * @param stListener - new object for GUI callback object
     */
    @Override
    public void setStateListener(NeuroBLEAppStateListener stListener) {
        stateListener = stListener;
    }

    private NeuroBLEConnectResponse connectResponse = null;
    /** Implementation of the interfaces of NBLEApp -
     * @param cr - new object for GUI callback object
     */
    @Override
    public void setConnectResponse(NeuroBLEConnectResponse cr) {
        // Stored so that a later setAppImpl passes it to the new implementation, and a receiver
        // created later by initContext to that receiver.
        connectResponse = cr;
        if (appImpl != null)
            appImpl.setConnectResponse(cr);
        if (bleAppMessageReceiver != null)
            bleAppMessageReceiver.setConnectResponse(cr);
    }

    private CurrentDataOnlineListener onlineListener = null;

    /** Implementation of the interfaces of NBLEApp -
     * @param cdo - new object for GUI callback object
     */
    @Override
    public void setCurrentDataOnlineListener(CurrentDataOnlineListener cdo){
        onlineListener = cdo;
        if (appImpl != null)
            appImpl.setCurrentDataOnlineListener(cdo);
    }

    /**
     * @param impl -  new object for implementation abstract interface
     */
    public void setAppImpl(NBLEAppInterface impl) {
        // The old implementation is released before the swap. The new one receives all three
        // stored listeners before onSetInUse. Passing null makes the forwarding calls no-ops.
        if (appImpl != null) // release the previous implementation
            appImpl.onRemoveFromUse();
        appImpl = impl;
        if (appImpl != null) { // set context to new used and set up it
            appImpl.setStateListener(stateListener);
            appImpl.setConnectResponse(connectResponse);
            appImpl.setCurrentDataOnlineListener(onlineListener);
            appImpl.onSetInUse();
            }
    }

    /** Implementation of the interfaces of NBLEApp -
     */
    @Override
    public void onSetInUse() {
        if (bleAppMessageReceiver != null)
            bleAppMessageReceiver.registerInContext(context);
    }

    /** Implementation of the interfaces of NBLEApp -
     */
    @Override
    public void onRemoveFromUse() {
        if (bleAppMessageReceiver != null)
            bleAppMessageReceiver.unregisterInContext(context);
    }

    /** Implementation of the interfaces of NBLEApp -
     * @param program - the program to start
     * @param prgMode - mode of the program
     * @param id - - in special ID mode of the program
     * @param durationSec - time in seconds for execution this program
     * @param pattern - forming the movement pattern for program
     */
    @Override
    public void startProgramPattern(byte program, byte prgMode, int id, int durationSec, Pattern pattern){
        // Without an implementation the call is silently ignored.
        if (appImpl != null) {
            appImpl.startProgramPattern(program, prgMode, id, durationSec, pattern);
        }
    }
    @Override
    public void stopProgram(){
        if (appImpl != null) {
            appImpl.stopProgram();
        }
    }
    @Override
    public void initFware(){
        if (appImpl != null) {
            appImpl.initFware();
        }
    }
    @Override
    public void stepFware(){
        if (appImpl != null) {
            appImpl.stepFware();
        }
    }
    @Override
    public void techStopSequence(boolean stopWithError){
        if (appImpl != null) {
            appImpl.techStopSequence(stopWithError);
        }
    }
    public void stopNotifyMode(){
        if (appImpl != null) {
            appImpl.stopNotifyMode();
        }
    }

    @Override
    public void saveCalibration(){
        if (appImpl != null)
            appImpl.saveCalibration();
    }
//--------------------------------------------------------------------------------------------


    private int ticks_debugger = 0;

    /** Implementation of the interfaces of NBLEApp -
     * interface for call in periodical thread in the main node
     */ 
    @Override
    public void onTimerPeriodic() {
        // In demo mode the protocol debugger runs on every 10th call, counted across calls.
        if (isDemoMode) {
            ticks_debugger++;
            if (ticks_debugger >= TIMER_UPDATE_DEBUGGER_TICKS) {
                ProtocolDebugger.app_timer_handler();
                ticks_debugger = 0;
            }
        }
        if (appImpl != null) {
            appImpl.onTimerPeriodic();
        }
    }

    /** Implementation of the interfaces of NBLEApp -
     * @param state - new state for send notify for GUI callback object
     * interface for call GUI callback 
     */
    private void notifyListeners(int state) {
        if (stateListener != null)
        {
            stateListener.onDeviceStateChange(state);
        }
    }

    private NBLEAppMessageReceiver bleAppMessageReceiver = null;


    /**
     * Set the BLE subscribe of  GUI of BLE broadcast messages for NBLEDevice
     */
    private void setBLEReceiver() {
        // Created with the demo mode current at init. Its state callbacks are empty, so connection
        // results reach the GUI only through connectResponse.
        bleAppMessageReceiver = new NBLEAppMessageReceiver(isDemoMode);
        bleAppMessageReceiver.setConnectResponse(connectResponse);
        bleAppMessageReceiver.setStateListener(new NBLEAppMessageReceiver.StateListener() {
            @Override
            public void onChangeState(int state) {
            }

            @Override
            public void onGotError() {
            }
        });

    }

    private boolean initialized = false;

    
}
