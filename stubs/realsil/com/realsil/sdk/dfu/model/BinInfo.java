// Stand-in for the outside DFU library (no registry serves it): a loaded image.
package com.realsil.sdk.dfu.model;

public class BinInfo {
    public static final int STATUS_OK = 4096;
    public static final int STATUS_EMPTY_IMAGE = 4097;

    private final String path;
    private final int status;
    private final byte[] image;

    public BinInfo(String path, int status, byte[] image) {
        this.path = path;
        this.status = status;
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "BinInfo{" + path + ", status=" + status + ", size=" + image.length + "}";
    }
}
