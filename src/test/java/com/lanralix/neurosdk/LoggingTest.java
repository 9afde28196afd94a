/*
 * Checks under Robolectric that SDK logging writes nothing until setLogEnabled(true), then
 * collects lines from both NeyroxLog and LogApp into .txt files under LogApp.defaultPath, and that
 * sendLogAsZip shares those text files as a zip through a content URI. Storage is faked as mounted
 * before initClient, and the single NBLEClient instance carries the log switch through every step.
 * The order is fixed: write while off, enable and write, zip and share, then disable and confirm
 * that later lines are dropped.
 */
package com.lanralix.neurosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lanralix.neurosdk.neyrox.NeyroxLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Joins every .txt file in the log folder in listing order, and returns an empty result when
     * the folder is missing (listFiles gives null) or holds no text files, which the first
     * assertion relies on.
     */
    private static String readLogs() throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = new File(LogApp.defaultPath).listFiles((d, n) -> n.endsWith(".txt"));
        if (files != null) for (File f : files) sb.append(new String(Files.readAllBytes(f.toPath())));
        return sb.toString();
    }

    @Test
    public void logLinesLandInTheFileAndTheSharedZipOnlyWhileLoggingIsOn() throws Exception {
        // a phone's shared storage, mounted, with Documents in it
        java.nio.file.Path storage = Files.createTempDirectory("storage");
        // One temporary folder serves as both the storage root and the public directory, and the
        // mounted state makes it count as usable shared storage.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Adds the BLE feature before initClient, since NBLEClient checks the phone's features.
        Phone.withBle(RuntimeEnvironment.getApplication());
        NBLEClient client = NBLEClient.getInstance();
        client.initClient(RuntimeEnvironment.getApplication(), false, true);
        NeyroxLog.log("line before logging");
        assertEquals("", readLogs());

        client.setLogEnabled(true);
        NeyroxLog.log("line from the protocol layer");
        LogApp.d("line from the app layer");
        String logs = readLogs();
        // Turning logging on writes a version line as well as the lines sent afterwards.
        assertTrue(logs.contains("Version: " + SDKVersionApp.getVersionString()));
        assertTrue(logs.contains("line from the protocol layer"));
        assertTrue(logs.contains("line from the app layer"));

        // a zip sent earlier lies beside the logs
        Files.write(new File(LogApp.defaultPath, "log_2026.01.01_00.00.00.zip").toPath(), new byte[]{1});
        // An Activity gives sendLogAsZip a context that can start the share chooser, and the
        // shadow records that start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(client.sendLogAsZip(activity));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM holds
        // the zip's URI, which must be content: rather than a file path.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(LogApp.getInstance().getFilenameZip()))) {
            // The loop's update step copies each entry's bytes into zipped only after its name has
            // been checked, so every packed entry must be a .txt file and the older zip beside the
            // logs must be left out.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; zip.transferTo(zipped)) assertTrue(e.getName().endsWith(".txt"));
        }
        assertTrue(zipped.toString().contains("line from the protocol layer"));

        // After logging is turned off, a new protocol line must not reach any log file.
        client.setLogEnabled(false);
        NeyroxLog.log("line after logging");
        assertFalse(readLogs().contains("line after logging"));
    }
}
