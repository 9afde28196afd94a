package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

import org.junit.Test;

public class NeurotrackerSettingsTest extends NeurotrackerSession {

    @Test
    public void userInfoAndMeasureSettingsReachTheBand() {
        connect();
        client.settingUserInfo(182, 80, 0, 40, (code, data) -> events.add("user " + code));
        waitFor(() -> events.contains("cmd 3"));
        assertTrue(events.contains("user 0"));
        assertArrayEquals(new byte[] {2, (byte) 182, 0, 80, 0}, band.sexHeightWeight);

        // queued right after the user data: the band gets it without waiting out a busy flag (5 s)
        PrivateProtocol.selectedSettings.needTemp = true;
        PrivateProtocol.settings.temp.period_s = 120;
        long start = System.currentTimeMillis();
        client.setMeasureSettings();
        waitFor(() -> band.settings != null);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertArrayEquals(PrivateProtocol.settings.toBytes(PrivateProtocol.selectedSettings, false), band.settings);
        assertArrayEquals(new byte[] {120, 0, 0, 0}, java.util.Arrays.copyOfRange(band.settings, 8, 12));
    }
}
