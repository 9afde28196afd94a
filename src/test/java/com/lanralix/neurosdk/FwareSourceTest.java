/*
 * Tests how the SDK builds its firmware version list from a local folder or an HTTP server, and
 * the FileLoadingTask download, using the JDK's HttpServer on the loopback address. It also holds
 * helpers shared with FwareUpdateTest and FwareSettingsTest: the asserting waitFor, the
 * versions.json builder, the one-path server and the demo-band start. Each folder refresh is
 * observed through the update_folder broadcast. update() returns that broadcast's code extra once
 * the refresh has finished.
 */
package com.lanralix.neurosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lanralix.neurosdk.ota.FwareVersion;
import com.lanralix.neurosdk.utils.FileLoadingListener;
import com.lanralix.neurosdk.utils.FileLoadingTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Firmware versions from a folder or a URL, and FileLoadingTask. */
@RunWith(RobolectricTestRunner.class)
public class FwareSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes from the update_folder broadcast in arrival order. update() reads the first one added
     * after its call.
     */
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Polls every 50 ms, idling the main looper each time, for at most seconds * 20 rounds, then
     * asserts. For example, 10 seconds allow 200 rounds. The condition is checked before the first
     * sleep, so one that already holds returns at once.
     */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** versions.json with the given version for device 16 and for device 33 (the demo band), and an entry missing fields. */
    public static byte[] versionsJson(String version, String file) {
        // The complete entries share file, version and metadata and differ only in device.
        String e = "{\"file\":\"" + file + "\",\"version\":\"" + version + "\",\"git\":\"a1b2\",\"date\":\"2024-05-01\",\"device\":";
        // The third entry has only a file and a device. For the demo band only the complete device
        // 33 entry may show up, since the list is expected to hold a single version.
        return ("{\"version\":[" + e + "\"16\"}," + e + "\"33\"},{\"file\":\"x.zip\",\"device\":\"33\"}]}").getBytes();
    }

    public static HttpServer serve(String path, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, ex -> {
            // The content length is sent before the body, and the exchange is closed after it so
            // the client sees the end.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Starts the SDK in demo mode with the demo band (device id 33) connected. */
    static NBLEClient startWithDemoBand(Application app) {
        Phone.withBle(app);
        NBLEClient client = NBLEClient.getInstance();
        client.initClient(app, false, true);
        client.connectBle("AA:BB:CC:DD:EE:01", null);
        return client;
    }

    private NBLEClient start() {
        NBLEClient client = startWithDemoBand(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("code", -1));
            }
        }, new IntentFilter(app.getPackageName() + ".ota.update_folder"), Context.RECEIVER_NOT_EXPORTED);
        return client;
    }

    private int update(NBLEClient client) throws InterruptedException {
        int n = codes.size();
        client.updateFwareFolder();
        // Waits both for a new code and for the refresh to end, so the next call cannot overlap a
        // running refresh.
        waitFor(() -> codes.size() > n && !client.isUpdatingFwareFolder(), 10);
        return codes.get(n);
    }

    private static List<String> versions(List<FwareVersion> list) {
        return list.stream().map(FwareVersion::getVersion).collect(Collectors.toList());
    }

    @Test
    public void versionsForTheBandComeFromAFolderAndFromAServerOrGiveTheirErrors() throws Exception {
        NBLEClient client = start();
        File folder = new File(app.getFilesDir(), "fware");
        folder.mkdirs();
        Files.write(new File(folder, "versions.json").toPath(), versionsJson("2.1", "pro.zip"));
        client.setFwareSource(folder.getPath(), 1);
        assertEquals(0, update(client));
        assertEquals(Arrays.asList("2.1"), versions(client.getFwareVersionList()));

        HttpServer server = serve("/fw/versions.json", versionsJson("2.2", "pro.zip"));
        client.setFwareSource(url(server) + "/fw");
        assertEquals(0, update(client));
        assertEquals(Arrays.asList("2.2"), versions(client.getFwareVersionList()));
        server.stop(0);

        // a folder without versions.json, and a server that is gone
        client.setFwareSource(app.getCacheDir().getPath(), 1);
        // A folder without versions.json answers 3. The stopped server below answers 2, the same
        // as the stalled one.
        assertEquals(3, update(client));
        client.setFwareSource(url(server));
        assertEquals(2, update(client));

        // a server that takes the connection (into the system's backlog) and never answers
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client.setFwareSource("http://127.0.0.1:" + stalled.getLocalPort());
            int n = codes.size();
            client.updateFwareFolder();
            waitFor(() -> codes.size() > n && !client.isUpdatingFwareFolder(), 30);
            assertEquals(2, (int) codes.get(n));
        }
    }

    @Test
    public void fileLoadingTaskDownloadsAFile() throws Exception {
        byte[] body = "firmware image".getBytes();
        HttpServer server = serve("/f.bin", body);
        File destination = new File(app.getCacheDir(), "f.bin");
        AtomicBoolean success = new AtomicBoolean(), end = new AtomicBoolean();
        new FileLoadingTask(url(server) + "/f.bin", destination, new FileLoadingListener() {
            public void onBegin() { }
            public void onSuccess() { success.set(true); }
            public void onFailure(Throwable exception) { }
            public void onEnd() { end.set(true); }
        }).startExecute();
        // onEnd sets the flag waited on. By then success must be set and the file must hold
        // exactly the served bytes.
        waitFor(end::get, 10);
        assertTrue(success.get());
        assertArrayEquals(body, Files.readAllBytes(destination.toPath()));
        server.stop(0);
    }
}
