// Stand-in for the outside DFU library (no registry serves it): the core library's entry point.
package com.realsil.sdk.core;

import android.content.Context;

/**
 * Holds the configuration the logger follows. Until initialize runs, everything is logged.
 */
public class RtkCore {
    private static RtkConfigure configure;

    public static void initialize(Context context, RtkConfigure config) {
        configure = config;
    }

    public static RtkConfigure getConfigure() {
        return configure;
    }
}
