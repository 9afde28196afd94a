// Stand-in for the outside DFU library (no registry serves it): edits the filter and sort arrays of
// BinParameters, one slot per content bit.
package com.realsil.sdk.dfu.image;

public class BinIndicator {

    public static void updateFilterIndicator(boolean[] indicator, int bitNumber, boolean enabled) {
        indicator[bitNumber] = enabled;
    }

    public static void updateSortReference(int[] reference, int bitNumber, int order) {
        reference[bitNumber] = order;
    }
}
