/*
 * Holds two tests. The first seeds the band's battery, skin bits and live values, connects, and
 * asks for the real pulse value. Once the status poll has pushed four values to the online
 * listener, it checks the device info and the values. The second drives NeuroNotifyData directly
 * with command-4 frames. A finished step from a blood-pressure run must not count toward a
 * calibration. Pulse oximeter frames must then give a good pulse/SpO2 result, and only a done
 * frame sets the blood-pressure flag.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.neuro.ble.NeuroCalibrationItem;
import com.lanralix.neurosdk.neuro.ble.NeuroNotifyData;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NeurotrackerStatusTest extends NeurotrackerSession {

    @Test
    public void theStatusPollFillsTheDeviceInfoAndTheOnlineListenerFromTheBand() {
        band.battery = 97;
        // The test expects skin bits 1 | 4 to give the skin-on state and a wet state of 1.
        band.skin = 1 | 4;
        // mask temp, pulse, SpO2, moves; values in hundredths but moves
        band.live = new int[] {0x1E, 0, 3660, 7249, 9800, 12, 0, 0};
        connect();
        client.getRealParameterValue(2, (code, obj) -> events.add("real " + code + " " + obj));
        // The expected text is built with the same formatter the answer uses, so the check does
        // not depend on its format.
        String pulse = "real 0 " + NeuroParameterValue.getObjectParameterValue(2, 72);
        waitFor(() -> values.size() >= 4 && events.contains(pulse));

        NeuroDeviceInfo info = client.getDeviceInfo();
        assertEquals(97, info.getDeviceBatteryValue());
        assertEquals(NeuroDeviceInfo.STATE_BAT_FULL, info.getDeviceBatteryState());
        assertEquals(NeuroDeviceInfo.STATE_SKIN_ON, info.getSkinState());
        assertEquals(1, info.getSkinWetState());
        double[][] expected = {{1, 36.6}, {2, 72}, {4, 98}, {5, 12}};
        for (int i = 0; i < 4; i++) {
            NeuroParameterValue v = values.get(i);
            assertEquals(expected[i][0], v.parameter, 0);
            assertEquals(expected[i][1], v.value, 1e-9);
        }
    }

    @Test
    public void pulseOximeterFramesOfACalibrationGivePulseAndSpo2() {
        NeuroNotifyData notify = NeuroNotifyData.getInstance();
        // an earlier blood-pressure run left its pulse step done
        NeuroNotifyData.dataItemsBPM.add(new NeuroCalibrationItem((byte) 4, "BPM", "", false));
        // The done frame for step 4 marks the pulse step finished in the blood-pressure list only.
        notify.calibrationReset(NeuroNotifyData.MODE_BPM);
        notify.parseNotifyData(new byte[] {0x5A, 4, NeuroNotifyData.STATE_DONE, 1});
        NeuroNotifyData.dataItems.add(new NeuroCalibrationItem((byte) 4, "Pulse", "", true));
        notify.calibrationReset(NeuroNotifyData.MODE_CALIBRATION);
        // After the reset to calibration mode, the pulse step in the calibration list is not
        // complete.
        assertFalse(notify.isHasTaskComplete());

        // command 4 frames: 25 IR and red records (25 Hz), 100 beats a minute
        for (int frame = 0; frame < 4; frame++) {
            // Each frame is 6 header bytes plus 25 records of two little-endian ints (IR then
            // red), 206 bytes in all. Byte 3 counts the frames.
            ByteBuffer b = ByteBuffer.allocate(6 + 25 * 8).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x5A).put((byte) 4).put((byte) NeuroNotifyData.STATE_IN_PROGRESS).put((byte) frame).put((byte) 85).put((byte) 98);
            for (int i = 0; i < 25; i++) {
                // A sine with a period of 15 samples at 25 Hz lasts 0.6 s, which is 100 beats a
                // minute. Four frames give 100 samples, about 6.7 beats.
                double pulse = Math.sin(2 * Math.PI * (frame * 25 + i) / 15);
                b.putInt((int) Math.round(50000 + 200 * pulse)).putInt((int) Math.round(40000 + 112 * pulse));
            }
            assertTrue(notify.parseNotifyData(b.array()));
        }
        assertTrue(notify.isGoodHbSpoResult());
        assertFalse(notify.isHasBPMMeasure());
        // isHasBPMMeasure stays false through the in-progress frames and turns true only on this
        // done frame for command 4.
        notify.parseNotifyData(new byte[] {0x5A, 4, NeuroNotifyData.STATE_DONE, 5});
        assertTrue(notify.isHasBPMMeasure());
    }
}
