/*
 * Runs a chunked download of a record stream and decodes its bytes by program type.
 * techStartSequence resets the shared PrivateProtocol counters and queues command 13. The header
 * payload goes to techUpdateHeader, which reads the total size, and each data payload goes to
 * techUpdateRecord, which decodes one chunk and advances the address. After either call,
 * techParseState queues command 14 for the next chunk, or command 15 once the address reaches the
 * size, and reports progress. CurrentMode.mode_program picks the decoder, and bytes that do not
 * fill a whole record are kept in remain_data and put in front of the next chunk.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.content.Context;
import android.util.Log;

import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.neuro.protocol.CurrentMode;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;
import com.lanralix.neurosdk.neuro.protocol.Transform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Progress state (active flag, step, size, address) lives in static PrivateProtocol fields, not in
 * this object, so every instance and every other reader of PrivateProtocol sees the same sequence.
 */
public class NeuroBLEAppTech {
    private Context context;
    private boolean isDemoMode;

    /**
     * Receives numbered events: 21 when a sequence or header starts, 22 with the total size, 24
     * with size/address/step progress, and 20 with the error flag at stop.
     */
    private NeuroBLEAppStateListener stateListener = null;
    public NeuroBLEAppTech()
    {
    }
    public void initContext(Context mContext, boolean isDemoMode)
    {
        this.context=mContext;
        this.isDemoMode = isDemoMode;
    }
    private NeuroBLEApp neuroBLEApp = null;
    /**
     * Must be set before techStartSequence or any header or record call, because techStartSequence
     * and techParseState queue commands through neuroBLEApp without a null check.
     */
    public void setNeuroBLEApp(NeuroBLEApp neuroBLEApp)
    {
        this.neuroBLEApp = neuroBLEApp;
    }
    /**
     * The same listener is passed on to the ECG collector, so ECG output and sequence events go to
     * one receiver.
     */
    public void setListeners(NeuroBLEAppStateListener stateListener)
    {
        this.stateListener = stateListener;
        techCurrentDataEcg.setStateListener(stateListener);
    }
    private CurrentDataOnlineListener currentDataOnlineListener = null;
    /**
     * Gets one list of decoded values per chunk in program 0x18, and onDataEnd when a program-24
     * sequence stops.
     */
    public void setCurrentDataOnlineListener(CurrentDataOnlineListener listener)
    {
        currentDataOnlineListener = listener;
    }
    private NeuroBLEDataResponse responseHistory = null;
    public void setResponseHistory(NeuroBLEDataResponse response)
    {
        responseHistory = response;
    }

    /**
     * The counters must be zeroed before the start helpers and before command 13 is queued,
     * because every record decoder compares the incoming address with tech_current_adress, which
     * starts at 0.
     */
    public void techStartSequence() {
        Log.println(Log.INFO, "TECH SEQ", "startSequance");
        PrivateProtocol.tech_is_active = true;
        PrivateProtocol.tech_step = 0;
        PrivateProtocol.tech_size = 0;
        PrivateProtocol.tech_current_adress = 0;
        // Program 10 uses the ECG decoders. Every other value uses the tech decoders, which act
        // only on 0x14, 0x15, 0x16 and 0x18.
        switch (CurrentMode.mode_program) {
            case 10:
                startEcgSequance();
                break;
            default:
                startTechSequance();
                break;
        }
        if (stateListener != null)
            stateListener.onLoadData(21, null);
        neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(13));
    }

    /**
     * Clears the active flag and reports event 20 with the "error" flag. A history download
     * (program 24) then ends in onDataEnd and the answer of getDataHistory's response.
     */
    public void techStopSequence(boolean isError)
    {
        PrivateProtocol.tech_is_active = false;
        PrivateProtocol.tech_step = 0;
        // For program 24, stopTechSequance sends its own event 24 before the event 20 sent below,
        // so listeners see a final progress event first.
        switch (CurrentMode.mode_program) {
            case 10:stopEcgSequance(isError);break;
            default:stopTechSequance(isError);break;
        }
        if (stateListener != null)
        {
            HashMap<String, Object> resultError = new HashMap<>(1);
            resultError.put("error", isError);
            stateListener.onLoadData(20, resultError);
        }
        // 24 is the same program as 0x18, the stored-measurement download. The history response
        // gets 1 on error and 0 otherwise.
        if (CurrentMode.mode_program == 24)
        {
            if (currentDataOnlineListener != null)
                currentDataOnlineListener.onDataEnd();
            if (responseHistory != null)
                responseHistory.onDataResponse(isError ? 1 : 0, null);
        }
    }

    /**
     * Reads the total size from the header, reports it as event 22, and then sets step 2 so
     * techParseState asks for the first chunk.
     */
    public void techUpdateHeader(byte[] data)
    {
        if (stateListener != null)
            stateListener.onLoadData(21, null);
        switch (CurrentMode.mode_program) {
            case 10:updateEcgHeader(data); break;
            default:updateTechHeader(data); break;
        }
        if (stateListener != null)
        {
            HashMap<String, Object> resultSize = new HashMap<>(1);
            resultSize.put("size", (int)PrivateProtocol.tech_size);
            stateListener.onLoadData(22, resultSize);
        }
        // If the header gave size 0, or was too short and left size at 0, techParseState sees
        // address 0 >= 0 and moves straight to step 3, queuing command 15 instead of 14.
        PrivateProtocol.tech_step = 2;
        techParseState();
    }

    public void techUpdateRecord(byte[] data)
    {
        switch (CurrentMode.mode_program) {
            case 10:updateEcgRecord(data);break;
            default:updateTechRecord(data);break;
        }
        techParseState();
    }

    /**
     * The size check comes first, so a chunk that brings the address up to or past the size ends
     * the loop with command 15 right away. A decoder sets tech_size to the current address when a
     * chunk is empty or out of order, which ends the loop the same way. Any other step value
     * queues nothing but still reports progress.
     */
    private void techParseState()
    {
        if (PrivateProtocol.tech_current_adress >= PrivateProtocol.tech_size)
            PrivateProtocol.tech_step = 3;
        if (PrivateProtocol.tech_step == 2)
            neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(14));
        else if (PrivateProtocol.tech_step == 3)
            neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(15));

        if (stateListener != null)
        {
            HashMap<String, Object> resultInfo = new HashMap<>(3);
            resultInfo.put("size", (int)PrivateProtocol.tech_size);
            resultInfo.put("address", (int)PrivateProtocol.tech_current_adress);
            resultInfo.put("step", PrivateProtocol.tech_step);
            stateListener.onLoadData(24, resultInfo);
        }
    }
    /**
     * True from techStartSequence until techStopSequence.
     */
    public boolean isTechRecord()
    {
        return PrivateProtocol.tech_is_active;
    }
    private TechCurrentDataEcg techCurrentDataEcg = new TechCurrentDataEcg();
    /**
     * Drops leftover bytes from any earlier sequence so the first ECG chunk starts on a sample
     * boundary.
     */
    private void startEcgSequance() {
        remain_data = null;
    }
    private void stopEcgSequance(boolean error) {
        Log.println(Log.INFO, "TECH SEQ", "stopEcgSequance error = "+error);
    }
    /**
     * The first 4 bytes are the total payload size as a 32-bit unsigned value. A shorter header
     * only logs an error and leaves tech_size at 0.
     */
    private void updateEcgHeader(byte[] data)
    {
        if (data.length < 4)
        {
            stopEcgSequance(true);
            return;
        }
        PrivateProtocol.tech_size = Transform.getUint32(data, 0);
        Log.println(Log.INFO, "TECH SEQ", "updateEcgHeader: tech_size = " + PrivateProtocol.tech_size );
        techCurrentDataEcg.startFile(true);
    }
    /**
     * The payload is a 4-byte address, a 4-byte length, then that many data bytes. A chunk shorter
     * than 8 bytes only logs an error and leaves the address unchanged.
     */
    private void updateEcgRecord(byte[] data) {
        if (data.length < 8)
        {
            stopEcgSequance(true);
            return;
        }
        long adress = Transform.getUint32(data, 0);
        long sz = Transform.getUint32(data, 4);
        Log.println(Log.INFO, "TECH SEQ", "updateEcgRecord: adress = " + adress + ", sz = "  + sz );
        // A zero length, or an address other than the one expected next, counts as end of data.
        // Shrinking tech_size to the current address makes techParseState choose step 3.
        if (sz == 0 || PrivateProtocol.tech_current_adress != adress)
        {
            PrivateProtocol.tech_size = PrivateProtocol.tech_current_adress;
            return;
        }
        // If the packet holds fewer bytes than its length field claims, only the bytes actually
        // present are used.
        if (data.length < sz + 8)
            sz = data.length - 8;
        long sz_total = sz;

        byte[] input;
        // Leftover bytes from the last chunk go first, so a sample split across two chunks is put
        // back together. For example, 1 leftover byte plus 5 new bytes gives 6 bytes, which is 3
        // samples.
        if (remain_data != null) {
            input = new byte[(int)(sz)+remain_data.length];
            for (int i = 0; i < remain_data.length; i++)
                input[i] = remain_data[i];
            for (int i = 0; i < (int)sz; i++)
                input[i+remain_data.length] = data[i+8];
            sz_total = sz + remain_data.length;
        }
        else {
            input = new byte[(int)(sz)];
            for (int i = 0; i < (int)sz; i++)
                input[i] = data[i+8];
        }
        // Each sample is a 16-bit unsigned value divided by 3300.0. For example, a raw value of
        // 1650 becomes 0.5.
        final int packet_size = 2;
        int cnt = (int)(sz_total / packet_size);
        double[] values = new double[cnt];
        for (int i = 0; i < cnt; i++)
        {
            int d = Transform.getUint16(input, i*packet_size);
            values[i] = ((double)(d) / 3300.0);
        }
        techCurrentDataEcg.addEcgMv(values);
        // An odd byte at the end is saved for the next chunk. With no leftover, 5 new bytes give 2
        // samples and 1 saved byte.
        if (sz_total > cnt*packet_size)
        {
            int len = (int)(sz_total - cnt*packet_size);
            remain_data = new byte[len];
            for (int i = 0; i < len; i++)
                remain_data[i] = input[cnt*packet_size+i];
        }
        else
            remain_data = null;
        // The address moves by the new payload length only, not by the carried bytes, because
        // those were already counted when they arrived.
        PrivateProtocol.tech_current_adress += sz;
    }

    /**
     * Shared by the ECG and tech decoders. Each start helper clears it.
     */
    private byte[] remain_data = null;
    private final static int MEASUREMENT_REC_BLOCK = 16; // size of data block of measulement record
    /**
     * Type codes read from byte 0 of each 16-byte stored-measurement block. A block with any other
     * code matches no case, but its 16 bytes are still consumed.
     */
    private final static int MEAS_PARAMETER_Z = 0;
    private final static int MEAS_PARAMETER_TEMP = 1;
    private final static int MEAS_PARAMETER_PULSE = 2;
    private final static int MEAS_PARAMETER_SPO2 = 3;
    private final static int MEAS_PARAMETER_MOVES = 4;
    private final static int MEAS_PARAMETER_Z_1KHZ = 5;
    private final static int MEAS_PARAMETER_Z2 = 6;
    private final static int MEAS_PARAMETER_DATE_TIME = 10;


    /**
     * Also resets the Z-time baseline so a new sequence's timestamps do not have to be greater
     * than the last sequence's.
     */
    private void startTechSequance() {
        remain_data = null;
        last_time_z_sec = 0;
    }
    private void stopTechSequance(boolean error) {
        Log.println(Log.INFO, "TECH SEQ", "stopTechSequance error = "+error);
        if (CurrentMode.mode_program == 24) // Rec Load Data
        {
            // Puts the address one below the size so the progress event reports the download as
            // almost complete, not at its last real position.
            PrivateProtocol.tech_current_adress = PrivateProtocol.tech_size-1;
            if (stateListener != null)
                stateListener.onLoadData(24, null);
        }
    }
    /**
     * Reads only the 4-byte total size. On a short header, stopTechSequance logs the error and,
     * for program 24, also changes the address and sends event 24.
     */
    private void updateTechHeader(byte[] data)
    {
        if (data.length < 4)
        {
            stopTechSequance(true);
            return;
        }
        PrivateProtocol.tech_size = Transform.getUint32(data, 0);
        Log.println(Log.INFO, "TECH SEQ", "updateTechHeader: tech_size = " + PrivateProtocol.tech_size );
    }
    /**
     * Same chunk layout, end-of-data rule and leftover handling as the ECG decoder. Each 6-byte
     * record holds three values, read with getInt14Double at offsets 0, 2 and 4.
     */
    private void updateTechRecordAcc(byte[] data)
    {
        if (data.length < 8)
        {
            stopTechSequance(true);
            return;
        }
        long adress = Transform.getUint32(data, 0);
        long sz = Transform.getUint32(data, 4);
        if (sz == 0 || PrivateProtocol.tech_current_adress != adress)
        {
            PrivateProtocol.tech_size = PrivateProtocol.tech_current_adress;
            return;
        }
        if (data.length < sz+8)
            sz = data.length - 8;
        long sz_total = sz;

        byte[] input;
        if (remain_data != null) {
            input = new byte[(int)(sz)+remain_data.length];
            for (int i = 0; i < remain_data.length; i++)
                input[i] = remain_data[i];
            for (int i = 0; i < (int)sz; i++)
                input[i+remain_data.length] = data[i+8];
            sz_total = sz + remain_data.length;
        }
        else {
            input = new byte[(int)(sz)];
            for (int i = 0; i < (int)sz; i++)
                input[i] = data[i+8];
        }
        final int packet_size = 6;
        int cnt = (int)(sz_total / packet_size);
        double[] acc = new double[cnt * 3];
        for (int i = 0; i < cnt; i++)
        {
            acc[i*3] = Transform.getInt14Double(input, i*packet_size);
            acc[i*3+1] = Transform.getInt14Double(input, i*packet_size+2);
            acc[i*3+2] = Transform.getInt14Double(input, i*packet_size+4);
        }
        if (sz_total > cnt*packet_size)
        {
            int len = (int)(sz_total - cnt*packet_size);
            remain_data = new byte[len];
            for (int i = 0; i < len; i++)
                remain_data[i] = input[cnt*packet_size+i];
        }
        else
            remain_data = null;
        PrivateProtocol.tech_current_adress += sz;
    }


    /**
     * Base date and time for stored measurements. They start at 01.01.2021 00:00:00 and change
     * only when a DATE_TIME block is decoded, and they are kept across chunks and sequences.
     */
    private Date dateLoadDataRec = new Date();
    private int rec_year = 2021;
    private int rec_mon = 1;
    private int rec_day = 1;
    private int rec_hour = 0;
    private int rec_min = 0;
    private int rec_sec = 0;



    /**
     * Each 16-byte block holds a type code in byte 0. For measurements, a 32-bit value follows at
     * offset 1 and a 32-bit seconds offset at offset 5. A DATE_TIME block changes the base date
     * for the blocks after it, including later blocks in the same chunk.
     */
    private void updateTechRecordLoadData(byte[] data)
    {
        if (data.length < 8)
        {
            stopTechSequance(true);
            return;
        }
        long adress = Transform.getUint32(data, 0);
        long sz = Transform.getUint32(data, 4);
        if (sz == 0 || PrivateProtocol.tech_current_adress != adress)
        {
            PrivateProtocol.tech_size = PrivateProtocol.tech_current_adress;
            return;
        }
        if (data.length < sz+8)
            sz = data.length - 8;
        long sz_total = sz;

        byte[] input;
        if (remain_data != null) {
            input = new byte[(int)(sz)+remain_data.length];
            for (int i = 0; i < remain_data.length; i++)
                input[i] = remain_data[i];
            for (int i = 0; i < (int)sz; i++)
                input[i+remain_data.length] = data[i+8];
            sz_total = sz + remain_data.length;
        }
        else {
            input = new byte[(int)(sz)];
            for (int i = 0; i < (int)sz; i++)
                input[i] = data[i+8];
        }
        ArrayList<NeuroParameterValue> list = new ArrayList<>();

        final int packet_size = MEASUREMENT_REC_BLOCK;
        int cnt = (int)(sz_total / packet_size);
        int last_value_time = -1;
        for (int i = 0; i < cnt; i++)
        {
            double value = (double)Transform.getUint32(input, i*MEASUREMENT_REC_BLOCK+1);
            int value_time = (int)Transform.getUint32(input, i*MEASUREMENT_REC_BLOCK+5);
            if (value_time != last_value_time)
            {
                last_value_time = value_time;
            }
            Date dvalue = new Date();
            // A measurement's time is the base time plus its seconds offset. A DATE_TIME block
            // keeps the current time here because its own timestamp is never used.
            if (input[i*MEASUREMENT_REC_BLOCK] != MEAS_PARAMETER_DATE_TIME)
            {
                // The offset is added to the seconds field and left for lenient date parsing to
                // roll over. For example, a base of 10:00:00 with offset 90 gives 10:01:30.
                dvalue = getDateWithCheck(rec_day, rec_mon, rec_year, rec_hour, rec_min, rec_sec+value_time);
            }
            long timeMs = dvalue.getTime();
            switch (input[i*MEASUREMENT_REC_BLOCK]) {
                case MEAS_PARAMETER_Z:
                    Log.println(Log.INFO, "GOT", "Zi = " + value); break;
                case MEAS_PARAMETER_TEMP:
                    // Temperature is stored in hundredths, so a raw value of 3650 becomes 36.5
                    // under id 1.
                    Log.println(Log.INFO, "GOT", "temp = " + (value / 100)); list.add(new NeuroParameterValue(1, timeMs, (value / 100.0)));
                    break;
                case MEAS_PARAMETER_PULSE:
                    Log.println(Log.INFO, "GOT", "pulse = " + Math.round(value / 100));
                    // Pulse is also in hundredths but is rounded to a whole number, so 7240
                    // becomes 72 under id 2. SpO2 keeps its fraction under id 4, and moves are
                    // sent raw under id 5.
                    list.add(new NeuroParameterValue(2, timeMs, Math.round(value / 100))); break;
                case MEAS_PARAMETER_SPO2:
                    Log.println(Log.INFO, "GOT", "spo2 = " + (value / 100));
                    list.add(new NeuroParameterValue(4, timeMs, (value / 100))); break;
                case MEAS_PARAMETER_MOVES:
                    Log.println(Log.INFO, "GOT", "moves = " + value); list.add(new NeuroParameterValue(5, timeMs, value)); break;
                case MEAS_PARAMETER_Z_1KHZ:
                    Log.println(Log.INFO, "GOT", "Z1kHZ = " + value); break;
                case MEAS_PARAMETER_Z2:
                    Log.println(Log.INFO, "GOT", "Z100kHz = " + value); break;
                case MEAS_PARAMETER_DATE_TIME:
                    // Date layout in the block: year as 16 bits at offset 1, then month, day,
                    // hour, minute and second as single bytes at offsets 3 to 7.
                    rec_year = Transform.getUint16(input, i*MEASUREMENT_REC_BLOCK+1);
                    rec_mon = input[i*MEASUREMENT_REC_BLOCK+3];
                    rec_day = input[i*MEASUREMENT_REC_BLOCK+4];
                    rec_hour = input[i*MEASUREMENT_REC_BLOCK+5];
                    rec_min = input[i*MEASUREMENT_REC_BLOCK+6];
                    rec_sec = input[i*MEASUREMENT_REC_BLOCK+7];
                    String strDateTime = dateToString(rec_day, rec_mon, rec_year, rec_hour, rec_min, rec_sec);
                    Log.println(Log.INFO, "GOT", "dateTime = "+strDateTime);
                    dateLoadDataRec = NeuroBLEAppTech.getDateFromString(strDateTime);
                    break;
            }
        }
        // The list is sent once per chunk, even when it is empty. Z-type values are only logged
        // and never added to it.
        if (currentDataOnlineListener != null)
            currentDataOnlineListener.gotDataOnline(list);
        if (sz_total > cnt*packet_size)
        {
            int len = (int)(sz_total - cnt*packet_size);
            remain_data = new byte[len];
            for (int i = 0; i < len; i++)
                remain_data[i] = input[cnt*packet_size+i];
        }
        else
            remain_data = null;

        PrivateProtocol.tech_current_adress += sz;
    }

    /**
     * Pads each part with zeros into dd.MM.yyyy HH:mm:ss. For example, (5, 3, 2021, 9, 7, 2)
     * becomes "05.03.2021 09:07:02", the form getDateFromString parses.
     */
    private String dateToString(int day, int mon, int year, int hour, int min, int sec) {
        String ss;
        ss = Integer.toString(day);
        while (ss.length() < 2)
            ss = "0" + ss;
        String strDateTime = ss + ".";
        ss = Integer.toString(mon);
        while (ss.length() < 2)
            ss = "0" + ss;
        strDateTime += ss + ".";
        ss = Integer.toString(year);
        while (ss.length() < 4)
            ss = "0" + ss;
        strDateTime += ss + " ";
        ss = Integer.toString(hour);
        while (ss.length() < 2)
            ss = "0" + ss;
        strDateTime += ss + ":";
        ss = Integer.toString(min);
        while (ss.length() < 2)
            ss = "0" + ss;
        strDateTime += ss + ":";
        ss = Integer.toString(sec);
        while (ss.length() < 2)
            ss = "0" + ss;
        strDateTime += ss;
        return strDateTime;
    }


    /**
     * Same chunk handling as the other decoders. Each 8-byte record holds two 32-bit unsigned
     * values, at offsets 0 and 4.
     */
    private void updateTechRecordPulse(byte[] data) {
        if (data.length < 8)
        {
            stopTechSequance(true);
            return;
        }
        long adress = Transform.getUint32(data, 0);
        long sz = Transform.getUint32(data, 4);
        Log.println(Log.INFO, "TECH SEQ", "updateTechRecordPulse: adress = " + adress + ", sz = "  + sz );
        if (sz == 0 || PrivateProtocol.tech_current_adress != adress)
        {
            PrivateProtocol.tech_size = PrivateProtocol.tech_current_adress;
            return;
        }
        if (data.length < sz+8)
            sz = data.length - 8;
        long sz_total = sz;

        byte[] input;
        if (remain_data != null) {
            input = new byte[(int)(sz)+remain_data.length];
            for (int i = 0; i < remain_data.length; i++)
                input[i] = remain_data[i];
            for (int i = 0; i < (int)sz; i++)
                input[i+remain_data.length] = data[i+8];
            sz_total = sz + remain_data.length;
        }
        else {
            input = new byte[(int)(sz)];
            for (int i = 0; i < (int)sz; i++)
                input[i] = data[i+8];
        }
        final int packet_size = 8;
        int cnt = (int)(sz_total / packet_size);
        double[] pulse = new double[cnt * 2];
        for (int i = 0; i < cnt; i++)
        {
            pulse[i*2] = (double)Transform.getUint32(input, i*packet_size); //pulse
            pulse[i*2+1] = (double)Transform.getUint32(input, i*packet_size+4);  //spo2
        }
        if (sz_total > cnt*packet_size)
        {
            int len = (int)(sz_total - cnt*packet_size);
            remain_data = new byte[len];
            for (int i = 0; i < len; i++)
                remain_data[i] = input[cnt*packet_size+i];
        }
        else
            remain_data = null;
        PrivateProtocol.tech_current_adress += sz;
        Log.println(Log.INFO, "TECH SEQ", "updateTechRecordPulse: tech_size = " + PrivateProtocol.tech_size );
    }
    /**
     * The last Z timestamp given out, in milliseconds. It is reset only by startTechSequance.
     */
    private long last_time_z_sec = 0;
    /**
     * Each 12-byte record holds two 32-bit floats and a 32-bit time in seconds at offset 8, which
     * is turned into milliseconds.
     */
    private void updateTechRecordZ(byte[] data)
    {
        if (data.length < 8)
        {
            stopTechSequance(true);
            return;
        }
        long adress = Transform.getUint32(data, 0);
        long sz = Transform.getUint32(data, 4);
        Log.println(Log.INFO, "TECH SEQ", "updateTechRecordZ: adress = " + adress + ", sz = "  + sz );
        if (sz == 0 || PrivateProtocol.tech_current_adress != adress)
        {
            PrivateProtocol.tech_size = PrivateProtocol.tech_current_adress;
            return;
        }
        if (data.length < sz+8)
            sz = data.length - 8;
        long sz_total = sz;

        byte[] input;
        if (remain_data != null) {
            input = new byte[(int)(sz)+remain_data.length];
            for (int i = 0; i < remain_data.length; i++)
                input[i] = remain_data[i];
            for (int i = 0; i < (int)sz; i++)
                input[i+remain_data.length] = data[i+8];
            sz_total = sz + remain_data.length;
        }
        else {
            input = new byte[(int)(sz)];
            for (int i = 0; i < (int)sz; i++)
                input[i] = data[i+8];
        }
        final int packet_size = 12;
        int cnt = (int)(sz_total / packet_size);
        double[] z = new double[cnt * 2];
        long[] times = new long[cnt];
        for (int i = 0; i < cnt; i++)
        {
            z[i*2] = (double)Transform.getFloat32(input, i*packet_size);  //z1
            z[i*2+1] = (double)Transform.getFloat32(input, i*packet_size+4);  //z2
            times[i] = 1000*Transform.getUint32(input, i*packet_size+8);  //time
            // Keeps the times strictly increasing. For example, two records both at 5 s become
            // 5000 and 5100 ms.
            if (times[i] <= last_time_z_sec)
                times[i] = last_time_z_sec+100;
            last_time_z_sec = times[i];
        }
        if (sz_total > cnt*packet_size)
        {
            int len = (int)(sz_total - cnt*packet_size);
            remain_data = new byte[len];
            for (int i = 0; i < len; i++)
                remain_data[i] = input[cnt*packet_size+i];
        }
        else
            remain_data = null;
        PrivateProtocol.tech_current_adress += sz;
    }

    /**
     * Program codes 0x14, 0x15, 0x16 and 0x18 each have a decoder. Any other code decodes nothing
     * and leaves the address where it was.
     */
    private void updateTechRecord(byte[] data)
    {
        switch (CurrentMode.mode_program) {
            case 0x14: updateTechRecordAcc(data);break; //0x14 - accelerometer
            case 0x15: updateTechRecordPulse(data); break; //0x15 - pulse
            case 0x16: updateTechRecordZ(data); break; //0x16 - z
            case 0x18: updateTechRecordLoadData(data); break; //0x18 - LoadData
        }
    }

    /**
     * Same as the six-argument form with seconds set to 0.
     */
    private static Date getDateWithCheck(int day, int mon, int year, int h, int min) {
        return NeuroBLEAppTech.getDateWithCheck(day, mon, year, h, min, 0);
    }
    /**
     * Pushes out-of-range days and months into nearby months before parsing. For example, day 0,
     * month 1, 2021 becomes day 31, month 0, and then month 12 of 2020, giving 31/12/2020.
     */
    public static Date getDateWithCheck(int day, int mon, int year, int h, int min, int sec) {
        while (day  <  1)
        {
            day = day + 31;
            mon = mon - 1;
        }
        // Handles day 29 or later in February of a year not divisible by 4. The 30-day-month rule
        // below applies only in such years as well.
        if (day >= 29 && mon == 2 && year%4 != 0)
        {
            day = day - 28;
            mon = mon + 1;
        }
        if (day > 30 && (mon == 4 || mon == 6 || mon == 9 || mon == 11) && year%4 != 0)
        {
            day = day - 30;
            mon = mon + 1;
        }
        while (mon  <  1)
        {
            mon = mon + 12;
            year = year - 1;
        }
        while (mon  >  12)
        {
            mon = mon - 12;
            year = year + 1;
        }
        // Fields are written without padding and parsed with SimpleDateFormat's default lenient
        // rules, so seconds or minutes past 59 roll forward. If parsing fails, the current time is
        // returned.
        String stringDate = String.format("%d/%d/%d %d:%d:%d",day, mon, year, h, min, sec);
        Date dateStart = new Date();
        try {
            dateStart = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(stringDate);
        }
        catch (Exception ex)
        {
        }
        return dateStart;
    }
    /**
     * Parses the dd.MM.yyyy HH:mm:ss form that dateToString builds. If parsing fails, the current
     * time is returned.
     */
    public static Date getDateFromString(String strDateTime) {
        Date dateStart = new Date();
        try {
            dateStart = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(strDateTime);
        }
        catch (Exception ex)
        {
        }
        return dateStart;
    }

}
