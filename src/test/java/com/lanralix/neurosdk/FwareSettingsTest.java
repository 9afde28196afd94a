/*
 * Sets the low-battery threshold through NBLEClient's firmware settings and checks that
 * SettingsHelper reads the same value. It then starts an update on the demo band and waits for the
 * last broadcast to carry code 10. demoBandWithFware supplies the connected band, whose battery is
 * 60, the firmware folder and the recorded broadcasts.
 */
package com.lanralix.neurosdk;

import static com.lanralix.neurosdk.FwareSourceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.realsil.sdk.dfu.support.settings.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The DFU settings set through getFwareSettings(). */
@RunWith(RobolectricTestRunner.class)
public class FwareSettingsTest {

    @Test
    public void aBandBelowTheThresholdSetThroughFwareSettingsEndsInItsError() throws Exception {
        List<int[]> events = FwareUpdateTest.demoBandWithFware(RuntimeEnvironment.getApplication());
        NBLEClient client = NBLEClient.getInstance();
        // the version check is on until it is turned off
        assertTrue(client.getFwareSettings().isVersionCheckEnabled());
        client.getFwareSettings().setLowBatteryThreshold(70);
        // SettingsHelper forwards the threshold to NeyroxSettings, so this holds without writing
        // any DFU preference.
        assertEquals(70, SettingsHelper.getInstance().getDfuLowBatteryThreshold());

        client.startFwareVersion("2.1");
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1)[0] == 10, 10);
    }
}
