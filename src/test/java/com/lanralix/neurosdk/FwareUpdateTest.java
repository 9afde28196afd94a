/*
 * Runs firmware updates on the demo band and checks the sequence of update_fware broadcasts.
 * demoBandWithFware builds the shared setup. It connects the demo band, waits for its battery
 * report, writes versions.json and a zip with three entries into a folder, refreshes the version
 * list from it, and registers a receiver that records each broadcast as {code, percent}. The tests
 * then start updates, merge repeated codes into steps and compare the steps, checking that
 * percents rise within a step.
 */
package com.lanralix.neurosdk;

import static com.lanralix.neurosdk.FwareSourceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lanralix.neurosdk.ble.NBLEApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update of the connected demo band. */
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
            // The entries sit under pro_2.1/ and hold only their own names as bytes.
            for (String name : new String[]{"version.json", "app_2.1.bin", "ui_2.1.bin"}) {
                zip.putNextEntry(new ZipEntry("pro_2.1/" + name));
                zip.write(name.getBytes());
            }
        }
        client.setFwareSource(folder.getPath(), 1);
        client.updateFwareFolder();
        // Waits until the refresh is over and has found at least one version.
        waitFor(() -> !client.isUpdatingFwareFolder() && !client.getFwareVersionList().isEmpty(), 10);
        List<int[]> events = new ArrayList<>();
        // Registered last, so only broadcasts from the update itself are recorded.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(new int[]{intent.getIntExtra("code", -1), intent.getIntExtra("percent", -1)});
            }
        }, new IntentFilter(app.getPackageName() + ".ota.update_fware"), Context.RECEIVER_NOT_EXPORTED);
        return events;
    }

    /** The SDK's singletons outlive the test's Application: unplug the band's receiver from it. */
    @After
    public void stopSdk() {
        NBLEClient.getInstance().disconnectBle();
        NBLEApp.getInstance().setAppImpl(null);
    }

    @Test
    public void demoUpdateRunsThroughBothStagesWithRisingPercentsTo15() throws Exception {
        List<int[]> events = demoBandWithFware(RuntimeEnvironment.getApplication());
        NBLEClient.getInstance().startFwareVersion("2.1");
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1)[0] == 15, 60);

        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            int[] e = events.get(i);
            // Consecutive events with the same code form one step. Within a step each percent must
            // exceed the previous one: 13 at 20 then 13 at 40 passes, while 13 at 40 twice fails.
            if (steps.isEmpty() || steps.get(steps.size() - 1) != e[0]) steps.add(e[0]);
            else assertTrue(e[1] > events.get(i - 1)[1]);
        }
        assertEquals(Arrays.asList(11, 12, 13, 14, 15), steps);
        // Exactly two events reach 100, one ending step 13 and one ending step 14.
        assertEquals(2, events.stream().filter(e -> (e[0] == 13 || e[0] == 14) && e[1] == 100).count());
    }

    @Test
    public void aStartRefusedDuringTheUpdateLeavesItRunningToItsEndAndALaterStartWithNoBandEndsIn9() throws Exception {
        List<int[]> events = demoBandWithFware(RuntimeEnvironment.getApplication());
        NBLEClient client = NBLEClient.getInstance();
        client.startFwareVersion("2.1");
        waitFor(() -> events.stream().anyMatch(e -> e[0] == 13), 10);
        // A second start while step 13 runs must be answered 8 and leave the running update going.
        // This shows as 13, 8, 13 in the steps.
        client.startFwareVersion("2.1");
        waitFor(() -> events.get(events.size() - 1)[0] == 15, 60);
        List<Integer> steps = new ArrayList<>();
        for (int[] e : events) if (steps.isEmpty() || steps.get(steps.size() - 1) != e[0]) steps.add(e[0]);
        assertEquals(Arrays.asList(11, 12, 13, 8, 13, 14, 15), steps);

        // until the update's task ends, half a second after 15 at most, a start is answered 8; then one runs
        client.disconnectBle();
        int n = events.size();
        // Retries for at most 20 rounds of 100 ms, about 2 s, while every new event is 8. The loop
        // stops as soon as a start is accepted.
        for (int i = 0; i < 20 && events.stream().skip(n).allMatch(e -> e[0] == 8); i++) {
            client.startFwareVersion("2.1", 33);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> events.get(events.size() - 1)[0] == 9, 5);
        // With the refusals filtered out, the accepted start gives 11 and then ends in 9, as the
        // band was disconnected above.
        assertEquals(Arrays.asList(11, 9), events.stream().skip(n).map(e -> e[0]).filter(c -> c != 8).collect(Collectors.toList()));
    }

    @Test
    public void aServerThatStallsOnTheFirmwareEndsTheUpdateIn2() throws Exception {
        List<int[]> events = demoBandWithFware(RuntimeEnvironment.getApplication());
        NBLEClient client = NBLEClient.getInstance();
        HttpServer server = FwareSourceTest.serve("/fw/versions.json", FwareSourceTest.versionsJson("2.1", "pro_2.1.zip"));
        // A handler that neither responds nor closes, so the zip download hangs.
        server.createContext("/fw/pro_2.1.zip", ex -> { }); // never answers
        client.setFwareSource(FwareSourceTest.url(server) + "/fw");
        client.updateFwareFolder();
        waitFor(() -> !client.isUpdatingFwareFolder() && !client.getFwareVersionList().isEmpty(), 10);
        client.startFwareVersion("2.1");
        // Only two events are expected within 30 s: 11, then 2 once the stalled download gives up.
        waitFor(() -> events.size() > 1, 30);
        // Stopped before asserting, so the server is gone even if the assertion below fails.
        server.stop(0);
        assertEquals(Arrays.asList(11, 2), events.stream().map(e -> e[0]).collect(Collectors.toList()));
    }
}
