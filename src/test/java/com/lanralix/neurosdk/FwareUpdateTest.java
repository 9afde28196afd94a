package com.lanralix.neurosdk;

import static com.lanralix.neurosdk.FwareSourceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 19, demo part: the update of the connected demo band. */
@RunWith(RobolectricTestRunner.class)
public class FwareUpdateTest {

    /** Connects the demo band, puts firmware 2.1 for it in a folder and returns what the update broadcasts: {code, percent}. */
    static List<int[]> demoBandWithFware(Application app) throws Exception {
        NBLEClient client = FwareSourceTest.startWithDemoBand(app);
        // the demo band's status gives its battery, 60 %
        waitFor(() -> client.getDeviceInfo().getDeviceBatteryValue() == 60, 10);
        File folder = new File(app.getFilesDir(), "fware");
        folder.mkdirs();
        Files.write(new File(folder, "versions.json").toPath(), FwareSourceTest.versionsJson("2.1", "pro_2.1.zip"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "pro_2.1.zip")))) {
            for (String name : new String[]{"version.json", "app_2.1.bin", "ui_2.1.bin"}) {
                zip.putNextEntry(new ZipEntry("pro_2.1/" + name));
                zip.write(name.getBytes());
            }
        }
        client.setFwareSource(folder.getPath(), 1);
        client.updateFwareFolder();
        waitFor(() -> !client.isUpdatingFwareFolder() && !client.getFwareVersionList().isEmpty(), 10);
        List<int[]> events = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(new int[]{intent.getIntExtra("code", -1), intent.getIntExtra("percent", -1)});
            }
        }, new IntentFilter(app.getPackageName() + ".ota.update_fware"), Context.RECEIVER_NOT_EXPORTED);
        return events;
    }

    @Test
    public void demoUpdateRunsThroughBothStagesWithRisingPercentsTo15() throws Exception {
        List<int[]> events = demoBandWithFware(RuntimeEnvironment.getApplication());
        NBLEClient.getInstance().startFwareVersion("2.1");
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1)[0] == 15, 60);

        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            int[] e = events.get(i);
            if (steps.isEmpty() || steps.get(steps.size() - 1) != e[0]) steps.add(e[0]);
            else assertTrue(e[1] > events.get(i - 1)[1]);
        }
        assertEquals(Arrays.asList(11, 12, 13, 14, 15), steps);
        assertEquals(2, events.stream().filter(e -> (e[0] == 13 || e[0] == 14) && e[1] == 100).count());
    }
}
