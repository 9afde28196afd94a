/*
 * Singleton Android service that passes BLE GATT callbacks to a list of listeners and turns
 * connection and discovery events into broadcasts limited to the client app's package. setContext
 * must run first: it supplies the Context every broadcast is sent through and rebuilds the
 * broadcast action names from the client's package name. A single 10-second watchdog on a Handler
 * is armed by startTimeoutForCallback, for example when a connection comes up and discovery is
 * pending. It is cancelled by a disconnect, a discovery result, a characteristic write or change,
 * or a descriptor write. If it fires, the timeout listener gets the last reason passed in.
 */
package com.lanralix.neurosdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.neyrox.NeyroxLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE Service tool
 */

public class NBLEService extends Service {
    /**
     * Service instance
     */
    private static NBLEService instance = null;
    /**
     * Builds the single instance lazily on the first call, with no locking; the Handler field is
     * created at that moment and binds to the calling thread's Looper, so that thread must have
     * one.
     */
    public static NBLEService getInstance() {
        if (instance == null) instance = new NBLEService();
        return instance;
    }
    /**
     * Default context
     */
    private Context mContext = null;
    /**
     * Private constructor (singleton)
     */
    private NBLEService() {}
    /**
     * Set context
     */
    public void setContext(Context context) {
        // Every broadcast goes through this context, so mySendBroadcast, sendBroadcast and the
        // GATT callbacks need this call first.
        mContext = context;
        // The static action names are replaced with ones prefixed by the client's package name, so
        // receivers must read them after this call to match what is sent.
        MESSAGE_DEVICE_INFO = NBLEClient.getInstance().packageName + ".ble.devinfo";
        MESSAGE_ERROR = NBLEClient.getInstance().packageName + ".ble.error";
        MESSAGE_GATT_CONNECTED = NBLEClient.getInstance().packageName + ".ble.gatt_connected";
        MESSAGE_GATT_SERVICES_DISCOVERED = NBLEClient.getInstance().packageName + ".ble.gatt_services_discovered";
        MESSAGE_GATT_ERROR = NBLEClient.getInstance().packageName + ".ble.gatt_error";
        MESSAGE_GATT_CLOSED = NBLEClient.getInstance().packageName + ".ble.gatt_closed";
        EXTRA_CONNECTED = "state";
        EXTRA_ERROR = "error";
        EXTRA_STR_IS_NOT_SUPPORTED = "is not supported";
    }
    /**
     * BLE gatt callback listeners
     */
    private CopyOnWriteArrayList<NBLEGattListener> listeners = new CopyOnWriteArrayList<NBLEGattListener>();
    /**
     * Add message listener
     */
    public void addListener(NBLEGattListener listener) {
        // Null is ignored; the same listener added twice is kept twice and gets each callback
        // twice.
        if (null == listener) return;
        listeners.add(listener);
    }
    /**
     * Remove message listener
     */
    public void removeListener(String tag) {
        // Removes only the first listener whose tag equals the given one; an unknown tag changes
        // nothing.
        for (int li=0; li<listeners.size(); li++) {
            if (listeners.get(li).getTag().equals(tag)) {
                listeners.remove(li);
                return;
            }
        }
    }
    /**
     * Set single listener
     */
    public void setListener(NBLEGattListener listener) {
        // Drops every earlier listener, including ones added by tag, and leaves this one as the
        // only receiver.
        if (null == listener) return;
        listeners.clear();
        listeners.add(listener);
    }
    /**
     * Timeout listener
     */
    private NBLEServiceTimeoutListener timeoutListener = null;
    /**
     * Set timeout listener
     */
    public void setTimeoutListener(NBLEServiceTimeoutListener listener) {
        // Null is allowed: the timeout then only logs.
        this.timeoutListener = listener;
    }
    /**
     * Timeout reason
     */
    public static final int TIMOUT_REASON_CONNECT = 0;
    /**
     * Passed to onTimeout so the listener can tell whether the connect or the service discovery
     * step ran out of time.
     */
    public static final int TIMOUT_REASON_DISCOVER = 1;
    /**
     * Holds the reason from the latest startTimeoutForCallback call and is read when the runnable
     * fires.
     */
    private int timeoutReason = 0;
    /**
     * Timeout handler for callback
     */
    private Handler mTimeOutHandler = new Handler();
    /**
     * Runs on the handler's looper once the delay expires. Any exception from the timeout listener
     * is logged and kept from the looper.
     */
    private Runnable mEndTimeOut = new Runnable() {
        @Override
        public void run() {
            try {
                NeyroxLog.log("SDK: ERROR: timout on GATT callback");
                if (null != timeoutListener) timeoutListener.onTimeout(timeoutReason);
                else NeyroxLog.log("SDK: listener is null, it's ok");
            } catch (Exception e) {
                NeyroxLog.log("Exception on GATT timeout : " + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Timout for callback
     */
    private boolean isTimeoutEnabled = false;
    /**
     * Broadcast messages
     */
    public static String MESSAGE_DEVICE_INFO = "com.lanralix.neurotracker.ble.devinfo";
    /**
     * Fallback names used until setContext rewrites them with the client's package name.
     */
    public static String MESSAGE_ERROR = "com.lanralix.neurotracker.ble.error";
    public static String MESSAGE_GATT_CONNECTED = "com.lanralix.neurotracker.ble.gatt_connected";
    public static String MESSAGE_GATT_SERVICES_DISCOVERED = "com.lanralix.neurotracker.ble.gatt_services_discovered";
    public static String MESSAGE_GATT_ERROR = "com.lanralix.neurotracker.ble.gatt_error";
    public static String MESSAGE_GATT_CLOSED = "com.lanralix.neurotracker.ble.gatt_closed";
    /**
     * Broadcast message extras
     */
    public static String EXTRA_CONNECTED = "state";
    public static String EXTRA_ERROR = "error";
    /**
     * Internal error strings
     */
    public static String EXTRA_STR_IS_NOT_SUPPORTED = "is not supported";
    /**
     * Logging tag
     */
    private static final String TAG = NBLEService.class.getSimpleName();
    /**
     * Service binder
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        NBLEService getService() {
            return NBLEService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, which hands back this instance.
        return mBinder;
    }
    /**
     * Notify that GATT is closed on unbind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Each unbind tells receivers that the GATT link is closed, whether or not a connection
        // was open.
        mySendBroadcast(MESSAGE_GATT_CLOSED);
        return super.onUnbind(intent);
    }
    /**
     * Service binder
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stop service timeout
     */
    public void stopTimeoutForCallback() {
        // Cancelling is always done; the flag only decides whether to log, so calling this with no
        // pending timeout does no harm.
        mTimeOutHandler.removeCallbacks(mEndTimeOut);
        if (isTimeoutEnabled) NeyroxLog.log("SDK: stopTimeoutForCallback");
        isTimeoutEnabled = false;
    }
    /**
     * Start service timeout
     */
    public void startTimeoutForCallback(int reason) {
        NeyroxLog.log("SDK: startTimeoutForCallback");
        // Overwrites any earlier reason; one pending runnable serves whichever step was armed
        // last.
        timeoutReason = reason;
        isTimeoutEnabled = true;
        // Removing first leaves at most one runnable queued, so a second start restarts the
        // 10-second window instead of adding another firing.
        mTimeOutHandler.removeCallbacks(mEndTimeOut);
        mTimeOutHandler.postDelayed(mEndTimeOut, 10000); // wait 10 second for all callbacks
    }
    /**
     * Simple broadcast
     */
    private void mySendBroadcast(final String action) {
        Intent intent = new Intent(action);
        // Limits delivery to receivers in the client's own package.
        intent.setPackage(NBLEClient.getInstance().packageName);
        mContext.sendBroadcast(intent);
    }
    /**
     * The service is made with new and has no base context, so the listeners' broadcasts go
     * through mContext like the service's own.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }
    /**
     * Gatt functions
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Listeners see every state change first; only CONNECTED and DISCONNECTED also produce
            // a broadcast, and the status code does not affect which one is sent.
            super.onConnectionStateChange(gatt, status, newState);
            // Internal listeners
            for (NBLEGattListener listener: listeners)
                listener.onConnectionStateChange(gatt, status, newState);
            // Пакетная рассылка
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // wait for service discovery
                startTimeoutForCallback(TIMOUT_REASON_DISCOVER);

                // Receivers read EXTRA_CONNECTED: true here, false on disconnect, both under the
                // same MESSAGE_GATT_CONNECTED action.
                try {
                    Intent intent = new Intent(MESSAGE_GATT_CONNECTED);
                    intent.setPackage(NBLEClient.getInstance().packageName);
                    intent.putExtra(EXTRA_CONNECTED, true);
                    mContext.sendBroadcast(intent);
                } catch (Exception ex) {
                    NeyroxLog.log("Exception onConnectionStateChange(1) : " + ex.getMessage());
                    ex.printStackTrace();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect answers a pending connect or discovery timeout.
                stopTimeoutForCallback();
                try {
                    Intent intent = new Intent(MESSAGE_GATT_CONNECTED);
                    intent.setPackage(NBLEClient.getInstance().packageName);
                    intent.putExtra(EXTRA_CONNECTED, false);
                    mContext.sendBroadcast(intent);
                } catch (Exception ex) {
                    NeyroxLog.log("Exception onConnectionStateChange(2) : " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Discovery result ends the DISCOVER watchdog armed on connect; this event is
            // broadcast only and not forwarded to the listeners.
            stopTimeoutForCallback();
                // Only GATT_SUCCESS counts as discovered; any other status sends
                // MESSAGE_GATT_ERROR with no extras.
                if (status == BluetoothGatt.GATT_SUCCESS) mySendBroadcast(MESSAGE_GATT_SERVICES_DISCOVERED);
                else mySendBroadcast(MESSAGE_GATT_ERROR);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Reads go to the listeners but leave any pending timeout running.
            for (NBLEGattListener listener: listeners)
                listener.onCharacteristicRead(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A write completion counts as the awaited answer and cancels the watchdog before
            // listeners run.
            stopTimeoutForCallback();
            for (NBLEGattListener listener: listeners)
                listener.onCharacteristicWrite(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Any notification from the device also cancels a pending timeout.
            stopTimeoutForCallback();
            for (NBLEGattListener listener: listeners)
                listener.onCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Descriptor writes cancel the watchdog the same way as characteristic writes.
            stopTimeoutForCallback();
            for (NBLEGattListener listener: listeners)
                listener.onDescriptorWrite(gatt, descriptor, status);
        }
    };
}
