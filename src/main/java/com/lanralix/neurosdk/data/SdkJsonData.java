/*
 * Turns ECG samples, RR points, spectrum and Baevskii results and firmware versions into JSON text
 * of the form {"list":[...]}. The load methods split a series into chunks of settings.packSize,
 * and each chunk goes to a Listener as a map that holds the JSON string under "list" plus size,
 * address, date and type fields. JSON errors are printed and not rethrown, so a caller gets
 * whatever object was built before the failure, often "{}".
 */
package com.lanralix.neurosdk.data;

import com.lanralix.neurosdk.def.NeuroCode;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.ota.FwareVersion;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Added data from packages
 */

public class SdkJsonData {
    /**
     * Field names inside the JSON; KEY_LIST also names the map entry that carries the JSON string
     * in each packet.
     */
    public static final String KEY_FREQ = "freq";
    public static final String KEY_ECG = "ecg";
    public static final String KEY_LIST = "list";
    public static final String KEY_RR = "rr";
    public static final String KEY_TIMES = "times";
    public static final String KEY_MO = "Mo";
    public static final String KEY_AMO = "AMo";
    public static final String KEY_DX = "DX";
    public static final String KEY_IN = "IN";
    public static final String KEY_HF = "HF";
    public static final String KEY_LF = "LF";
    public static final String KEY_VLF = "VLF";
    public static final String KEY_ULF = "ULF";
    public static final String KEY_SPECTR_TYPE = "spType";
    public static final String KEY_SPECTR_VAL = "spVal";
    public static final String KEY_SPECTR_X = "spFreq";
    /**
     * For ecg
     */
    public static String convertEcgToJson(final int freq, ArrayList<Integer> ecgDataMv) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray ecgData = new JSONArray();
        // A NaN or infinite double makes org.json throw here, and the catch then returns "{}"
        // because "list" was never added.
        try {
            for (int k=0; k<ecgDataMv.size(); k++) {
                ecgData.put(ecgDataMv.get(k));
            }
            JSONObject jobject = new JSONObject();
            // Output shape: {"list":[{"freq":250,"ecg":[12,15,...]}]}, one object holding all the
            // given samples.
            jobject.put(KEY_FREQ, freq);
            jobject.put(KEY_ECG, ecgData);
            jsonArray.put(jobject);
            obj.put(KEY_LIST, jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }
    /**
     * For HRV
     */
    public static String convertRrToJson(final int freq, final ArrayList<MeasDataPoint> values) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONArray rrValue = new JSONArray();
        JSONArray rrTimes = new JSONArray();

        try {
            for (int k=0; k<values.size(); k++) {
                rrValue.put(values.get(k).getY());
                // Values and times are written as two parallel arrays in list order, so index k of
                // "rr" pairs with index k of "times".
                rrTimes.put(values.get(k).getX());
            }

            JSONObject jobject = new JSONObject();
            jobject.put(KEY_FREQ, freq);
            jobject.put(KEY_RR, rrValue);
            jobject.put(KEY_TIMES, rrTimes);
            jsonArray.put(jobject);
            obj.put(KEY_LIST, jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj.toString();
    }
    /**
     * Fill map for ecg or hrv
     */
    public static void fillMapParams(HashMap<String, Object> map, final int size, final int index, final long dateMs) {
        // size is the whole series length, not the chunk's; address is the index of the chunk's
        // first element; step and type are fixed at 2 and 0.
        map.put("size", size);
        map.put("address", index);
        map.put("date_start", dateMs);
        map.put("step", 2);
        map.put("type", 0);
    }
    /**
     * Ecg data
     */
    public static void convertEcgDataLoadToJson(SdkJsonDataLoadEcgSettings settings, final ArrayList<Integer> ecgDataMv,
                                                final Listener listener)
    {
        // Null settings or listener returns without sending anything; the sample list itself is
        // not null-checked.
        if (null == settings) return;
        if (null == listener) return;

        int address = 0;
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i=0; i<ecgDataMv.size(); i++) {
            list.add(ecgDataMv.get(i));
            // A chunk is sent once it reaches packSize; a packSize of 0 or less sends each sample
            // alone because the size is at least 1 after the add.
            if (list.size() >= settings.packSize) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                fillMapParams(map, ecgDataMv.size(), address, settings.timeStartMs);
                map.put(KEY_LIST, convertEcgToJson(settings.freq, list));
                listener.onPacketReady(map);
                // next
                list.clear();
                // Next chunk starts after i: with packSize 3 and 7 samples, packets go out at
                // addresses 0, 3 and 6 holding 3, 3 and 1 samples, each with size 7.
                address = i+1;
            }
        }
        // last
        if (list.size() > 0) {
            // The leftover samples go out as one short packet; an empty input sends nothing.
            HashMap<String, Object> map = new HashMap<String, Object>();
            fillMapParams(map, ecgDataMv.size(), address, settings.timeStartMs);
            map.put(KEY_LIST, convertEcgToJson(settings.freq, list));
            listener.onPacketReady(map);
        }
    }
    /**
     * HRV (rr) data
     */
    public static void convertRrDataLoadToJson(SdkJsonDataLoadEcgSettings settings, final ArrayList<MeasDataPoint> values,
                                               final Listener listener)
    {
        if (null == settings) return;
        if (null == listener) return;

        int address = 0;
        ArrayList<MeasDataPoint> list = new ArrayList<MeasDataPoint>();
        for (int i=0; i<values.size(); i++) {
            list.add(values.get(i));
            // Same chunking as the ECG case, with the RR values and times as the JSON.
            if (list.size() >= settings.packSize) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                fillMapParams(map, values.size(), address, settings.timeStartMs);
                map.put(KEY_LIST, convertRrToJson(settings.freq, list));
                listener.onPacketReady(map);
                // next
                list.clear();
                address = i+1;
            }
        }
        // last
        if (list.size() > 0) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            fillMapParams(map, values.size(), address, settings.timeStartMs);
            map.put(KEY_LIST, convertRrToJson(settings.freq, list));
            listener.onPacketReady(map);
        }
    }
    /**
     * Spectrum data
     */
    public static String convertSpectrumToJson(final int freq, final SdkJsonDataBaevskii data) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONArray spValue = new JSONArray();
        JSONArray spTimes = new JSONArray();

        try {
            // Spectrum points become a value array and a frequency array, labelled with
            // spectrTitle under "spType".
            for (int k=0; k<data.spectrValues.size(); k++) {
                spValue.put(data.spectrValues.get(k).getY());
                spTimes.put(data.spectrValues.get(k).getX());
            }

            JSONObject jobject = new JSONObject();
            jobject.put(KEY_FREQ, freq);
            jobject.put(KEY_SPECTR_TYPE, data.spectrTitle);
            jobject.put(KEY_SPECTR_VAL, spValue);
            jobject.put(KEY_SPECTR_X, spTimes);
            jsonArray.put(jobject);
            obj.put(KEY_LIST, jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj.toString();
    }
    /**
     * Power
     */
    public static String convertSpectrumResultToJson(final int freq, final SdkJsonDataBaevskii data) {
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject jobject = new JSONObject();
            // One object with the four band powers; no arrays are involved.
            jobject.put(KEY_FREQ, freq);
            jobject.put(KEY_HF, data.HF);
            jobject.put(KEY_LF, data.LF);
            jobject.put(KEY_VLF, data.VLF);
            jobject.put(KEY_ULF, data.ULF);
            jsonArray.put(jobject);

            obj.put(KEY_LIST, jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj.toString();
    }
    /**
     * Baevskii data
     */
    public static String convertBaevskiiToJson(final int freq, final SdkJsonDataBaevskii data) {
        // Returns an empty string when all four flags are false; the flags gate only this check,
        // since all four arrays are always filled.
        if (!data.isAMo && !data.isMo && !data.isDX && !data.isIN) return "";

        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONArray moValue = new JSONArray();
        JSONArray amoValue = new JSONArray();
        JSONArray dxValue = new JSONArray();
        JSONArray inValue = new JSONArray();
        JSONArray times = new JSONArray();

        try {
            // Each Baevskii entry adds one value to every array, so all five arrays have the same
            // length.
            for (int k=0; k<data.baevValues.size(); k++) {
                moValue.put(data.baevValues.get(k).Mo);
                amoValue.put(data.baevValues.get(k).AMo);
                dxValue.put(data.baevValues.get(k).DX);
                inValue.put(data.baevValues.get(k).pIN);
                times.put(data.baevValues.get(k).time_sec);
            }

            JSONObject jobject = new JSONObject();
            jobject.put(KEY_FREQ, freq);
            jobject.put(KEY_TIMES, times);
            jobject.put(KEY_MO, moValue);
            jobject.put(KEY_AMO, amoValue);
            jobject.put(KEY_DX, dxValue);
            jobject.put(KEY_IN, inValue);
            jsonArray.put(jobject);
            obj.put(KEY_LIST, jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj.toString();
    }
    /**
     * All baevskii data as analysis result
     */
    public static void convertBaevskiiResultToJson(final int freq, final long dateStartMs, final SdkJsonDataBaevskii data,
                                                   final Listener listener)
    {
        // The power packet is always sent; the spectrum points and the Baevskii values are sent
        // only when there are spectrum points or a set flag.
        if (null == listener) return;
        // Power
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("date_start", dateStartMs);
        map.put("type", NeuroCode.LOAD_DATA_TYPE_SPECTRUM);
        map.put(KEY_LIST, convertSpectrumResultToJson(freq, data));
        listener.onPacketReady(map);
        // spectrogram
        if (data.spectrValues.size() > 0) {
            // The same map object is cleared and refilled for each packet, so a listener that
            // keeps it sees it change; it must copy what it needs before returning.
            map.clear();
            map.put("date_start", dateStartMs);
            map.put("type", NeuroCode.LOAD_DATA_TYPE_SPECTRUM);
            map.put(KEY_LIST, convertSpectrumToJson(freq, data));
            listener.onPacketReady(map);
        }
        // baevskii
        if (data.isAMo || data.isMo || data.isDX || data.isIN) {
            map.clear();
            map.put("date_start", dateStartMs);
            map.put("type", NeuroCode.LOAD_DATA_TYPE_BAEVSKII);
            map.put(KEY_LIST, convertBaevskiiToJson(freq, data));
            listener.onPacketReady(map);
        }
    }

    public static String convertVersionListToJson(ArrayList<FwareVersion> list) {
        // Output is {"list":[{"version","device","date","git"},...]}, one object per entry in list
        // order with no freq field.
        JSONObject obj = new JSONObject();
        JSONArray versions = new JSONArray();
        try {
            for (int k=0; k<list.size(); k++) {
                JSONObject jobject = new JSONObject();
                jobject.put("version", list.get(k).getVersion());
                jobject.put("device", list.get(k).getDevice());
                jobject.put("date", list.get(k).getDate());
                jobject.put("git", list.get(k).getGit());
                versions.put(jobject);
            }
            obj.put(KEY_LIST, versions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }


    public interface Listener {
        /**
         * Called once per finished packet, in order, on the caller's thread.
         */
        void onPacketReady(final HashMap<String, Object> data);
    }
}
