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
        int[] count = {-1};
        client.dataLoadProbe(type, (code, obj) -> count[0] = (Integer) obj);
        return count[0];
    }

    /** Loads the oldest record of the type; returns its samples joined from the packs, checking them. */
    private List<Object> load(int type, int size) throws Exception {
        List<Object> joined = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        client.dataLoadStart(type, (code, obj) -> {
            codes.add(code);
            HashMap<?, ?> map = (HashMap<?, ?>) obj;
            if (code == 22) assertEquals(size, map.get("size"));
            // each pack's address is the index of its first sample
            if (code == 24) assertEquals(joined.size(), map.get("address"));
            if (code == 23) joined.addAll((List<?>) map.get("data"));
            if (code == 20) done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(21), codes.get(1));
        assertEquals(2 + 2 * ((size + 99) / 100) + 1, codes.size());
        return joined;
    }

    @Test
    public void aSavedDemoEcgRecordAndItsRrLoadInPacksUntilComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        client.initClient(app, false, true);
        client.connectBle("AA:BB:CC:DD:EE:01", null);
        client.ecgMeasureStart((code, obj) -> { });
        Thread.sleep(2500);
        client.ecgMeasureStop(null);
        Thread.sleep(300);
        List<Integer> ecg = new ArrayList<>(EcgStorage.getInstance().getLastEcgMeasureList());
        List<MeasDataPoint> rr = new ArrayList<>(EcgStorage.getInstance().getLastRRMeasureList());
        // 250 samples a second, an RR value at least every 800 ms
        assertTrue(ecg.size() > 500);
        assertEquals(2, rr.size(), 1);
        for (MeasDataPoint point : rr) assertTrue(point.getY() >= 800);

        assertEquals(1, probe(0));
        assertEquals(1, probe(1));
        client.setDataLoadSettings(100);
        assertEquals(new ArrayList<Object>(ecg), load(0, ecg.size()));
        client.dataLoadComplete(0, null);
        assertEquals(0, probe(0));
        assertEquals(250, client.getEcgDataLoadFreq());
        assertEquals(new ArrayList<Object>(rr), load(1, rr.size()));
        client.dataLoadComplete(1, null);
        assertEquals(0, probe(1));
    }
}
