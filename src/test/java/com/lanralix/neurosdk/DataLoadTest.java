/*
 * Checks that an ECG record and its RR list, captured by a short demo measurement, are reported as
 * waiting, load back in packs equal to the captured values, and are gone once acknowledged. probe
 * asks how many records of a type wait. load starts a transfer and collects every callback code,
 * each pack's address and the joined samples until the end code counts down the latch. It then
 * checks the count and order of the codes. The test relies on the NBLEClient singleton and on
 * EcgStorage holding the last measurement.
 */
package com.lanralix.neurosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanralix.neurosdk.measure.EcgStorage;
import com.lanralix.neurosdk.measure.MeasDataPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataLoadTest {

    private final NBLEClient client = NBLEClient.getInstance();

    private int probe(int type) {
        // A one-element array so the lambda can write the count. It stays -1 if the callback has
        // not run by the time dataLoadProbe returns, so the value is only meaningful when the
        // answer comes synchronously.
        int[] count = {-1};
        client.dataLoadProbe(type, (code, obj) -> count[0] = (Integer) obj);
        return count[0];
    }

    /** Loads the oldest record of the type; returns its samples joined from the packs, checking them. */
    private List<Object> load(int type, int size) throws Exception {
        List<Integer> codes = new ArrayList<>();
        List<Object> addresses = new ArrayList<>();
        List<Object> joined = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        client.dataLoadStart(type, (code, obj) -> {
            codes.add(code);
            if (code == 22) assertEquals(size, ((HashMap<?, ?>) obj).get("size"));
            if (code == 24) addresses.add(((HashMap<?, ?>) obj).get("address"));
            // the pack's list is emptied after the call: copy it now
            if (code == 23) joined.addAll((List<?>) ((HashMap<?, ?>) obj).get("data"));
            if (code == 20) done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // acknowledged, started, sized, a described pack of up to 100 after another, ended
        int packs = (size + 99) / 100;
        assertEquals(4 + 2 * packs, codes.size());
        assertEquals(List.of(0, 21, 22), codes.subList(0, 3));
        // Pack i must begin at address 100 * i, which holds only because the test sets packs of
        // 100 before loading.
        for (int i = 0; i < packs; i++) assertEquals(100 * i, addresses.get(i));
        return joined;
    }

    @Test
    public void aSavedDemoEcgRecordAndItsRrLoadInPacksUntilComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.withBle(app);
        client.initClient(app, false, true);
        client.connectBle("AA:BB:CC:DD:EE:01", null);
        client.ecgMeasureStart((code, obj) -> { });
        // Lets the demo band stream for 2.5 s, long enough for the ECG list to pass the 500-sample
        // check below.
        Thread.sleep(2500);
        client.ecgMeasureStop(null);
        Thread.sleep(300);
        // Copies, so the loaded records are compared with a fixed snapshot of the last
        // measurement.
        List<Integer> ecg = new ArrayList<>(EcgStorage.getInstance().getLastEcgMeasureList());
        List<MeasDataPoint> rr = new ArrayList<>(EcgStorage.getInstance().getLastRRMeasureList());
        // 250 samples a second, an RR value at least every 800 ms
        assertTrue(ecg.size() > 500);
        assertTrue(rr.size() >= 2);
        for (MeasDataPoint point : rr) assertTrue(point.getY() >= 800);

        // Each type has exactly one record waiting before its load. After dataLoadComplete the
        // count drops to 0, showing that the acknowledgement removes it.
        assertEquals(1, probe(0));
        assertEquals(1, probe(1));
        // load() assumes this pack size when it counts packs and checks their addresses.
        client.setDataLoadSettings(100);
        assertEquals(new ArrayList<Object>(ecg), load(0, ecg.size()));
        client.dataLoadComplete(0, null);
        assertEquals(0, probe(0));
        assertEquals(new ArrayList<Object>(rr), load(1, rr.size()));
        client.dataLoadComplete(1, null);
        assertEquals(0, probe(1));
    }
}
