/*
 * Starts an ECG run and waits until the band runs program 10 with notifications for command 10. It
 * then feeds 50 raw samples and checks the listener gets every one, scaled, before stopping the
 * run.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertEquals;

import com.lanralix.neurosdk.def.NeuroEcgMeasurement;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NeurotrackerEcgTest extends NeurotrackerSession {

    @Test
    public void anEcgMeasurementDeliversTheSamplesTheBandMeasures() {
        connect();
        // This list is synchronized because waitFor polls it while the SDK's callbacks add to it.
        List<Integer> ecg = Collections.synchronizedList(new ArrayList<>());
        client.ecgMeasureStart((code, data) -> {
            if (data instanceof NeuroEcgMeasurement) ecg.addAll(((NeuroEcgMeasurement) data).getEcgData());
        });
        waitFor(() -> band.running && band.notifying && band.notifyCmd == 10);
        assertEquals(10, band.program);

        int[] samples = new int[50];
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < samples.length; i++) {
            // The SDK is expected to turn each raw 33·k into 10·k. For example, raw 792 (k = 24)
            // should arrive as 240, and the pattern repeats every 25 samples.
            samples[i] = 33 * (i % 25);
            expected.add(10 * (i % 25));
        }
        band.ecg(samples);
        waitFor(() -> ecg.size() >= 50);
        assertEquals(expected, ecg);

        client.ecgMeasureStop(null);
        // Stopping has to clear both the band's running flag and its notifications.
        waitFor(() -> !band.running && !band.notifying);
    }
}
