/*
 * Holds the one BLE device chosen for connection and the GATT connection opened to it, as a lazily
 * created singleton. selectDevice opens a connection only for a new device or when none is open.
 * Every connection change goes through setBleGatt, which hands the same object to NBLEDeviceGatt
 * and from there on to both device handlers. Service discovery and setting the discovered flag are
 * driven from outside this class, and isDeviceActualConnected reports ready only once the GATT,
 * the selection and that flag are all in place.
 */
package com.lanralix.neurosdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

/**
 * Устройство BLE, выбранное для подключения.
 *
 */
public class NBLEDeviceAccess {
    private static  NBLEDeviceAccess instance = null;
    /**
     * Set to false on each new connection here; nothing in this class sets it true, so the code
     * that handles discovery must do so.
     */
    public boolean isDeviceDiscovered = false;

    public static  NBLEDeviceAccess getInstance( ) {
        if(instance==null) {
            instance = new  NBLEDeviceAccess();
        }
        return instance;
    }

    public BluetoothDevice mDeviceSelected = null; // из результа скана
    private BluetoothGatt mBluetoothGatt = null;
    private  NBLEDeviceAccess() {
        mDeviceSelected = null;
        mBluetoothGatt = null;
    };

    public void discoverServices() {
        if(mBluetoothGatt!=null) {
            mBluetoothGatt.discoverServices();
        }
    }

    public  void  resetSelectedDevice() {
        mDeviceSelected = null;
        closeBLEGatt();
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public  void setBleGatt(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
        NBLEDeviceGatt.getInstance().setBLEGatt(mBluetoothGatt);
    }
    public void closeBLEGatt() {
        // Close errors are only logged; the field is cleared either way, in NBLEDeviceGatt too.
        if(mBluetoothGatt != null)
        {
            try {
                mBluetoothGatt.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            setBleGatt(null);
        }
    }
    public void  selectDevice(Context context, BluetoothDevice bleDevice) {
        // A null device clears only the selection; an open GATT stays open until
        // resetSelectedDevice or closeBLEGatt is called.
        if(bleDevice == null) {
            mDeviceSelected = null;
            return;
        }
        boolean isNewDevice = false;

        if(mDeviceSelected == null)  { isNewDevice=true; }
        else
        {
            // Devices are compared by MAC address, so reselecting the same address while a GATT is
            // open skips reconnecting.
            if(mDeviceSelected.getAddress().equals(bleDevice.getAddress())==false) isNewDevice = true;
        }
        mDeviceSelected = bleDevice;
        if(isNewDevice || mBluetoothGatt==null) {
            NBLEService.getInstance().startTimeoutForCallback(0);
            closeBLEGatt();
            isDeviceDiscovered = false;
            // The old GATT is closed first so only one connection is held; autoConnect is false
            // and callbacks go to NBLEService's gattCallback.
            setBleGatt(mDeviceSelected.connectGatt(context, false,NBLEService.getInstance().gattCallback));
        }
    }

    public boolean isDeviceActualConnected() {
        if (mBluetoothGatt != null && mDeviceSelected != null && isDeviceDiscovered == true) {
            return true;
        }

        return false;
    }
}
