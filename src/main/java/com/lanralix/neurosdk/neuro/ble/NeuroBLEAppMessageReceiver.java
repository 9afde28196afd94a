/*
 * Turns BLE service broadcasts and demo broadcasts into StateListener calls. One receiver instance
 * is registered for twelve actions, and onReceive dispatches on the action string. A connect
 * broadcast also resets the firmware step and both calibration counters. A device-info broadcast
 * enqueues command 16 on the app's command queue. The isRegistered flag makes each register or
 * unregister call take effect only once per registration.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.lanralix.neurosdk.ble.NBLEDeviceAccess;
import com.lanralix.neurosdk.ble.NBLEService;

public class NeuroBLEAppMessageReceiver extends BroadcastReceiver {
    private StateListener stateListener;
    /**
     * Counts receivers constructed in the process; the value is only logged, in hex.
     */
    private static long receiverCount = 0;
    private NeuroBLEApp neuroBLEApp;
    private boolean isDemoMode;


    /**
     * Keeps unregisterInContext from calling unregisterReceiver on a receiver that is not
     * registered, which makes Android throw IllegalArgumentException.
     */
    private boolean isRegistered=false;

    public NeuroBLEAppMessageReceiver(NeuroBLEApp bleApp, StateListener mStateListener, boolean isDemoMode) {
        this.neuroBLEApp = bleApp;
        this.stateListener =mStateListener;
        this.isDemoMode = isDemoMode;
        receiverCount++;
    }
    public void setStateListener(StateListener mStateListener) {
        this.stateListener =mStateListener;

    }
    /**
     * A null context is ignored without setting the flag, so a later call with a real context
     * still registers.
     */
    public void registerInContext(Context context) {
        if(context==null) return;
        if(isRegistered) return;
        isRegistered = true;
        android.util.Log.println(Log.INFO, "BLEAppMessageReceiver", String.format("registerInContext %X",receiverCount));
        // From SDK 26 up, each filter is registered with RECEIVER_NOT_EXPORTED so broadcasts from
        // other apps are not delivered; lower levels use the plain overload.
        if	(Build.VERSION.SDK_INT >= 26){ //Android 8.0 - Oreo
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_CONNECTED),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_DEVICE_INFO),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_ERROR),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.read_data_notify"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.read_data_private"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_private"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.read_data_current_time"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_current_time"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_ota"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_slot"),Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.next_step"),Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_CONNECTED));
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_DEVICE_INFO));
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED));
            context.registerReceiver(this, new IntentFilter(NBLEService.MESSAGE_ERROR));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.read_data_notify"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.read_data_private"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_private"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.read_data_current_time"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_current_time"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_ota"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.write_data_slot"));
            context.registerReceiver(this, new IntentFilter("com.lanralix.neurotracker.ble.next_step"));
        }
    }
    public void  unregisterInContext(Context context) {
        if(context==null) return;
        if(!isRegistered) return;
        android.util.Log.println(Log.INFO, "BLEAppMessageReceiver", String.format("unregisterInContext %X",receiverCount));
        // This single call removes every filter added in registerInContext, because all twelve
        // were registered on this same receiver object.
        context.unregisterReceiver(this);
        isRegistered=false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every registered filter names an action, and an intent must match an action to be
        // delivered through a filter, so action is not null here.
        final String action = intent.getAction();
        if(action.equals(NBLEService.MESSAGE_GATT_CONNECTED)) {
            // A missing EXTRA_CONNECTED extra is treated as disconnected.
            final boolean bConnected = intent.getBooleanExtra(NBLEService.EXTRA_CONNECTED, false);
            if(!bConnected){
                // On disconnect, the discovered flag is cleared and state 3 is reported; the
                // firmware step and calibration counters are left as they are.
                NBLEDeviceAccess.getInstance().isDeviceDiscovered = false;
                if(stateListener!=null) stateListener.app_change_state(3);
                return;
            }
            // A new connection abandons any firmware step in progress before state 6 is reported.
            neuroBLEApp.resetFware();
            // Reset calibration counters
            NeuroNotifyData.getInstance().calibrationReset(0);
            NeuroNotifyData.getInstance().calibrationReset(1);
            if(stateListener!=null) stateListener.app_change_state(6);
        } else if (action.equals(NBLEService.MESSAGE_GATT_SERVICES_DISCOVERED)) {
            if(stateListener!=null) stateListener.app_change_state(7);
        } else if (action.equals(NBLEService.MESSAGE_ERROR)) {
            if(stateListener!=null) stateListener.app_got_error();
        } else if (action.equals(NBLEService.MESSAGE_DEVICE_INFO)) {
            // addToQueue drops the command when the queue already holds more than ten entries. The
            // one-argument NeuroBLEAppCMD takes its payload from PrivateProtocol.
            neuroBLEApp.neuroBleAppCMDQueue.addToQueue(new NeuroBLEAppCMD(16));
        } else if(action.equals("com.lanralix.neurotracker.ble.read_data_private"))  {
            if(stateListener!=null) stateListener.app_read_data_private();
        } else if(action.equals("com.lanralix.neurotracker.ble.write_data_private")) {
            if(stateListener!=null) stateListener.app_write_data_private();
        } else if(action.equals("com.lanralix.neurotracker.ble.write_data_current_time")) {
            if(stateListener!=null) stateListener.app_write_current_time();
        } else if(action.equals("com.lanralix.neurotracker.ble.read_data_current_time")) {
            if(stateListener!=null) stateListener.app_read_current_time();
        } else if(action.equals("com.lanralix.neurotracker.ble.read_data_notify")) {
            if(stateListener!=null) stateListener.app_got_notify_data();
        } else if(action.equals("com.lanralix.neurotracker.ble.write_data_ota")) {
            if(stateListener!=null) stateListener.app_write_ota();
        } else if(action.equals("com.lanralix.neurotracker.ble.write_data_slot")) {
            if(stateListener!=null) stateListener.app_write_slot();
        } else if(action.equals("com.lanralix.neurotracker.ble.next_step")) {
                if(stateListener!=null) stateListener.app_next_step();
        }
    }

    /**
     * Callbacks that mirror the received actions; app_change_state receives the numeric states 3,
     * 6 and 7 used in onReceive.
     */
    public interface StateListener {
        void app_change_state(int newState);
        void app_read_data_private();
        void app_write_data_private();
        void app_read_current_time();
        void app_write_current_time();
        void app_got_notify_data();
        void app_next_step();
        void app_write_ota();
        void app_write_slot();
        void app_got_error();
    }

}
