/*
 * Integer codes for Bluetooth LE connection states, running from TimeOut at 1 to ReadWriteOK at
 * 10, with Error set at 20 outside that run.
 */
package com.lanralix.neurosdk.def;

public class NeuroBLEState {
    public static final int TimeOut = 1;
    public static final int NotOpen = 2;
    public static final int Disconnect = 3;
    public static final int Disconnecting = 4;
    public static final int Connecting = 5;
    public static final int Connected = 6;
    public static final int ServicesDiscovered = 7;
    public static final int CharacteristicDiscovered = 8;
    public static final int CharacteristicNotification = 9;
    public static final int ReadWriteOK = 10;
    public static final int Error = 20;
}
