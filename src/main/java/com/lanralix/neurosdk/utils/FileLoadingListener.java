/*
 * Callbacks for a file download: begin, success, failure with its cause, and a closing end call.
 */
package com.lanralix.neurosdk.utils;

public interface FileLoadingListener {

    void onBegin();

    void onSuccess();

    void onFailure(Throwable exception);

    void onEnd();
}
