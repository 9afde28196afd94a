package com.lanralix.neurosdk;

/**
 * Called once for each device found during a scan.
 */
public interface NeuroBLEScanResponse {
    /**
     * Функция onScanResponse. Функция обратного вызова для обнаружения устройств Bluetooth
     * @param type Идентификатор сигнала
     * @param bleDevice Отсканированное устройство Bluetooth
     */
    void onScanResponse(int type, NeuroScanDeviceBean bleDevice);
}
