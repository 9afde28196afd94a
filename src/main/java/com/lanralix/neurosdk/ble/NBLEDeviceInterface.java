package com.lanralix.neurosdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Интерфейс по чтению и записи на одно устройство
 *
 */
public interface NBLEDeviceInterface {


    /**
     * @return true, если текущая реализация поддерживает device
     */
    public boolean isSelfDevice();

    /**
     * @return - колбэки по чтению и записи в BLE
     */
    public NBLEGattListener getNBLEGattListener();


    /**
     * Задает инстанс gatt
     * @param bluetoothGatt - инстанс
     */
    public void setBLEGatt(BluetoothGatt bluetoothGatt);

    /**
     * Очистить данные сервисов
     */
    public void clearServices();


    /**
     * Called once per characteristic of every service during NBLEDeviceGatt.update, after
     * clearServices, with lowercase UUIDs.
     */
    public void updateServiceInfo(String serviceUUID,String charUUID,BluetoothGattService service,BluetoothGattCharacteristic characteristic);
}
