package com.lanralix.neurosdk.def;

import java.util.ArrayList;

/**
 * Interface for listener get data online.
 */
public interface CurrentDataOnlineListener {
    /**
     * Event for devices that have a continuous data stream.
     * @param dataLst Array of measured parameters
     * */
    void gotDataOnline(ArrayList<NeuroParameterValue> dataLst);

    /**
     * Event for loading offline data, when data ends.
     * */
    void onDataEnd();

    /**
     * Event for evice support some events, ex. SOS events, Find device alert.
     * ex. Code_DeviceNeurotracker - NeuroCode.EVENT_TYPE_FIND_MOBILE
     * @param iAction Id of device, ex. Code_DeviceNeurotracker, Code_DeviceNeyrox
     * @param param Parameters of some events, or null
     * */
    void onEvent(int iAction, Object param);
}
