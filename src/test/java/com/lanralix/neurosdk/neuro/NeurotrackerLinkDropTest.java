/*
 * Drops the link while an ECG run is active. The client must then fall back to state 3 and forget
 * the selected device.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NeurotrackerLinkDropTest extends NeurotrackerSession {

    @Test
    public void whenTheBandDropsTheLinkTheAppSeesItDisconnected() {
        connect();
        client.ecgMeasureStart(null);
        // Waiting for mode 1 makes the drop happen during a running measurement, not while idle.
        waitFor(() -> events.contains("mode 1"));

        band.dropLink();
        waitFor(() -> events.contains("state 3"));
        assertEquals(3, client.connectState());
        assertFalse(client.isDeviceSelected());
        assertNull(client.getSelectedDeviceItem());
    }
}
