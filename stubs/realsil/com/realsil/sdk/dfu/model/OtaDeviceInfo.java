// Stand-in for the outside DFU library (no registry serves it): the band that gets the update.
package com.realsil.sdk.dfu.model;

public class OtaDeviceInfo {
    private final String address;

    public OtaDeviceInfo(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "OtaDeviceInfo{" + address + "}";
    }
}
