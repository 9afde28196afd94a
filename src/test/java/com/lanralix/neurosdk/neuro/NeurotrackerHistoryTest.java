/*
 * Seeds three history records in the band, then connects and waits for the client to report
 * history available. It downloads the history and checks the values and their spacing in time as
 * seen by the online listener. The data-end event must come exactly once. Finally it deletes the
 * history on the band.
 */
package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Collections;

public class NeurotrackerHistoryTest extends NeurotrackerSession {

    @Test
    public void historyIsDownloadedToTheListenerAndDeleted() {
        // record types: 1 temperature, 2 pulse (hundredths), 4 moves
        band.history(1, 3660, 0);
        // The arguments are type, value and offset in seconds. The value 7200 hundredths is
        // expected as 72, and the offsets 0 and 60 give the 60000 ms gap checked below.
        band.history(2, 7200, 60);
        band.history(4, 14, 120);
        connect();
        // getDataHistory is only called after the start-up chain has marked history as available.
        waitFor(client::isDataHistoryEnabled);

        client.getDataHistory((code, obj) -> events.add("history " + code));
        waitFor(() -> events.contains("history 0"));
        assertEquals(1, Collections.frequency(events, "data end"));
        assertEquals(3, values.size());
        assertEquals(36.6, values.get(0).value, 1e-9);
        assertEquals(72, values.get(1).value, 0);
        assertEquals(14, values.get(2).value, 0);
        assertEquals(60000, values.get(1).timeMs - values.get(0).timeMs);
        assertFalse(band.records.containsKey(24));

        client.deleteHistory();
        // Both the band's store and the client's flag must be cleared before the test ends.
        waitFor(() -> band.history.size() == 0 && !client.isDataHistoryEnabled());
    }
}
