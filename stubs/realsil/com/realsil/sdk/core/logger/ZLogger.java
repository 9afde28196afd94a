// Stand-in for the outside DFU library (no registry serves it): its logger, over android.util.Log.
package com.realsil.sdk.core.logger;

import android.util.Log;

import com.realsil.sdk.core.RtkConfigure;
import com.realsil.sdk.core.RtkCore;

/**
 * Verbose and debug lines follow RtkCore's configuration (printLog, debugEnabled, log level);
 * warnings are always printed.
 */
public class ZLogger {

    public static void v(String msg) {
        RtkConfigure c = RtkCore.getConfigure();
        if (c == null || (c.isPrintLog() && Log.VERBOSE >= c.getGlobalLogLevel())) {
            Log.v(tag(), msg);
        }
    }

    public static void v(boolean enabled, String msg) {
        if (enabled) {
            Log.v(tag(), msg);
        }
    }

    public static void d(String msg) {
        RtkConfigure c = RtkCore.getConfigure();
        if (c == null || (c.isPrintLog() && c.isDebugEnabled() && Log.DEBUG >= c.getGlobalLogLevel())) {
            Log.d(tag(), msg);
        }
    }

    public static void w(String msg) {
        Log.w(tag(), msg);
    }

    private static String tag() {
        RtkConfigure c = RtkCore.getConfigure();
        return c == null ? "DFU" : c.getLogTag();
    }
}
