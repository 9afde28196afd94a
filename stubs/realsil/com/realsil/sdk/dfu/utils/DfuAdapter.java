// Stand-in for the outside DFU library (no registry serves it): what every DFU adapter offers.
package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.dfu.model.OtaModeInfo;

import java.util.List;

public abstract class DfuAdapter {
    /** Progress states reported while an image is sent, and when it has been sent. */
    public static final int PROGRESS_TRANSFER = 521;
    public static final int PROGRESS_DONE = 258;
    /** Events: the update failed; the link to the band was lost. */
    public static final int EVENT_ERROR = 4098;
    public static final int EVENT_ABORTED = 8193;

    public abstract List<OtaModeInfo> getSupportedModes();

    /**
     * The supported mode equal to the given one, or null.
     */
    public OtaModeInfo getPriorityWorkMode(int workMode) {
        for (OtaModeInfo info : getSupportedModes()) {
            if (info.getWorkmode() == workMode) {
                return info;
            }
        }
        return null;
    }

    /**
     * Stops a running update without reporting it.
     */
    public abstract void abort();

    public abstract void close();
}
