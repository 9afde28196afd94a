/*
 * Holds the Android context, a connection-state listener and a connect-response callback that
 * callers hand to this app-side BLE object. The initialized flag records that initContext has run
 * at least once.
 */
package com.lanralix.neurosdk.neyrox;

import android.content.Context;

import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.ble.NBLEAppInterface;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neuro.protocol.Pattern;

/**
 * Обвертка для взаимодействия ленты
 */

public class NeyroxBLEApp  implements NBLEAppInterface {

    // флаг инициализации
    private boolean initialized=false;

    // контекст BLE
    private Context context;


    // слуашетль изменения состояния подключения
    private NeuroBLEAppStateListener stateListener=null;
    // получаенме ответа на подключение
    private NeuroBLEConnectResponse connectResponse=null;

    @Override
    public void initContext(Context mContext, boolean demoMode) {
        // The context is stored before the flag check, so every call replaces it, including calls
        // made after the first.
        this.context=mContext;
        // Once the flag is set, later calls return here and only the context stored above changes.
        if (initialized) return;

        initialized=true;
    }

    @Override
    public void setDemoMode(boolean demoMode) {

    }

    @Override
    public void setStateListener(NeuroBLEAppStateListener listener) {
        // Replaces any earlier listener; passing null simply stores null.
        this.stateListener=listener;
    }

    @Override
    public void onTimerPeriodic() {

    }

    @Override
    public void setConnectResponse(NeuroBLEConnectResponse connectResponse) {
        // Keeps only the latest response object; each call overwrites the previous one.
        this.connectResponse = connectResponse;
    }

    @Override
    public void setCurrentDataOnlineListener(CurrentDataOnlineListener currentDataOnlineListener) {

    }

    @Override
    public void onSetInUse() {

    }

    @Override
    public void onRemoveFromUse() {

    }

    @Override
    public void startProgramPattern(byte program, byte prgMode, int id, int timeLongS, Pattern pattern) {

    }

    @Override
    public void stopProgram() {

    }


    @Override
    public void initFware() {

    }

    @Override
    public void stepFware() {

    }


    @Override
    public void techStopSequence(boolean b) {

    }



    @Override
    public void stopNotifyMode() {

    }

    @Override
    public void saveCalibration() {

    }


}
