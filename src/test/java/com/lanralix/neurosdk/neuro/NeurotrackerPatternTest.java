package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.modes.NeuroDeviceModes;
import com.lanralix.neurosdk.neuro.protocol.DevicePatterns;
import com.lanralix.neurosdk.neuro.protocol.Pattern;

import org.junit.Test;

import java.util.Arrays;

public class NeurotrackerPatternTest extends NeurotrackerSession {

    @Test
    public void aNightPatternIsUploadedWithItsTasksRunByTheBandAndStopped() {
        connect();
        Pattern pattern = DevicePatterns.getClinicNightPattern(app);
        NBLEApp.getInstance().startProgramPattern((byte) NeuroDeviceModes.ID_DOCTOR_PATTERNS, (byte) 0,
                NeuroDeviceModes.ID_DOCTOR_CLINIC_SUB_NIGHT, 3600, pattern);
        waitFor(() -> band.running && events.contains("mode 1"));

        assertEquals(NeuroDeviceModes.ID_DOCTOR_PATTERNS, band.program);
        assertEquals(NeuroDeviceModes.ID_DOCTOR_CLINIC_SUB_NIGHT, band.modeId);
        assertEquals(3600, band.durationS);
        assertEquals(6 + 19 * pattern.taskList.size(), band.runningPattern.length);
        assertEquals(pattern.taskList.size(), band.runningPattern[4]);
        for (int i = 0; i < pattern.taskList.size(); i++)
            assertArrayEquals(pattern.taskList.get(i).toBytes(), Arrays.copyOfRange(band.runningPattern, 6 + 19 * i, 25 + 19 * i));

        NBLEApp.getInstance().stopProgram();
        waitFor(() -> !band.running && events.contains("mode 3"));
    }
}
