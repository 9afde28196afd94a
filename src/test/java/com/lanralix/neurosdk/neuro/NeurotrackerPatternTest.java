/*
 * Holds three tests. The first uploads the clinic night pattern as a program and checks the band
 * got its header and every task, then stops it. The second checks the clinic day settings: one
 * period is saved for temperature and the rest stay at their defaults. The third checks that a
 * wait-time task parses its four bytes.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanralix.neurosdk.ble.NBLEApp;
import com.lanralix.neurosdk.def.NeuroRegistrationSettings;
import com.lanralix.neurosdk.modes.NeuroDeviceModes;
import com.lanralix.neurosdk.neuro.protocol.DevicePatterns;
import com.lanralix.neurosdk.neuro.protocol.Pattern;
import com.lanralix.neurosdk.neuro.protocol.TaskWaitTimeParam;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NeurotrackerPatternTest extends NeurotrackerSession {

    @Test
    public void aNightPatternIsUploadedWithItsTasksRunByTheBandAndStopped() {
        connect();
        Pattern pattern = DevicePatterns.getClinicNightPattern(app);
        // Sub-mode 0 with the clinic night id and a duration of 3600 s. The band's recorded
        // program, mode id and duration are compared with these values below.
        NBLEApp.getInstance().startProgramPattern((byte) NeuroDeviceModes.ID_DOCTOR_PATTERNS, (byte) 0,
                NeuroDeviceModes.ID_DOCTOR_CLINIC_SUB_NIGHT, 3600, pattern);
        waitFor(() -> band.running && events.contains("mode 1"));

        assertEquals(NeuroDeviceModes.ID_DOCTOR_PATTERNS, band.program);
        assertEquals(NeuroDeviceModes.ID_DOCTOR_CLINIC_SUB_NIGHT, band.modeId);
        assertEquals(3600, band.durationS);
        // The pattern has a 6-byte header and then 19 bytes per task, with byte 4 holding the task
        // count. With 3 tasks, for example, the length is 6 + 57 = 63 and task 1 occupies bytes 25
        // to 43.
        assertEquals(6 + 19 * pattern.taskList.size(), band.runningPattern.length);
        assertEquals(pattern.taskList.size(), band.runningPattern[4]);
        for (int i = 0; i < pattern.taskList.size(); i++)
            assertArrayEquals(pattern.taskList.get(i).toBytes(), Arrays.copyOfRange(band.runningPattern, 6 + 19 * i, 25 + 19 * i));

        NBLEApp.getInstance().stopProgram();
        // Stopping must end the band's program and also report mode 3 to the app.
        waitFor(() -> !band.running && events.contains("mode 3"));
    }

    @Test
    public void eachParameterOfTheDaySettingsHasItsOwnPeriod() {
        // Resetting to the defaults first means the saved 120 s temperature period is the only
        // value that differs.
        NeuroDeviceModes.initSubModeParameters();
        NeuroDeviceModes.setSubModeParameter(app, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_TEMP, NeuroDeviceModes.SUBMODE_PERIOD, 120);
        List<Long> periods = new ArrayList<>();
        for (NeuroRegistrationSettings s : NeuroDeviceModes.getClinicDaySettings(app)) periods.add(s.getPeriodS());
        // pulse, SpO2, temperature (saved), moves, breath, heart rate, glucose (defaults)
        assertEquals(Arrays.asList(600L, 600L, 120L, 180L, 180L, 600L, 180L), periods);
    }

    @Test
    public void aWaitTaskKeepsItsMinutes() {
        // The bytes are start hour, start minute, end hour and end minute, here 22:30 to 07:45.
        TaskWaitTimeParam wait = new TaskWaitTimeParam(new byte[] {22, 30, 7, 45});
        assertArrayEquals(new int[] {22, 30, 7, 45}, new int[] {wait.start_h, wait.start_m, wait.end_h, wait.end_m});
    }
}
