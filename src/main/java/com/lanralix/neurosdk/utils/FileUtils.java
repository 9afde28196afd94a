package com.lanralix.neurosdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the SDK: the log zip and its sharing, and the firmware folder.
 */
public class FileUtils {
    /** Suffix of the file provider's authority declared in the SDK's manifest. */
    public static final String PROVIDER_AUTHORITY = ".neurosdk.fileprovider";

    /**
     * Packs the files of srcDir into zipPath, leaving out the zips there (earlier ones, and
     * zipPath itself when it lies inside srcDir).
     */
    public static boolean zipFilesAtPath(String srcDir, String zipPath) {
        File zipFile = new File(zipPath);
        File[] files = new File(srcDir).listFiles();
        if (files == null) return false;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (!file.isFile() || file.getName().endsWith(".zip")) continue;
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Offers the file to other apps through the SDK's file provider (a content:// URI).
     */
    public static void sendFileZip(Activity activity, String file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + PROVIDER_AUTHORITY, new File(file));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, new File(file).getName()));
    }

    /**
     * Creates the folder in the app's files storage and returns its path, or "" on failure.
     */
    public static String createFwareFolder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        if (!folder.exists() && !folder.mkdirs()) return "";
        return folder.getAbsolutePath();
    }

    public static JSONObject loadFileToJsonObject(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * Unpacks folder + zipName into folder and returns the paths of the unpacked files, or null on
     * failure.
     */
    public static ArrayList<String> unpackZip(String folder, String zipName) {
        ArrayList<String> list = new ArrayList<>();
        File dir = new File(folder);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(in, out);
                }
                list.add(file.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return list;
    }
}
