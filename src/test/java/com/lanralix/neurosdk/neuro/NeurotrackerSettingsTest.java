/*
 * Sets a birth date and over-long country and medical texts, then calls settingUserInfo. It checks
 * the sex/height/weight bytes and the packed text block the band received. It then queues measure
 * settings right after and checks they arrive quickly and byte for byte.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

import org.junit.Test;

import java.util.Arrays;

public class NeurotrackerSettingsTest extends NeurotrackerSession {

    @Test
    public void userInfoAndMeasureSettingsReachTheBand() {
        connect();
        // fields longer than the band keeps (country 64 bytes, medical 80) are cut to their size
        String country = "Russian Federation, Moscow region, Krasnogorsk district, Opalikha st.";
        String medical = "Penicillin allergy; bronchial asthma since childhood; appendectomy in 2004; wears glasses.";
        client.getUserSettingsInDevice().sBDate = "12.03.1984";
        client.getUserSettingsInDevice().sCountry = country;
        client.getUserSettingsInDevice().sMedical = medical;
        // The third argument, 0, reaches the band as sex byte 2. Height and weight go as two-byte
        // values, low byte first. The 40 does not appear in the bytes checked here.
        client.settingUserInfo(182, 80, 0, 40, (code, data) -> events.add("user " + code));
        waitFor(() -> events.contains("cmd 3"));
        assertTrue(events.contains("user 0"));
        assertArrayEquals(new byte[] {2, (byte) 182, 0, 80, 0}, band.sexHeightWeight);
        byte[] bdateCountryMedical = band.bdateCountryMedical;
        // The block starts with the three field lengths. The date begins at byte 3, the country at
        // 35, and the medical text at 35 + 64 = 99, each cut to its length.
        assertArrayEquals(new byte[] {10, 64, 80}, Arrays.copyOf(bdateCountryMedical, 3));
        assertEquals("12.03.1984", new String(bdateCountryMedical, 3, 10));
        assertEquals(country.substring(0, 64), new String(bdateCountryMedical, 35, 64));
        assertEquals(medical.substring(0, 80), new String(bdateCountryMedical, 99, 80));

        // queued right after the user data: the band gets it without waiting out a busy flag (5 s)
        PrivateProtocol.selectedSettings.needTemp = true;
        PrivateProtocol.settings.temp.period_s = 120;
        // The elapsed time must stay under 3 s. That proves the settings did not wait out the 5 s
        // busy flag after the user data.
        long start = System.currentTimeMillis();
        client.setMeasureSettings();
        waitFor(() -> band.settings != null);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertArrayEquals(PrivateProtocol.settings.toBytes(PrivateProtocol.selectedSettings, false), band.settings);
        // Bytes 8 to 11 hold the temperature period as a little-endian int, so 120 gives {120, 0,
        // 0, 0}.
        assertArrayEquals(new byte[] {120, 0, 0, 0}, Arrays.copyOfRange(band.settings, 8, 12));
    }
}
