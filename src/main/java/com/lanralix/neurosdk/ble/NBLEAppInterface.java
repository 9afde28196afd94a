package com.lanralix.neurosdk.ble;

import android.content.Context;

import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.protocol.Pattern;

/**
 * Implemented both by the NBLEApp facade and by the objects passed to NBLEApp.setAppImpl. The
 * facade calls onRemoveFromUse on the old implementation and onSetInUse on the new one around a
 * swap. Listeners are set on the new implementation before onSetInUse. onTimerPeriodic is called
 * from a periodic background thread, not the GUI thread.
 */
public interface NBLEAppInterface {
    /**
     * @param mContext default GUI context
     * @param demoMode switch demo mode
     * Init context variables and key parameters for correct work library in application
     */
    void initContext(Context mContext, boolean demoMode);

    /**
     * @param stateListener object for callbacks in GUI thread
     * Set up callback object
     */
    void setStateListener(NeuroBLEAppStateListener stateListener);

    /**
     *  implementation of interfaces of NBLEApp -
     *  interface for call in periodical thread in the main node
     */
    void onTimerPeriodic();

    /**
     * @param cr new object for GUI callback object
     */
    void setConnectResponse(NeuroBLEConnectResponse cr);

    /**
     * @param cdo new object for callback for current application
     */
    void setCurrentDataOnlineListener(CurrentDataOnlineListener cdo);

    /**
     * set current context as active in application
     */
    void onSetInUse();

    /**
     * remove this context as active
     */
    void onRemoveFromUse();

    /**
     * @param demoMode switch demo - or not mode for working with application in GUI context
     */
    public void setDemoMode(boolean demoMode);

    /**
     * @param program - the program to start
     * @param prgMode - mode of the program
     * @param id - in special ID mode of the program
     * @param durationSec - time in seconds for execution this program
     * @param pattern - forming the movement pattern for program
     */
    void startProgramPattern(byte program, byte prgMode, int id, int durationSec, Pattern pattern);

    /**
     * stop program
     */
    void stopProgram();

    /** implementation of the interfaces of NBLEApp -
     * method for upgrade firmware....
     *
     */
    void initFware();

    /** implementation of the interfaces of NBLEApp -
     * method for upgrade firmware....
     */
    void stepFware();

    /** implementation of the interfaces of NBLEApp -
     * stops the technical sequence
     */
    void techStopSequence(boolean isError);

    /** implementation of the interfaces of NBLEApp -
     * stops the notify mode
     */
    void stopNotifyMode();

    /**
     * request for calibration device
     */
    void saveCalibration();
}
