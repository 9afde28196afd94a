/*
 * Checks how SdkJsonData turns an ECG record, an RR record and a Baevskii result into packets
 * handed to a Listener. Each packet is a map of header fields such as address, size, date_start
 * and type. Under KEY_LIST it also holds a JSON string whose KEY_LIST array carries the entry. The
 * listener copies each map into packets, and entry reads the first array element of a chosen
 * packet.
 */
package com.lanralix.neurosdk.data;

import static org.junit.Assert.assertEquals;

import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.measure.SyntheticEcg;
import com.lanralix.neurosdk.measure.baevskii.BaevResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SdkJsonDataTest {

    private final List<HashMap<String, Object>> packets = new ArrayList<>();
    private final SdkJsonData.Listener listener = data -> packets.add(new HashMap<>(data));

    private JSONObject entry(int packet) throws Exception {
        // Parses the packet's KEY_LIST string and returns element 0 of that JSON's KEY_LIST array.
        return new JSONObject((String) packets.get(packet).get(SdkJsonData.KEY_LIST))
                .getJSONArray(SdkJsonData.KEY_LIST).getJSONObject(0);
    }

    @Test
    public void anEcgRecordAnRrRecordAndABaevskiiResultGoOutAsJsonPackets() throws Exception {
        ArrayList<Integer> ecg = new ArrayList<>();
        // The 250 samples are 0, 3, …, 747, so any sample's value is three times its index.
        for (int i = 0; i < 250; i++) ecg.add(i * 3);
        SdkJsonData.convertEcgDataLoadToJson(new SdkJsonDataLoadEcgSettings(100, 250, 5000L), ecg, listener);
        // With 100 samples to a packet the addresses are 0, 100 and 200; the last packet holds 250
        // - 200 = 50 samples, starting at 200 * 3 = 600.
        assertEquals(3, packets.size());
        assertEquals(200, packets.get(2).get("address"));
        assertEquals(250, packets.get(2).get("size"));
        assertEquals(5000L, packets.get(2).get("date_start"));
        JSONArray last = entry(2).getJSONArray(SdkJsonData.KEY_ECG);
        assertEquals(50, last.length());
        assertEquals(600, last.getInt(0));
        assertEquals(250, entry(2).getInt(SdkJsonData.KEY_FREQ));

        packets.clear();
        ArrayList<MeasDataPoint> rr = new ArrayList<>();
        for (int i = 0; i < 5; i++) rr.add(new MeasDataPoint(0.8 * i, 800 + i));
        // Five RR points in packets of 2 give addresses 0, 2 and 4; the last holds point 4, with
        // RR 804 at time 0.8 * 4 = 3.2 s.
        SdkJsonData.convertRrDataLoadToJson(new SdkJsonDataLoadEcgSettings(2, 250, 5000L), rr, listener);
        assertEquals(3, packets.size());
        assertEquals(4, packets.get(2).get("address"));
        assertEquals(804, entry(2).getJSONArray(SdkJsonData.KEY_RR).getDouble(0), 0);
        assertEquals(3.2, entry(2).getJSONArray(SdkJsonData.KEY_TIMES).getDouble(0), 1e-9);

        // the Baevskii result of 150 s of made ECG, RR 780..840 ms
        BaevResult result = new BaevResult();
        // 150 s of synthetic ECG at 250 Hz with RR between 780 and 840 ms, analysed before export.
        List<Double> beats = SyntheticEcg.beats(150, 0.1);
        result.initialize(5000L, SyntheticEcg.points(SyntheticEcg.ecg(beats, 250, 150, 0.3), 250));
        result.doEcgRecordAnalize();
        SdkJsonDataBaevskii data = new SdkJsonDataBaevskii();
        data.setBaevskiiValues(result.getBaevskiiList(), result.isMo, result.isAMo, result.isDX, result.isIN);
        data.setSpectrValues(result.HF, result.LF, result.VLF, result.ULF,
                result.getLastSpectrInfo().sSpectrTitle, result.spectrValues);
        packets.clear();
        // Three packets are expected: type 5 carrying HF, then the spectrum, then type 4 with one
        // Mo value (0.8) per Baevskii list item, hssValues.size() - 100 of them.
        SdkJsonData.convertBaevskiiResultToJson(250, 5000L, data, listener);

        assertEquals(3, packets.size());
        assertEquals(5, packets.get(0).get("type"));
        assertEquals(result.HF, entry(0).getDouble(SdkJsonData.KEY_HF), 1e-9);
        assertEquals("S/S(0)", entry(1).getString(SdkJsonData.KEY_SPECTR_TYPE));
        // up to 0.4 Hz in steps of 4/2048 Hz
        assertEquals(204, entry(1).getJSONArray(SdkJsonData.KEY_SPECTR_X).length());
        assertEquals(4, packets.get(2).get("type"));
        JSONArray mo = entry(2).getJSONArray(SdkJsonData.KEY_MO);
        assertEquals(result.hssValues.size() - 100, mo.length());
        for (int i = 0; i < mo.length(); i++) assertEquals(0.8, mo.getDouble(i), 1e-9);
        assertEquals(result.getBaevskiiList().get(0).pIN, entry(2).getJSONArray(SdkJsonData.KEY_IN).getDouble(0), 1e-9);
    }
}
