/*
 * Downloads a URL into a local file on an AsyncTask thread-pool worker and reports to an optional
 * FileLoadingListener. onBegin runs on the main thread before the download. onSuccess or
 * onFailure, followed by onEnd, are called from the background thread, so UI work in them has to
 * be posted to the main thread. If execution cannot start, startExecute reports onFailure directly
 * and onEnd is not called.
 */
package com.lanralix.neurosdk.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class FileLoadingTask extends AsyncTask<Void, Void, Void> {
    private FileLoadingListener fileLoadingListener;
    private File destination;
    private String url;
    private Throwable throwable;

    public FileLoadingTask(String url, File destination, FileLoadingListener fileLoadingListener) {
        this.url = url;
        this.destination = destination;
        this.fileLoadingListener = fileLoadingListener;
    }

    public void startExecute() {
        try {
            // AsyncTask refuses a second execution of the same instance with an
            // IllegalStateException, so calling startExecute twice reports onFailure instead of
            // downloading again.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            throwable = ex;
            ex.printStackTrace();

            if (fileLoadingListener != null) {
                fileLoadingListener.onFailure(throwable);
            }
        }
    }

    public void stopExecute() {
        try {
            this.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (fileLoadingListener != null) {
            fileLoadingListener.onBegin();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A connection or a read that takes over 10 s fails with an IOException.
            org.apache.commons.io.FileUtils.copyURLToFile(
                    new URL(this.url), this.destination,
                    10000/*connectionTimeout*/,
                    10000/*readTimeout*/);

            if (fileLoadingListener != null) {
                fileLoadingListener.onSuccess();
            }
        } catch (IOException ex) {
            this.throwable = ex;
            ex.printStackTrace();
            if (fileLoadingListener != null) {
                fileLoadingListener.onFailure(throwable);
            }
        }
        // Reached after success and after a caught IOException alike, so onEnd always follows
        // either outcome.
        if (fileLoadingListener != null) {
            fileLoadingListener.onEnd();
        }
        return null;
    }
}
