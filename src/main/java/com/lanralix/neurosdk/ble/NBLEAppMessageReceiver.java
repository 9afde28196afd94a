/*
 * Turns BLE status broadcasts into numeric connection states: 3 for disconnected, 6 for connected,
 * 7 for services discovered. Each state goes to the optional StateListener and, through
 * onChangeStateBase, to the NeuroBLEConnectResponse callback. Nothing is received until
 * registerInContext runs. unregisterInContext detaches the receiver from the context saved at
 * registration. Demo mode skips real GATT service discovery on connect and sends a device-info
 * broadcast instead.
 */
package com.lanralix.neurosdk.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEDevice;

public class NBLEAppMessageReceiver extends BroadcastReceiver {

    private boolean isDemoMode = false;
    private StateListener stateListener;

    public NBLEAppMessageReceiver(boolean demoMode) {
        this.isDemoMode = demoMode;
    }
    public  void setDemoMode(boolean demoMode ) {
        isDemoMode = demoMode;
    }

    public interface StateListener {
        void onChangeState(int state);
        void onGotError();
    }


    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    private NeuroBLEConnectResponse connectResponse = null;
    public void setConnectResponse(NeuroBLEConnectResponse cr) {
        connectResponse = cr;
    }

    /**
     * Only states 3, 6 and 7 do anything; any other value is ignored. In state 7 the demo check
     * comes first, so a Neyrox device in demo mode still reports 10. Outside demo mode a Neyrox
     * device reports 12, a Neurotracker reports 10 and also requests manufacturer info, and any
     * other device reports 1. Disconnect (state 3) reports 0.
     */
    private void onChangeStateBase(int state) {
        switch (state) {
            case 3: // disconnected
                if (connectResponse != null) {
                    connectResponse.onConnectResponse(0);
                }
                break;
            case 6: // connected, services discovery requested
                NBLEClient.getInstance().stopScanBle();
             break;
            case 7: // services discovered
                int err = 1;
                if (isDemoMode)
                    err = 10;
                else if (NBLEDeviceGatt.getInstance().isDeviceNeyrox())
                    err = 12;
                else if (NBLEDeviceGatt.getInstance().isDeviceNeurotracker())
                {
                    err = 10;
                    NeuroBLEDevice.getInstance().getDeviceManufacturerInfo();
                }
                if (connectResponse != null) {
                    connectResponse.onConnectResponse(err);
                }

                break;
        }
    }

    /**
     * Both fields are set together on registration; registeredContext is kept so that
     * unregistering uses the same context the receiver was registered in.
     */
    private boolean isRegistered = false;
    private Context registeredContext = null;
    /**
     * The flag prevents duplicate registration. The three filters register the same receiver, and
     * one unregisterReceiver call, on the context registered in, removes all of them.
     */
    public void registerInContext(Context context) {
        if (context == null)
            return;
        if (isRegistered)
            return;
        isRegistered = true;
        registeredContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_CONNECTED), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_ERROR), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_CONNECTED));
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_ERROR));
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED));
        }
    }

    /**
     * The argument is only checked for null; unregistering uses registeredContext. When the
     * receiver is not registered, this does nothing.
     */
    public void unregisterInContext(Context context) {
        if (context == null)
            return;
        if (!isRegistered)
            return;
        registeredContext.unregisterReceiver(this);
        isRegistered = false;

    }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(NBLEService.MESSAGE_GATT_CONNECTED)) {
            // If the extra is missing, the broadcast is treated as a disconnect.
            boolean bConnected = intent.getBooleanExtra(NBLEService.EXTRA_CONNECTED, false); // false by default
            if (!bConnected) {
                // service disconected
                NBLEDeviceAccess.getInstance().isDeviceDiscovered = false;
                onChangeStateBase(3);
                if (stateListener != null)
                    stateListener.onChangeState(3);
            } else {
                // connected to the device
              if (!isDemoMode){
                // Outside demo mode, isDeviceDiscovered stays unchanged until the
                // services-discovered broadcast sets it. In demo mode no discovery runs, so it is
                // set here at once.
                NBLEDeviceAccess.getInstance().discoverServices();
            } else {
                    NBLEDeviceAccess.getInstance().isDeviceDiscovered = true;
                }
                onChangeStateBase(6);
                if (stateListener != null)
                    stateListener.onChangeState(6);
                // The device-info broadcast is sent only after state 6 has reached both callbacks,
                // and only to the client's package.
                if (isDemoMode){
                    Intent deviceInfoIntent = new Intent(NBLEService.MESSAGE_DEVICE_INFO);
                    deviceInfoIntent.setPackage(NBLEClient.getInstance().packageName);
                    context.sendBroadcast(deviceInfoIntent);
                }
            }
        } else if (action.equals(NBLEService.MESSAGE_ERROR)) {
            // Errors reach only the StateListener; the connect response callback gets nothing for
            // them.
            if (stateListener != null)
                stateListener.onGotError();
        }
        else if (action.equals(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED)) {
            // The GATT singleton gets the receiving context and is updated before
            // onChangeStateBase(7). That step reads the device type from this same instance.
            NBLEDeviceGatt.getInstance().setContext(context);
            NBLEDeviceGatt.getInstance().update();
            NBLEDeviceAccess.getInstance().isDeviceDiscovered = true;
            onChangeStateBase(7);
            if (stateListener != null) {
                stateListener.onChangeState(7);
            }
        } else if (action.equals(NBLEService.MESSAGE_GATT_ERROR)) {
            // nothing to do
        }
    }


}
