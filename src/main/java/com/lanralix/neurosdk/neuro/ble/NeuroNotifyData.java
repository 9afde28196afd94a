/*
 * Turns the device's notification frames into calibration progress, pulse and SpO2 results and ECG
 * samples, with one shared instance reached through getInstance. A caller picks a mode with
 * calibrationReset, which selects either dataItems or dataItemsBPM. parseNotifyData then copies
 * each frame's command and state bytes into that list's items and, for pulse frames, feeds IR and
 * red samples to HbSpo and stores timed heart-rate and SpO2 points. Mode, lists, indices and last
 * state are static, so every caller shares them, while the results live in the single instance.
 * parseNotifyDataRecordOnline handles the separate ECG stream and hands its samples to a callback.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.content.Context;
import android.util.Log;

import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.data.MeasResult;
import com.lanralix.neurosdk.def.NeuroEcgMeasurement;
import com.lanralix.neurosdk.def.NeuroSettings;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.measure.HbSpo;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;
import com.lanralix.neurosdk.neuro.protocol.Transform;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;

public class NeuroNotifyData {

    public static int TIMEOUT_PULSE;

    static {
        TIMEOUT_PULSE = 60;

    }

    public static final  int MODE_CALIBRATION = 0;
    public static final  int MODE_BPM = 1;
    public static final int MODE_CNT = 2;

    /**
     * Chooses which list every selection and parse method works on; any other value makes them
     * return 0, null or false.
     */
    public static int mode = MODE_CALIBRATION;
    public static final ArrayList<NeuroCalibrationItem>  dataItems = new ArrayList<>();
    public static final ArrayList<NeuroCalibrationItem>  dataItemsBPM = new ArrayList<>();


    private static boolean initialized = false;
    private static int selectedIndex = 0;

    /**
     * indexPulse is the position of the list's last item, where isCurrentCalibrationPulse starts
     * to report true; isHasNextCalibration compares indexPulseSet with indexPulseSetCount.
     */
    private static int indexPulse = 0;
    private static int indexPulseSet = 0;
    private static int indexPulseSetCount = 8;

    /**
     * Receives setNotifyCmd when a NONE or SAVE frame arrives, so it must be set before
     * parseNotifyData sees one.
     */
    private static NeuroBLEApp neuroBLEApp = null;

    public static void setNeuroBLEApp(NeuroBLEApp neuroBLEApp) {
        NeuroNotifyData.neuroBLEApp = neuroBLEApp;
    }


   private static NeuroNotifyData instance = null;

   public static NeuroNotifyData getInstance(){
        if(instance == null){
            instance = new NeuroNotifyData();
        }
        return instance;
    }

    private NeuroNotifyData(){

    }


    /**
     * Clears both item lists and the selection, but does nothing when context is null or
     * initialized is already set.
     */
    public void calibrationInit(Context context) {
        if(NeuroNotifyData.initialized){
            return;
        }
        if(context == null)
            return;

        NeuroNotifyData.dataItems.clear();
        NeuroNotifyData.dataItemsBPM.clear();

        selectedIndex = 0;
        last_state = STATE_NONE;
    }
    /**
     * Puts the chosen list back to STATE_NONE and rewinds the selection. Example: with four items
     * indexPulse becomes 3, so isCurrentCalibrationPulse is true only once selectedIndex reaches
     * the last item; an empty list gives -1 and makes it true at once.
     */
    public void calibrationReset(int _mode) {
        mode = _mode;
        selectedIndex = 0;
        indexPulseSet = 0;
        last_state = STATE_NONE;
        switch (mode){
            case MODE_CALIBRATION: {
                for (NeuroCalibrationItem item : dataItems) {
                    item.state = STATE_NONE;
                }
                indexPulse = dataItems.size() - 1;
                indexPulseSet = 0;
                break;
            }
            case MODE_BPM: {
                for (NeuroCalibrationItem item : dataItemsBPM) {
                    item.state = STATE_NONE;
                }
                indexPulse = dataItemsBPM.size() - 1;
                indexPulseSet = 1;
                break;
            }
        }
        // red_ir_current packs the red current in its upper 16 bits and IR in its lower 16, and
        // each is divided by 10 to fit a command byte. Example: (200 << 16) + 150 gives
        // cmd_notify_ir 15 and cmd_notify_red 20. A tenth above 127 wraps negative in the byte
        // cast.
        PrivateProtocol.cmd_notify_ir = (byte)(((int) (PrivateProtocol.settings.red_ir_current  & 0xFFFF))/10L);
        PrivateProtocol.cmd_notify_red = (byte)(int)((PrivateProtocol.settings.red_ir_current >> 16)/10L);
    }
    /**
     * Returns the command byte of the selected item in the current list, or 0 when selectedIndex
     * is past its end.
     */
    public static  byte getSelectedCmd(){
        switch (mode) {
            case MODE_CALIBRATION: {
                if (selectedIndex >= dataItems.size())
                    return 0;
                return  dataItems.get(selectedIndex).cmd;
            }
            case MODE_BPM: {
                if (selectedIndex >= dataItemsBPM.size())
                    return 0;
                return  dataItemsBPM.get(selectedIndex).cmd;
            }
        }
        return 0;
    }

    public NeuroCalibrationItem getSelectedCalibrationItem() {
        switch (mode) {
            case MODE_CALIBRATION: {
                if(selectedIndex >= dataItems.size())
                    return null;
                return dataItems.get(selectedIndex);
            }
            case MODE_BPM: {
                if(selectedIndex >= dataItemsBPM.size())
                    return null;
                return dataItemsBPM.get(selectedIndex);
            }
        }
        return null;
    }

    /**
     * True when at least one item in the current list reports STATE_DONE, not only when all do.
     */
    public boolean isHasTaskComplete(){
        switch (mode){
            case MODE_CALIBRATION: {
                for (NeuroCalibrationItem item : dataItems) {
                    if (item.state == NeuroNotifyData.STATE_DONE) {
                        return true;
                    }
                }
                break;
            }
            case MODE_BPM: {
                for (NeuroCalibrationItem item : dataItemsBPM) {
                    if (item.state == NeuroNotifyData.STATE_DONE) {
                        return true;
                    }
                }
                break;
            }
        }

        return false;
    }

    /**
     * Only calibration mode allows another pulse setting, and only while indexPulseSet is below
     * indexPulseSetCount (8).
     */
    public boolean isHasNextCalibration(){
        switch (mode){
            case MODE_CALIBRATION: {
                return indexPulseSet < indexPulseSetCount;
            }
            case MODE_BPM: {
                return false;
            }
        }
        return false;
    }
    public boolean isCurrentCalibrationPulse(){
        switch (mode){
            case MODE_CALIBRATION: {
                return  selectedIndex >= indexPulse;
            }
            case MODE_BPM: {
                return  true;
            }
        }
        return false;
    }
    public boolean isHasBPMMeasure(){
        return isHasTaskComplete() && isGoodHbSpoResult();
    }
    private boolean newPulsoximSet(byte ir, byte red, byte cmd_notify_ir, byte cmd_notify_red) {
        PrivateProtocol.cmd_notify_ir = ir;
        PrivateProtocol.cmd_notify_red = red;
        if(PrivateProtocol.cmd_notify_ir == cmd_notify_ir && PrivateProtocol.cmd_notify_red == cmd_notify_red)
        {
            indexPulseSet ++;
            return false;
        }
        return true;
    }

    public void prepareForNextPulseCalibration(){
        clearHbSpoResult();
    }
    public boolean nextCalibration() {
        return true;
    }
    /**
     * Works only in calibration mode, with enough pulse results and two nonzero command bytes. It
     * packs the bytes back into red_ir_current, reversing calibrationReset, and saves the
     * settings. Example: ir 15 and red 20 give (200 << 16) + 150 = 13107350.
     */
    public boolean needSaveCalibrationPulsoxim(Context context){
        switch (mode){
            case MODE_CALIBRATION: {
                if(!isGoodHbSpoResult()){
                    return  false;
                }
                if(PrivateProtocol.cmd_notify_red == 0 || PrivateProtocol.cmd_notify_ir == 0){
                    return  false;
                }
                int red = PrivateProtocol.cmd_notify_red * 10;
                int ir = PrivateProtocol.cmd_notify_ir * 10;
                PrivateProtocol.settings.red_ir_current = (((long) red << 16)) + ir;
                NeuroSettings.savePulsoximSettings(context);
                return true;
            }
        }
        return false;
    }


    private MeasResult measHb = new MeasResult();
    private MeasResult measSpo = new MeasResult();
    private MeasResult measBPM = new MeasResult();
    private final HbSpo hbSpo = new HbSpo();

    private static final boolean needFileHb = false;

    private void clearHbSpoResult() {
        measHb.clear();
        measSpo.clear();
        measBPM.clear();
    }
    /**
     * A result is valid only if it holds a point and its newest point is less than 3000 older than
     * now on the NeyroxTools.getTimeNow clock, so stale readings count as missing.
     */
    private void commitHbSpoResult(){
        long time =  NeyroxTools.getTimeNow();
        measHb.isValid = time - measHb.resultLastTime < 3000 &&  measHb.result.size() > 0;
        measSpo.isValid = time - measSpo.resultLastTime < 3000 &&  measSpo.result.size() > 0;
        measBPM.isValid = time - measBPM.resultLastTime < 3000 &&  measBPM.result.size() > 0;
    }

    /**
     * Needs at least two heart-rate points and one SpO2 point since the last clear, whatever their
     * age; isValid is not consulted.
     */
    public boolean isGoodHbSpoResult(){
        if(measHb.result.size() < 2){
            return false;
        }
        if(measSpo.result.size() < 1){
            return false;
        }
        return true;
    }

    // Status Calibration
    public static final int STATE_NONE = 0;
    /**
     * These values match the state byte data[2] of a calibration frame, which parseNotifyData
     * copies into the item.
     */
    public static final int STATE_IN_PROGRESS = 1;
    public static final int STATE_DONE = 2;

    /**
     * Time of the first DONE frame in an unbroken run of DONE frames.
     */
    private static double last_state_done_sec = 0.0;
    private static int last_state = STATE_NONE;
    private static int last_time = 100;

    private static boolean isCmdCalibration(byte cmd) {
        return cmd == PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_ACC || cmd == PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_EDA || cmd == PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_PUL;
    }
    /**
     * Returns true when the frame changed an item's state, when DONE has lasted over three
     * seconds, or when pulse samples were read. Short, unframed, non-calibration or
     * unknown-command frames give false.
     */
    public boolean parseNotifyData(byte[] data) {
        if (data == null)
            return false;
        if (data.length < 4){
            return false;
        }
        String str = "";
        for(int i = 0; i < data.length; i++)
            str += ' ' + String.format("%X", data[i]);
        Log.d("BLE", "parseNotifyData: " + str + "\n");

        boolean res;
        // 0x5A starts every frame. Byte 1 is the command and byte 2 the state, and in pulse frames
        // the samples start at byte 6.
        if (data[0] != 0x5A) {
            return false;
        }
        ArrayList<NeuroCalibrationItem> listItems;
        switch (mode){
            case MODE_CALIBRATION: {
                listItems = dataItems;
                break;
            }
            case MODE_BPM: {
                listItems = dataItemsBPM;
                break;
            }
            default:
                return false;
        }
        // NONE and SAVE frames make the app send the selected item's command to the device again.
        if(data[1] == PrivateProtocol.CMD_NOTIFY_MODE_NONE){
            if(selectedIndex  < listItems.size()) {
                neuroBLEApp.setNotifyCmd(listItems.get(selectedIndex).cmd);
            }
            return false;
        }
        else if(data[1] == PrivateProtocol.CMD_NOTIFY_MODE_SAVE){
            if(selectedIndex < listItems.size()) {
                neuroBLEApp.setNotifyCmd(listItems.get(selectedIndex).cmd);
            }
            return false;
        }
        else if(!isCmdCalibration(data[1]))
            return false;

        // Every item whose command byte is below the reported one is marked done, so lower command
        // values count as earlier steps; the comparison uses signed bytes.
        for (NeuroCalibrationItem it : listItems) {
            if (it.cmd < data[1]) {
                it.state = STATE_DONE;
            }
        }

        // Update state
        NeuroCalibrationItem item = null;
        for (NeuroCalibrationItem it : listItems) {
            if (it.cmd == data[1]) {
                item = it;
                break;
            }
        }

        if(item == null){
            return false;
        }

        // res records whether the state changed before it is overwritten, so a repeated frame
        // returns false unless a later branch sets it.
        res = item.state != data[2];
        item.state = data[2];

        // Example: DONE frames at 10.0 s, 11.5 s and 13.2 s store 10.0 once. The third gives 3.2 >
        // 3.0 and returns true before any pulse data is read.
        if (data[2] == STATE_DONE) {

            if (last_state != STATE_DONE) {
                last_state_done_sec = NeuroUtil.getCurrentTimeSec();
            }
            last_state = data[2];

            if (NeuroUtil.getCurrentTimeSec() - last_state_done_sec > 3.0f) {
                return true;
            }
        }
        last_state = data[2];

        if (data[1] == PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_PUL) {
            // The state is already stored, so a 4- or 5-byte pulse frame still updates the item
            // but returns false.
            if (data.length < 6)
                return false;

            // Parse data
            final int packet_size = 8;
            // Each 8-byte record holds an IR value and then a red value, both unsigned 32-bit;
            // leftover bytes are ignored. Example: a 29-byte frame leaves 23 bytes, so two records
            // are read and 7 bytes are dropped.
            int sz_total = data.length - 6;
            int cnt = sz_total / packet_size;
            if (cnt > 0) {

                long[] ir = new long[cnt];
                long[] red = new long[cnt];
                int[] ir_ = new int[cnt];
                int[] red_ = new int[cnt];

                // Parse to ir and red
                for (int i = 0; i < cnt; i++) {
                    ir[i] = Transform.getUint32(data, 6 + i * packet_size);
                    red[i] = Transform.getUint32(data, 6 + i * packet_size + 4);
                    ir_[i] = (int)ir[i];
                    red_[i] = (int)red[i];
                }
                // Pulse and SpO2 of the samples so far join the results with the time they came.
                hbSpo.addPoints(ir_, red_);
                long time = NeyroxTools.getTimeNow();
                // A point is added only when HbSpo reports that value valid.
                if (hbSpo.isHrValid()) {
                    measHb.result.add(new MeasDataPoint(time, hbSpo.getHeartRate()));
                    measHb.resultLastTime = time;
                }
                if (hbSpo.isSpo2Valid()) {
                    measSpo.result.add(new MeasDataPoint(time, hbSpo.getSpo2()));
                    measSpo.resultLastTime = time;
                }
                commitHbSpoResult();

                res = true;
            }

            String sResult = "Пульс: ";
            if(!this.measHb.isValid){
                sResult += "- уд/мин   SpO2:";
            }else {
                sResult += String.format("%.0f", measHb.getLastValue()) + " уд/мин   SpO2:";
            }
            if(!this.measSpo.isValid){
                sResult += "- %";
            }else {
                sResult += String.format("%.0f", measSpo.getLastValue()) + " %";
            }
            if(mode == MODE_BPM) {
                if (!this.measBPM.isValid) {
                    sResult += "\nДавление: -";
                } else {
                    sResult += String.format("\nДавление: %.0f/%.0f", measBPM.getLastValue(), measBPM.getLastValue2());
                }
            }
            if(data[3] < 10)
                last_time = 100;
        }
        
        return res;
    }
    private int data_counter = Integer.MIN_VALUE; // no frame yet: the first counter, 0 too, is new
    /**
     * Handles only ECG frames. A frame whose counter byte data[3] equals the previous one is
     * dropped. Each 16-bit value from byte 6 on is divided by 3.3 and truncated, and the list goes
     * to neuroDataResponse. Example: a raw 330 becomes 100. Returns true for any new ECG frame,
     * even one with no samples or no callback.
     */
    public boolean parseNotifyDataRecordOnline(byte[] data, NeuroBLEDataResponse neuroDataResponse) {

        if (data == null)
            return false;
        if (data.length < 4){
            return false;
        }
        String str = "";
        for(int i = 0; i < data.length; i++)
            str += ' ' + String.format("%X", data[i]);
        Log.d("BLE", "parseNotifyData: " + str + "\n");

        if (data[0] != 0x5A) {
            return false;
        }
        if(data[1] == PrivateProtocol.CMD_NOTIFY_MODE_ECG) {

            if (data.length < 6){
                return false;
            }
            if(data_counter == data[3]) {
                return false;
            }
            data_counter = data[3];
            int sz_total = data.length - 6;
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = 0; i < sz_total; i+= 2) {
                int d1 = Transform.getUint16(data, i + 6);
                list.add((int)(d1 / 3.3));
            }

            if (list.size() > 0 && neuroDataResponse != null) {
                neuroDataResponse.onDataResponse(0, new NeuroEcgMeasurement(2,
                        list, 0.0));
            }

            return  true;
        } else if(data[1] == PrivateProtocol.CMD_NOTIFY_MODE_EDA) {

        }

        return false;
    }


}
