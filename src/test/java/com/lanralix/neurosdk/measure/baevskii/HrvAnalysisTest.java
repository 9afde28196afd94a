package com.lanralix.neurosdk.measure.baevskii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralix.neurosdk.data.SdkJsonData;
import com.lanralix.neurosdk.data.SdkJsonDataBaevskii;
import com.lanralix.neurosdk.measure.HSSValue;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.measure.SyntheticEcg;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HrvAnalysisTest {

    @Test
    public void aRecordGivesItsBeatsBaevskiiIndicesAndTheSpectrumPeakOfItsRhythm() {
        // 530 s at 1000 Hz, so the 2048 points the spectrum takes at 4 Hz are all rhythm
        List<Double> beats = SyntheticEcg.beats(530, 0.1);
        double[] ecg = SyntheticEcg.ecg(beats, 1000, 530, 0.3);
        BaevResult result = new BaevResult();
        result.initialize(0, SyntheticEcg.points(ecg, 1000));
        result.doEcgRecordAnalize();

        // the detector learns for 2 s; every later beat starts or ends an interval
        assertIntervals(result.hssValues, beats, 1000, 0.003, beatsAfter(beats, 2) - 1);
        // RR 780..840 ms: 61% of a sine's time lies in the 800-849 ms bin, the rest in 750-799
        assertEquals(0.8, result.Mo, 1e-9);
        assertEquals(61, result.AMo, 5);
        assertEquals(0.06, result.DX, 0.005);
        assertEquals(61 / (2 * 0.8 * 0.06), result.IN, 80);
        assertEquals(result.hssValues.size() - 100, result.getBaevskiiList().size());
        // the search's mV range, counted from max 0 and min -1 as setPoints does
        double max = 0;
        double min = -1;
        for (double v : ecg) {
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
        assertEquals(max - min, result.maxMV, 1e-9);

        MeasDataPoint peak = result.spectrValues.get(0);
        for (MeasDataPoint p : result.spectrValues) if (p.getY() > peak.getY()) peak = p;
        assertEquals(0.1, peak.getX(), 4.0 / 2048);
        // the rhythm's power lies in HF (0.09-0.4 Hz); the RR's mean level is no ULF power
        assertTrue(result.ULF < result.HF / 10);
    }

    @Test
    public void aFastRhythmCountsInTheFirstBinAndExports() {
        // RR 420 and 440 ms in turn: all in the 400-449 ms bin
        List<Double> beats = new ArrayList<>();
        for (double t = 0.5; t < 149; t += beats.size() % 2 == 0 ? 0.42 : 0.44) beats.add(t);
        BaevResult result = new BaevResult();
        result.initialize(0, SyntheticEcg.points(SyntheticEcg.ecg(beats, 250, 150, 0.3), 250));
        result.doEcgRecordAnalize();
        assertEquals(0.4, result.Mo, 1e-9);
        assertEquals(100, result.AMo, 1e-9);
        assertEquals(100 / (2 * 0.4 * result.DX), result.IN, 1e-6);
        assertEquals(100, result.getBaevskiiList().get(0).AMo, 1e-9);
        SdkJsonDataBaevskii data = new SdkJsonDataBaevskii();
        data.setBaevskiiValues(result.getBaevskiiList(), result.isMo, result.isAMo, result.isDX, result.isIN);
        SdkJsonData.convertBaevskiiResultToJson(250, 0L, data, packet -> { });
    }

    @Test
    public void theOnlineSearchFindsTheBeatsAt250HzAndRestartsAfterAPause() {
        // 800 ms beats, a 1.75 s pause, then 700 ms beats; raw input with a 300 mV offset
        List<Double> beats = new ArrayList<>();
        for (double t = 0.5; t < 10; t += 0.8) beats.add(t);
        for (double t = beats.get(beats.size() - 1) + 1.75; t < 29; t += 0.7) beats.add(t);
        double[] ecg = SyntheticEcg.ecg(beats, 250, 30, 0.3);

        HSSSearchOnline.start(250);
        List<HSSValue> found = new ArrayList<>();
        for (double v : ecg) {
            HSSValue value = HSSSearchOnline.update(300 + v);
            if (value != null) found.add(value);
        }
        // a gap over 1.5 s restarts the pairing: the pause itself gives no interval
        assertIntervals(found, beats, 250, 0.006, beatsAfter(beats, 2) - 2);
        for (HSSValue value : found) {
            assertTrue(value.valueRRms < 1000);
            assertEquals(Math.round(60000 / value.valueRRms), value.valueHSS, 1);
        }
    }

    private static int beatsAfter(List<Double> beats, double t) {
        int n = 0;
        for (double b : beats) if (b > t) n++;
        return n;
    }

    /** Each interval must join two consecutive made beats, at the R peaks. */
    private static void assertIntervals(List<HSSValue> found, List<Double> beats, int fs, double tol, int count) {
        assertEquals(count, found.size());
        for (HSSValue value : found) {
            int k = 0;
            while (beats.get(k) < value.t_start / (double) fs - tol) k++;
            assertEquals(beats.get(k), value.t_start / (double) fs, tol);
            assertEquals(beats.get(k + 1), value.t_stop / (double) fs, tol);
            assertEquals((beats.get(k + 1) - beats.get(k)) * 1000, value.valueRRms, 2000 * tol);
        }
    }
}
