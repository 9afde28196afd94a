package com.lanralix.neurosdk.neyrox;

import android.content.Context;

import com.lanralix.neurosdk.*;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import java.util.HashMap;

/** PLACEHOLDER so the tree compiles; the real class comes with the NeyroxClient issue. */
public class NeyroxClient implements NeuroBLEClientInterface {
    private static NeyroxClient instance;
    public static NeyroxClient getInstance() { if (instance == null) instance = new NeyroxClient(); return instance; }
    public void setStateListeners(NeuroBLEAppStateListener l) { }
    public void setCurrentDataOnlineListener(CurrentDataOnlineListener l) { }
    public void updateDeviceInfo(HashMap map) { }
    public void disconnectBleInOTAMode(NeuroBLEConnectResponse response) { }
    public void cancelConnectionWithoutDisconnect(NeuroBLEConnectResponse response) { }
    public void onConnectedInitService() { }
    public void initClient(Context context, boolean checkPermission) { }
    public void initClient(Context context, boolean checkPermission, boolean isEnableDataSave) { }
    public NeuroBLECapabilities getCapabilities() { return null; }
    public void setLogEnabled(boolean enabled) { }
    public void connectBle(String macStr, NeuroBLEConnectResponse response) { }
    public void disconnectBle() { }
    public int connectState() { return 0; }
    public void onDisconnected() { }
    public void settingLanguage(int type, NeuroBLEDataResponse response) { }
    public void settingUserInfo(int sex, int age, int height, int weight, NeuroBLEDataResponse response) { }
    public void getSelfInspection(NeuroBLEDataResponse response) { }
    public void sendMessageToDevice(int module, String messageTitle, String messageText, NeuroBLEDataResponse response) { }
    public void sendTodayWeather(String low, String high, String weatherText, int weatherType, NeuroBLEDataResponse response) { }
    public void sendTomorrowWeather(String low, String high, String weatherText, int weatherType, NeuroBLEDataResponse response) { }
    public void sendBPMCalibration(int high, int low, NeuroBLEDataResponse response) { }
    public void sendBloodSugarCalibration(float bloodSugar, int calibrationType, NeuroBLEDataResponse response) { }
    public void setMeasureSettings() { }
    public void setMeasureInterval(int type, int interval, NeuroBLEDataResponse response) { }
    public void getMeasureInterval(int type, NeuroBLEDataResponse response) { }
    public void paramMeasureStart(int type, NeuroBLEDataResponse response) { }
    public BLEDeviceItem getSelectedDeviceItem() { return null; }
    public void onTimerAction() { }
    public void getRealParameterValue(int type, NeuroBLEDataResponse response) { }
    public boolean isDataHistoryEnabled() { return false; }
    public void getDataHistory(NeuroBLEDataResponse response) { }
    public void getSavedHistory() { }
    public void deleteHistory() { }
    public void settingHandWear(boolean wearLeft) { }
    public void ecgMeasureStart(NeuroBLEDataResponse response) { }
    public void ecgMeasureStop(NeuroBLEDataResponse response) { }
    public void ppgMeasureStart(NeuroBLEDataResponse response) { }
    public void ppgMeasureStop(NeuroBLEDataResponse response) { }
    public void accMeasureStart(NeuroBLEDataResponse response) { }
    public void accMeasureStop(NeuroBLEDataResponse response) { }
    public void edaMeasureStart(NeuroBLEDataResponse response) { }
    public void edaMeasureStop(NeuroBLEDataResponse response) { }
    public void allMeasureStop(NeuroBLEDataResponse response) { }
    public int getEcgDataOnlineFreq() { return 0; }
    public int getEcgDataLoadFreq() { return 0; }
    public void setEcgDataTimeLongMin(int timeMin) { }
    public void setPPGDataTimeLongMin(int timeMin) { }
    public void setAccDataTimeLongMin(int timeMin) { }
    public void setEdaDataTimeLongMin(int timeMin) { }
    public void setEcgDataFreq(int freq) { }
    public void setEdaDataSettings(int param) { }
    public boolean isMeasureEnabled(int measureType) { return false; }
    public void techMeasureStopLoadData() { }
}
