package com.lanralix.neurosdk.measure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QRSdetTest {

    private static final int FS = 250;

    /** R peak times (s) the detector reports for an ECG in mV, fed as HSSSearchOnline scales it. */
    private static List<Double> detect(double[] ecg) {
        QRSdet.qrsDetInitAll(FS);
        QRSdet.qrsDetect(0, 1);
        List<Double> found = new ArrayList<>();
        for (int i = 0; i < ecg.length; i++) {
            int delay = QRSdet.qrsDetect((int) Math.round(ecg[i] * 3600), 0);
            if (delay > 0) found.add((double) (i - delay) / FS);
        }
        QRSdet.QRSDet_finalize();
        return found;
    }

    @Test
    public void aFlatOrFaintSignalHasNoBeats() {
        Random noise = new Random(2);
        double[] faint = new double[FS * 30];
        for (int i = 0; i < faint.length; i++) faint[i] = 10 + 0.0003 * noise.nextGaussian();
        assertEquals(0, detect(new double[FS * 30]).size());
        assertEquals(0, detect(faint).size());
    }

    @Test
    public void beatsAreFoundPastTallTWavesInvertedAndAfterTheSignalShrinks() {
        List<Double> beats = SyntheticEcg.beats(60, 0.1);
        double[] tallT = SyntheticEcg.ecg(beats, FS, 60, 0.8);
        double[] inverted = SyntheticEcg.ecg(beats, FS, 60, 0.3);
        double[] shrinking = inverted.clone();
        for (int i = 0; i < inverted.length; i++) inverted[i] = -inverted[i];
        for (int i = 20 * FS; i < shrinking.length; i++) shrinking[i] /= 5;

        assertBeats(beats, 2, detect(tallT));
        assertBeats(beats, 2, detect(inverted));
        // the thresholds learnt on the large signal come down within a few beats
        List<Double> found = detect(shrinking);
        found.removeIf(t -> t < 25);
        assertBeats(beats, 25, found);
    }

    /** found must be exactly the beats after 'from' s, each within one sample. */
    private static void assertBeats(List<Double> beats, double from, List<Double> found) {
        List<Double> expected = new ArrayList<>(beats);
        expected.removeIf(t -> t < from);
        assertEquals(expected.size(), found.size());
        for (int i = 0; i < found.size(); i++) assertEquals(expected.get(i), found.get(i), 1.0 / FS);
    }
}
