/*
 * Runs the full start-up chain and checks what it leaves behind. The band holds a user name and
 * sex/height/weight bytes before connect(). The test then checks the client state, the
 * capabilities, the device name and the firmware version. It checks that the phone's year reached
 * the band's clock and that default LED currents were set. It checks that the user data was read
 * back. Finally, disconnectBle is expected to bring the state to 3.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

import org.junit.Test;

import java.util.Calendar;

public class NeurotrackerConnectTest extends NeurotrackerSession {

    @Test
    public void connectSwitchesToTheNeurotrackerClientRunsTheStartUpChainAndDisconnects() {
        band.name = "Anna".getBytes();
        // Byte 0 is the sex code, which the assertions read as "female". Height and weight follow
        // as two-byte values, low byte first: 170,0 is 170 and 60,0 is 60.
        band.sexHeightWeight = new byte[] {1, (byte) 170, 0, 60, 0};
        connect();

        assertEquals(6, client.connectState());
        assertTrue(events.contains("connect 0") && events.contains("state 6"));
        assertTrue(client.getCapabilities().isHasModeDayPatterns());
        assertEquals("Нейротрекер " + client.getSelectedDeviceItem().getDeviceNumber(), client.getSelectedDeviceItem().getDeviceName());
        // version, time, settings, user data
        assertEquals("010407 17.05.2024", client.getDeviceInfo().getFwareVersion());
        // The year is stored low byte first, so 2024 would be 0xE8 + 256 * 7.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (band.time[0] & 0xFF) + 256 * band.time[1]);
        // The two currents are packed into one int: 500 in the upper 16 bits and 300 in the lower,
        // so the value is 32768000 + 300 = 32768300.
        assertEquals((500 << 16) + 300, PrivateProtocol.settings.red_ir_current);
        assertEquals("Anna", client.getUserSettingsInDevice().getName());
        assertEquals("female", client.getUserSettingsInDevice().getSex());
        assertEquals("170", client.getUserSettingsInDevice().getHeight());

        client.disconnectBle();
        // The state change reaches the listener only through the looper, so the test must wait
        // before it reads connectState.
        waitFor(() -> events.contains("state 3"));
        assertEquals(3, client.connectState());
    }
}
