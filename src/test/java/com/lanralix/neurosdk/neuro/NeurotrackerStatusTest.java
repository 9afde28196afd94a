package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertEquals;

import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.def.NeuroParameterValue;

import org.junit.Test;

public class NeurotrackerStatusTest extends NeurotrackerSession {

    @Test
    public void theStatusPollFillsTheDeviceInfoAndTheOnlineListenerFromTheBand() {
        band.battery = 97;
        band.skin = 1 | 4;
        // mask temp, pulse, SpO2, moves; values in hundredths but moves
        band.live = new int[] {0x1E, 0, 3660, 7249, 9800, 12, 0, 0};
        connect();
        client.getRealParameterValue(2, (code, obj) -> events.add("real " + code + " " + obj));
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
}
