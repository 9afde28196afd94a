/*
 * Holds one scanned BLE device's name, MAC, info text, number and signal strength, along with its
 * BluetoothDevice handle, and can be passed around as a Parcelable. Only the four strings and the
 * RSSI are parcelled. The BluetoothDevice is not, so an item rebuilt from a Parcel has a null
 * handle until setBleDevice is called.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class BLEDeviceItem implements Parcelable {
    /**
     * Rebuilds items through the Parcel constructor; Android finds this static field by its name
     * when unparcelling.
     */
    public static final Creator CREATOR = new Creator() {
        @Override public BLEDeviceItem createFromParcel(Parcel in) {return new BLEDeviceItem(in);}
        @Override public BLEDeviceItem[] newArray(int size) {return new BLEDeviceItem[size];}
    };
    private String mDeviceName;
    private String mDeviceMAC;
    private String mDeviceInfo;
    private String mDeviceNumber;

    private int mDeviceRssi;
    private BluetoothDevice bleDevice;

    /**
     * Reads fields in exactly the order writeToParcel writes them (name, MAC, info, number, RSSI);
     * changing one order without the other shifts every value into the wrong field.
     */
    public BLEDeviceItem(Parcel in) {
        mDeviceName = in.readString();
        mDeviceMAC = in.readString();
        mDeviceInfo = in.readString();
        mDeviceNumber = in.readString();
        mDeviceRssi = in.readInt();
        bleDevice = null;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mDeviceName);
        dest.writeString(mDeviceMAC);
        dest.writeString(mDeviceInfo);
        dest.writeString(mDeviceNumber);
        dest.writeInt(mDeviceRssi);
    }
    /**
     * Leaves name, info and number null and the RSSI at 0.
     */
    public BLEDeviceItem(String mDeviceMAC) {this.mDeviceMAC = mDeviceMAC;}
    public BLEDeviceItem(String _mDeviceName, String _mDeviceMAC, String _mDeviceInfo, String _mDeviceNumber, int _rssi, BluetoothDevice device) {
        mDeviceName = _mDeviceName;
        mDeviceMAC = _mDeviceMAC;
        mDeviceInfo = _mDeviceInfo;
        mDeviceNumber = _mDeviceNumber;
        mDeviceRssi = _rssi;
        bleDevice = device;
    }
    /**
     * Copies field by field; the BluetoothDevice reference is shared with the source item, so both
     * items point at the same device object.
     */
    public BLEDeviceItem(BLEDeviceItem src) {
        mDeviceName = src.mDeviceName;
        mDeviceMAC = src.mDeviceMAC;
        mDeviceInfo = src.mDeviceInfo;
        mDeviceNumber= src.mDeviceNumber;
        bleDevice = src.bleDevice;
        mDeviceRssi = src.mDeviceRssi;
    }

    public BLEDeviceItem() {
    }

    public String getDeviceName() {return mDeviceName;}
    public void setDeviceName(String mDeviceName) {this.mDeviceName = mDeviceName;}
    public String getDeviceMAC() {return mDeviceMAC;}
    public void setDeviceMAC(String mDeviceMAC) {this.mDeviceMAC = mDeviceMAC;}
    public String getDeviceInfo() {return mDeviceInfo;}
    public void setDeviceInfo(String mDeviceInfo) {this.mDeviceInfo = mDeviceInfo;}
    public void setDeviceNumber(String mDeviceNumber) {this.mDeviceNumber = mDeviceNumber;}
    public String getDeviceNumber() {return mDeviceNumber;}
    public void setBleDevice(BluetoothDevice bleDevice) {this.bleDevice = bleDevice;}
    public BluetoothDevice getBleDevice() {return bleDevice;}
    public int getDeviceRssi() {return mDeviceRssi;}
    public void setDeviceRssi(int mDeviceRssi) {this.mDeviceRssi = mDeviceRssi;}
}
