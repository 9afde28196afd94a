// Stand-in for the outside DFU library (no registry serves it): passes the system's ACL connection
// broadcasts on to its callbacks (LE links and the others apart).
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtkBluetoothManager {
    private static RtkBluetoothManager instance;

    private final List<RtkBluetoothManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
            boolean le = intent.getIntExtra(BluetoothDevice.EXTRA_TRANSPORT, BluetoothDevice.TRANSPORT_AUTO)
                    == BluetoothDevice.TRANSPORT_LE;
            for (RtkBluetoothManagerCallback callback : callbacks) {
                if (le) {
                    callback.onBleAclConnectionStateChanged(device, connected);
                } else {
                    callback.onAclConnectionStateChanged(device, connected);
                }
            }
        }
    };

    /**
     * Registers once, on the application context.
     */
    public static synchronized void initial(Context context) {
        if (instance != null) {
            return;
        }
        instance = new RtkBluetoothManager();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.getApplicationContext().registerReceiver(instance.receiver, filter);
    }

    public static RtkBluetoothManager getInstance() {
        return instance;
    }

    public void addManagerCallback(RtkBluetoothManagerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeManagerCallback(RtkBluetoothManagerCallback callback) {
        callbacks.remove(callback);
    }
}
