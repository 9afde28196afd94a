// Stand-in for the outside DFU library (no registry serves it): the parts of a scan record the DFU reads.
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;

import java.util.List;

public class SpecScanRecord {
    private final String deviceName;
    private final List<ParcelUuid> serviceUuids;

    public SpecScanRecord(String deviceName, List<ParcelUuid> serviceUuids) {
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
