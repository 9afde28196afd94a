// Stand-in for the outside DFU library (no registry serves it): one content of an image.
package com.realsil.sdk.dfu.model;

public class FileTypeInfo {
    private final int bitNumber;

    public FileTypeInfo(int bitNumber) {
        this.bitNumber = bitNumber;
    }

    public int getBitNumber() {
        return bitNumber;
    }
}
