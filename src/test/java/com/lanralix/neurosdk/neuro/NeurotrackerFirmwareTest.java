package com.lanralix.neurosdk.neuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanralix.neurosdk.ble.NBLEApp;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class NeurotrackerFirmwareTest extends NeurotrackerSession {

    @Test
    public void aFirmwareFileIsUploadedInChunksAndBootedAndAMissingFileOrARefusedChunkEndsInAnError() throws Exception {
        connect();
        File file = new File(app.getFilesDir(), "fware.bin");
        client.setFolderFileFware(file.getPath());
        NBLEApp.getInstance().initFware();
        NBLEApp.getInstance().stepFware();
        // the file is missing: an error, nothing uploaded or booted, and the update is over
        waitFor(() -> events.contains("error 2") && events.contains("error 1"));
        assertEquals(0, band.otaChunks);
        assertNull(band.booted);
        band.battery = 42;
        waitFor(() -> client.getDeviceInfo().getDeviceBatteryValue() == 42);

        byte[] image = new byte[1000];
        new Random(7).nextBytes(image);
        Files.write(file.toPath(), image);
        // the phone's stack refuses the third chunk: an error, the update is over, nothing booted
        events.clear();
        band.busyAfterChunk = 2;
        NBLEApp.getInstance().initFware();
        NBLEApp.getInstance().stepFware();
        waitFor(() -> events.contains("error 2") && events.contains("error 1"));
        assertEquals(2, band.otaChunks);
        assertNull(band.booted);

        band.stackBusy(false);
        band.busyAfterChunk = 0;
        NBLEApp.getInstance().initFware();
        NBLEApp.getInstance().stepFware();
        waitFor(() -> band.booted != null);
        assertArrayEquals(image, band.booted);
        assertEquals(5, band.otaChunks);
        // the band restarts into its new firmware: the SDK lets it go
        waitFor(() -> events.contains("state 3"));
    }
}
