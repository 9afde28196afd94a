// Stand-in for the outside DFU library (no registry serves it): the update of a band over GATT.
// It connects to the band and, on start, writes the image in chunks to the first writable
// characteristic of the OTA service, each chunk waiting for the band's confirmation, and reports
// progress computed from the image's size. What the band does with the image is the band's business.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.exception.LoadFileException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothDfuAdapter extends DfuAdapter {
    /** Payload of one write at the default ATT MTU of 23. */
    private static final int CHUNK_SIZE = 20;
    /** The one way the stand-in updates: the image as it is. */
    private static final int WORK_MODE_PLAIN = 0;
    private static final int NO_REPORT = 0;

    /**
     * Told when the band is ready, of progress (PROGRESS_*) and of events (EVENT_*).
     */
    public interface Callback {
        void onDeviceReady(OtaDeviceInfo info);

        void onProgressChanged(int state, int percent);

        void onEvent(int event);
    }

    private final Context context;
    private final Callback callback;
    private volatile Link link;

    public BluetoothDfuAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * A plain image is one content.
     */
    public static List<FileTypeInfo> getSupportedFileContents(BinInfo binInfo) {
        List<FileTypeInfo> contents = new ArrayList<>();
        if (binInfo != null && binInfo.getStatus() == BinInfo.STATUS_OK) {
            contents.add(new FileTypeInfo(0));
        }
        return contents;
    }

    @Override
    public List<OtaModeInfo> getSupportedModes() {
        return Collections.singletonList(new OtaModeInfo(WORK_MODE_PLAIN));
    }

    /**
     * Ends any earlier link and connects; onDeviceReady follows once the band's services are known.
     */
    public void connectDevice(BluetoothDevice device, boolean autoConnect) {
        close();
        Link l = new Link();
        link = l;
        BluetoothGatt gatt = device.connectGatt(context, autoConnect, l, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            l.end(EVENT_ERROR);
        } else {
            l.gatt = gatt;
        }
    }

    /**
     * Starts sending the configured image on its own thread. Refused without a ready link to the
     * configured address, or without the band's info when that is required.
     */
    public boolean startOtaProcedure(DfuConfig config, OtaDeviceInfo deviceInfo, boolean deviceInfoRequired) {
        Link l = link;
        if (l == null || !l.ready || (deviceInfoRequired && deviceInfo == null)
                || !l.gatt.getDevice().getAddress().equals(config.getAddress())) {
            return false;
        }
        new Thread(() -> l.send(config), "dfu-transfer").start();
        return true;
    }

    @Override
    public void abort() {
        Link l = link;
        if (l != null) {
            l.end(NO_REPORT);
        }
    }

    @Override
    public void close() {
        Link l = link;
        if (l != null) {
            l.end(NO_REPORT);
            if (l.gatt != null) {
                l.gatt.close();
            }
            link = null;
        }
    }

    /** One connection to the band, from connect to its one report. */
    private class Link extends BluetoothGattCallback {
        private final AtomicBoolean active = new AtomicBoolean(true);
        private final Semaphore written = new Semaphore(0);
        private volatile BluetoothGatt gatt;
        private volatile boolean ready;
        private volatile int writeStatus;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(EVENT_ABORTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(EVENT_ERROR);
            } else if (active.get()) {
                ready = true;
                callback.onDeviceReady(new OtaDeviceInfo(g.getDevice().getAddress()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writeStatus = status;
            written.release();
        }

        private void send(DfuConfig config) {
            byte[] image;
            try {
                image = FirmwareLoaderX.loadImageBinInfo(
                        new LoadParams.Builder().binParameters(config.getBinParameters()).build()).getImage();
            } catch (LoadFileException e) {
                ZLogger.w(e.toString());
                end(EVENT_ERROR);
                return;
            }
            BluetoothGattCharacteristic target = otaCharacteristic(config.getGattConfig().getOtaServiceUuid());
            if (target == null || image.length == 0) {
                end(EVENT_ERROR);
                return;
            }
            int writeType = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            int percent = 0;
            for (int sent = 0; sent < image.length; ) {
                byte[] chunk = Arrays.copyOfRange(image, sent, Math.min(sent + CHUNK_SIZE, image.length));
                boolean ok;
                try {
                    ok = gatt.writeCharacteristic(target, chunk, writeType) == BluetoothStatusCodes.SUCCESS
                            && written.tryAcquire(config.getNotificationTimeout(), TimeUnit.MILLISECONDS)
                            && writeStatus == BluetoothGatt.GATT_SUCCESS;
                } catch (InterruptedException e) {
                    ok = false;
                }
                if (!active.get()) {
                    return;
                }
                if (!ok) {
                    end(EVENT_ERROR);
                    return;
                }
                sent += chunk.length;
                if (RtkDfu.DEBUG) {
                    ZLogger.d("sent " + sent + "/" + image.length);
                }
                int now = (int) (100L * sent / image.length);
                if (now != percent && sent < image.length) {
                    percent = now;
                    callback.onProgressChanged(PROGRESS_TRANSFER, percent);
                }
            }
            end(PROGRESS_DONE);
        }

        private BluetoothGattCharacteristic otaCharacteristic(String serviceUuid) {
            BluetoothGattService service;
            try {
                service = gatt.getService(UUID.fromString(serviceUuid));
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (service != null) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        return c;
                    }
                }
            }
            return null;
        }

        /**
         * Ends the link once: disconnects (closing it after success, or after a failure when
         * GlobalGatt says so), then reports the result.
         */
        private void end(int result) {
            if (!active.compareAndSet(true, false)) {
                return;
            }
            written.release();
            BluetoothGatt g = gatt;
            if (g != null) {
                g.disconnect();
                if (result == PROGRESS_DONE || GlobalGatt.CLOSE_GATT_ENABLED) {
                    g.close();
                }
            }
            if (result == PROGRESS_DONE) {
                callback.onProgressChanged(PROGRESS_DONE, 100);
            } else if (result != NO_REPORT) {
                callback.onEvent(result);
            }
        }
    }
}
