// Stand-in for the outside DFU library (no registry serves it): the core library's configuration.
package com.realsil.sdk.core;

public class RtkConfigure {
    private boolean debugEnabled;
    private boolean printLog;
    private String logTag = "DFU";
    private int globalLogLevel;

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isPrintLog() {
        return printLog;
    }

    public String getLogTag() {
        return logTag;
    }

    public int getGlobalLogLevel() {
        return globalLogLevel;
    }

    public static class Builder {
        private final RtkConfigure configure = new RtkConfigure();

        public Builder debugEnabled(boolean enabled) {
            configure.debugEnabled = enabled;
            return this;
        }

        public Builder printLog(boolean enabled) {
            configure.printLog = enabled;
            return this;
        }

        public Builder logTag(String tag) {
            configure.logTag = tag;
            return this;
        }

        /**
         * The lowest android.util.Log priority that is printed.
         */
        public Builder globalLogLevel(int level) {
            configure.globalLogLevel = level;
            return this;
        }

        public RtkConfigure build() {
            return configure;
        }
    }
}
