/*
 * Runs a Listener's doTask on a background AsyncTask and keeps a volatile running flag that
 * callers can poll. start sets the flag, builds a new task and runs it on the thread pool where
 * the platform allows. The finishing task clears the flag only if it is still the current task.
 * stop cancels the current task with interruption and clears both the flag and the task reference.
 */
package com.lanralix.neurosdk.utils;

import android.os.AsyncTask;
import android.os.Build;

// AsyncTask working with sync interface
public class AsyncLoadTask {

    public interface Listener {
        void doTask();
    }

    private volatile boolean running = false;
    private volatile AsyncTask<Void, Void, Void> asyncTask = null;
    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void checkRunningAndCancelLoadTask() {
        try {
            if (asyncTask != null && running)
                asyncTask.cancel(true);
            // The reference is dropped even when nothing was cancelled. A task still finishing
            // then no longer counts as current and leaves the flag alone.
            asyncTask = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        running = false;
    }

    public void start() {
        running = true;
        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (listener != null) {
                    listener.doTask();
                }
                // Only the current task clears the flag, so a load started as the last one ends
                // (from its closing event) is not seen as stopped.
                if (asyncTask == this) running = false;
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Below Honeycomb there is no executeOnExecutor, so the default execute is used.
            asyncTask.execute();
        }
    }

    public void stop() {
        this.checkRunningAndCancelLoadTask();
    }
}
