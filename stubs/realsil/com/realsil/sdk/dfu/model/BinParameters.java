// Stand-in for the outside DFU library (no registry serves it): which image file to load.
package com.realsil.sdk.dfu.model;

import java.util.Arrays;

/**
 * The stand-in loads the file by its path; suffix, storage type, filter and sort are taken for a
 * folder of images and not applied.
 */
public class BinParameters {
    /** One slot per content bit: all contents pass. */
    public static final boolean[] FILTER_INDICATOR_ALL = new boolean[32];
    /** One slot per content bit: contents in bit order. */
    public static final int[] SORT_REFERENCE_ALL = new int[32];

    static {
        Arrays.fill(FILTER_INDICATOR_ALL, true);
        Arrays.setAll(SORT_REFERENCE_ALL, i -> i);
    }

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public static class Builder {
        private final BinParameters parameters = new BinParameters();

        public Builder filePath(String filePath) {
            parameters.filePath = filePath;
            return this;
        }

        public Builder suffix(String suffix) {
            return this;
        }

        public Builder storageType(int storageType) {
            return this;
        }

        public Builder filter(boolean enabled, boolean[] indicator) {
            return this;
        }

        public Builder sort(boolean enabled, int[] reference) {
            return this;
        }

        public BinParameters build() {
            return parameters;
        }
    }
}
