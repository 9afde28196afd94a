package com.lanralix.neurosdk.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HbSpoTest {

    /** Two packs of 25 samples (1 s each at 25 Hz) of IR and red light. */
    private static void feed(HbSpo hbSpo, double irAc, double redAc) {
        for (int pack = 0; pack < 2; pack++) {
            int[] ir = new int[25];
            int[] red = new int[25];
            for (int i = 0; i < 25; i++) {
                // 15 samples a beat: 100 beats per minute
                double pulse = Math.sin(2 * Math.PI * (pack * 25 + i) / 15);
                ir[i] = (int) Math.round(50000 + irAc * pulse);
                red[i] = (int) Math.round(40000 + redAc * pulse);
            }
            hbSpo.addPoints(ir, red);
        }
    }

    @Test
    public void pulseAndSpo2FromTheRatioOfRedToIrPulsation() {
        HbSpo hbSpo = new HbSpo();
        // red AC/DC = 0.7 * IR AC/DC: SpO2 = ((-45.060 * 0.7 + 30.354) * 0.7 + 94.845) * 0.99 = 93.07
        feed(hbSpo, 200, 0.7 * 200 * 40000 / 50000);
        assertTrue(hbSpo.isHrValid());
        assertEquals(100, hbSpo.getHeartRate());
        assertTrue(hbSpo.isSpo2Valid());
        assertEquals(93.07, hbSpo.getSpo2(), 0.02);

        // pulsation too faint to measure: neither value
        feed(hbSpo, 1, 1);
        assertFalse(hbSpo.isHrValid());
        assertFalse(hbSpo.isSpo2Valid());
    }
}
