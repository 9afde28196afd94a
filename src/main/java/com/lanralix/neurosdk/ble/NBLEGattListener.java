/*
 * Receives GATT callback results, mirroring the read, write, notification, descriptor-write and
 * connection-state events of Android's BluetoothGattCallback, plus a tag string;
 * NBLEDeviceInterface hands out one listener per device type.
 */
package com.lanralix.neurosdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Интерфейс к результатам из колбэка BLE
 *
 */
public interface NBLEGattListener {

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status);
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    void onConnectionStateChange(BluetoothGatt gatt, int status,  int newState);
    String getTag();

}
